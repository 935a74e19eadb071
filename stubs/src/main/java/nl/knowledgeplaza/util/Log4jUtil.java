package nl.knowledgeplaza.util;

import org.apache.log4j.Logger;

/**
 * Stand-in for the utility library's logger factory: a log4j logger named after the calling class.
 */
public class Log4jUtil {

	public static Logger createLogger() {
		Class<?> lCaller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
		return Logger.getLogger(lCaller);
	}
}
