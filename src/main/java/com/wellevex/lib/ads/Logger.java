/*
 * Gates android.util.Log calls behind one process-wide level: each method logs only when the
 * current level is at least its own.
 */
package com.wellevex.lib.ads;

import android.util.Log;

public class Logger
{
    /**
     * Ordered so a larger value enables more methods.
     */
    public static final int LEVEL_ERROR   = 0;
    public static final int LEVEL_WARNING = 1;
    public static final int LEVEL_INFO    = 2;
    public static final int LEVEL_DEBUG   = 3;
    public static final int LEVEL_VERBOSE = 4;

    /**
     * Errors only until setLogLevel changes it.
     */
    private static int s_logLevel = LEVEL_ERROR;

    public static void setLogLevel(int level)
    {
        s_logLevel = level;
    }

    public static void logThrowable(Throwable t)
    {
        // Prints at LEVEL_WARNING and above, to standard error rather than through Log.
        if(s_logLevel >= LEVEL_WARNING)
        {
            t.printStackTrace();
        }
    }

    public static void v(String tag, String msg)
    {
        if(s_logLevel >= LEVEL_VERBOSE)
        {
            Log.v(tag, msg);
        }
    }

    public static void d(String tag, String msg)
    {
        if(s_logLevel >= LEVEL_DEBUG)
        {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg)
    {
        if(s_logLevel >= LEVEL_INFO)
        {
            Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg)
    {
        if(s_logLevel >= LEVEL_WARNING)
        {
            Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg)
    {
        // Logs at every level from LEVEL_ERROR up; only a level set below zero silences it.
        if(s_logLevel >= LEVEL_ERROR)
        {
            Log.e(tag, msg);
        }
    }
}
