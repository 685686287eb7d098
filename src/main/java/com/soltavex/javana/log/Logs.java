/*
 * Logging facade whose four methods ignore the tag and message and return 0. Every log call in the
 * codec and native classes therefore has no effect.
 */
package com.soltavex.javana.log;

public final class Logs {
    public static final class Log {
    	public static final int logDebug(final String tag, final String message) {
    		return 0;
    	}

        public static final int logInfo(final String tag, final String message) {
    		return 0;
    	}

        public static final int logWarning(final String tag, final String message) {
    		return 0;
    	}

        public static final int logError(final String tag, final String message) {
    		return 0;
     	}
    }
}
