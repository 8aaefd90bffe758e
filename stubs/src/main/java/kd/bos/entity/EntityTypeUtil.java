// Stand-in for the host platform (kd.bos.*): entity type helpers (the filter columns of an entity).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.MetadataServiceHelper;

public class EntityTypeUtil {

	/**
	 * One column per field that a filter can compare: "fieldName" is the query path (entry fields with their
	 * entry's key, base data fields through the fields of the entity they refer to, e.g.
	 * "billentry.material.number"), "fieldCaption" the display names joined by dots.
	 */
	public static List<Map<String, Object>> createFilterColumns(GetFilterFieldsParameter param) {
		List<Map<String, Object>> cols = new ArrayList<>();
		for (IDataEntityProperty pro : param.getEntityType().getAllFields().values()) {
			String name = pro.getName();
			String caption = pro.getDisplayName().getLocaleValue();
			IDataEntityType owner = pro.getParent();
			if (!(owner instanceof MainEntityType)) {
				name = owner.getName() + "." + name;
				caption = owner.getDisplayName().getLocaleValue() + "." + caption;
			}
			if (!(pro instanceof BasedataProp)) {
				addColumn(cols, name, caption);
				continue;
			}
			MainEntityType ref = MetadataServiceHelper.getDataEntityType(((BasedataProp) pro).getBaseEntityId());
			for (IDataEntityProperty refPro : ref.getAllFields().values()) {
				addColumn(cols, name + "." + refPro.getName(), caption + "." + refPro.getDisplayName().getLocaleValue());
			}
		}
		return cols;
	}

	private static void addColumn(List<Map<String, Object>> cols, String name, String caption) {
		Map<String, Object> col = new LinkedHashMap<>();
		col.put("fieldName", name);
		col.put("fieldCaption", caption);
		cols.add(col);
	}
}
