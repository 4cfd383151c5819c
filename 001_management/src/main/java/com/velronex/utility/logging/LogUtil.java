package com.velronex.utility.logging;

import java.util.logging.Logger;

public class LogUtil {

	private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

	/**
	 * Returns a logger named after the class that calls this method.
	 */
	public static Logger getLogger() {
		return Logger.getLogger(WALKER.getCallerClass().getName());
	}
}
