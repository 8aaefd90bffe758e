// Stand-in for the host platform (kd.bos.*): raw SQL on an in-memory H2 database per route, and global ids.
package kd.bos.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.exception.KDException;

/**
 * Both entry points run through prepare, which opens one H2 connection per route key on first use,
 * keeps it in a static map and runs db/schema.sql once per database; synchronized guards that
 * plain map and the shared connections.
 */
public class DB {

	/**
	 * Ids start at the start time in milliseconds times 1000 and count up by one per call.
	 */
	private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000);
	private static final Map<String, Connection> CONNECTIONS = new HashMap<>();

	public static long genGlobalLongId() {
		return IDS.incrementAndGet();
	}

	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
		return queryDataSet(algoKey, route, sql, new Object[0]);
	}

	public static synchronized DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
		try (PreparedStatement ps = prepare(route, sql, params); ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			Field[] fields = new Field[md.getColumnCount()];
			for (int i = 0; i < fields.length; i++) {
				fields[i] = new Field(md.getColumnLabel(i + 1).toLowerCase(), type(md.getColumnType(i + 1)));
			}
			List<Object[]> rows = new ArrayList<>();
			while (rs.next()) {
				Object[] row = new Object[fields.length];
				for (int i = 0; i < row.length; i++) {
					row[i] = fields[i].getDataType().convert(rs.getObject(i + 1));
				}
				rows.add(row);
			}
			return new DataSet(new RowMeta(fields), rows);
		} catch (SQLException e) {
			throw new KDException(algoKey + ": " + e.getMessage());
		}
	}

	/** Runs an update statement; returns the number of rows changed. */
	public static synchronized int execute(DBRoute route, String sql, Object... params) {
		try (PreparedStatement ps = prepare(route, sql, params)) {
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new KDException(e.getMessage());
		}
	}

	private static PreparedStatement prepare(DBRoute route, String sql, Object[] params) throws SQLException {
		Connection con = CONNECTIONS.get(route.getRouteKey());
		if (con == null) {
			con = DriverManager.getConnection("jdbc:h2:mem:" + route.getRouteKey().replaceAll("\\W", "_")
					+ ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:db/schema.sql'");
			CONNECTIONS.put(route.getRouteKey(), con);
		}
		PreparedStatement ps = con.prepareStatement(sql);
		for (int i = 0; params != null && i < params.length; i++) {
			Object v = params[i];
			ps.setObject(i + 1, v instanceof java.util.Date && !(v instanceof Timestamp) ? new Timestamp(((java.util.Date) v).getTime()) : v);
		}
		return ps;
	}

	private static DataType type(int sqlType) {
		switch (sqlType) {
		case Types.BOOLEAN:
		case Types.BIT:
			return DataType.BooleanType;
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.TINYINT:
			return DataType.IntegerType;
		case Types.BIGINT:
			return DataType.LongType;
		case Types.DECIMAL:
		case Types.NUMERIC:
		case Types.DOUBLE:
		case Types.REAL:
		case Types.FLOAT:
			return DataType.BigDecimalType;
		case Types.DATE:
		case Types.TIMESTAMP:
		case Types.TIME:
			return DataType.DateType;
		default:
			return DataType.StringType;
		}
	}
}
