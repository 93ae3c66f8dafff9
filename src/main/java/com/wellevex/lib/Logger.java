package com.wellevex.lib;

/**
 * Centralized logging functionality.  For every log call we should use this
 * instead of Log.(v|d|i|w).
 */
public class Logger{
	static final int LEVEL_ERROR = 0;
	static final int LEVEL_WARNING = 1;
	static final int LEVEL_INFO = 2;
	static final int LEVEL_DEBUG = 3;
	static final int LEVEL_VERBOSE = 4;

	/**
	 * Defaults to LEVEL_ERROR, so only e() prints until setLogLevel raises the level. setLogLevel
	 * is package-private.
	 */
	private static int s_logLevel = LEVEL_ERROR;
	
	/**
	 * Sets the log level. The levels are defined above. Default is level 0 -
	 * error
	 */
	static void setLogLevel(int level){
		s_logLevel = level;
	}

	public static int getLoglevel(){
		return s_logLevel;
	}

	/**
	 * Log out throwable information
	 */
	public static void logThrowable(Throwable in_Throwable){
		// Stack traces need LEVEL_WARNING or higher, so at the default level throwables are
		// dropped silently.
		if(s_logLevel >= LEVEL_WARNING){
			in_Throwable.printStackTrace();
		}
	}

	// Logging
	public static void v(String in_Tag, String in_Message){
		if(s_logLevel >= LEVEL_VERBOSE){
			android.util.Log.v(in_Tag, in_Message);
		}
	}

	public static void d(String in_Tag, String in_Message){
		if(s_logLevel >= LEVEL_DEBUG){
			android.util.Log.d(in_Tag, in_Message);
		}
	}

	public static void i(String in_Tag, String in_Message){
		if(s_logLevel >= LEVEL_INFO){
			android.util.Log.i(in_Tag, in_Message);
		}
	}

	public static void w(String in_Tag, String in_Message){
		if(s_logLevel >= LEVEL_WARNING){
			android.util.Log.w(in_Tag, in_Message);
		}
	}

	public static void e(String in_Tag, String in_Message){
		// This is true for every level from 0 up. Only a negative level would suppress errors.
		if(s_logLevel >= LEVEL_ERROR){
			android.util.Log.e(in_Tag, in_Message);
		}
	}
}
