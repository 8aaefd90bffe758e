// Stand-in for the host platform (kd.bos.*): creates loggers on java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

	public static Log getLog(Class<?> cls) {
		Logger logger = Logger.getLogger(cls.getName());
		return new Log() {
			@Override
			public void info(String msg) {
				logger.info(msg);
			}

			@Override
			public void error(Throwable e) {
				logger.log(Level.SEVERE, String.valueOf(e), e);
			}
		};
	}
}
