/*
 * Debug logging that writes every message under one tag, prefixed with the thread id and calling
 * method, and stays silent until setDebugEnabled(true) is called. Each level method checks the
 * shared static flag first, so nothing is formatted while logging is off.
 */
package jp.obtarel.programming;

import android.util.Log;

import java.util.Locale;

public class PELog {

	private static final String TAG = "PELog";
	/**
	 * Process-wide switch read by every level method; false until set.
	 */
	private static boolean DEBUG_ENABLED = false;

	
	public static void setDebugEnabled(boolean flg)
	{
		Log.d(TAG, "DebugEnabled=>" + flg);
		DEBUG_ENABLED = flg;
	}
	
	
	
	public static boolean isDebugEnabled()
	{
		return DEBUG_ENABLED;
	}
	
	/**
	 * Formats with Locale.US, then prefixes thread id and caller: thread 12 logging from Foo.bar
	 * gives "[12] Foo.bar: text" with the full class name. If formatting throws, such as a stray %
	 * with no arguments, the raw format string is logged.
	 */
	private static String buildMessage(String format, Object... args)
	{
		if(args != null)
		{
			try{
				format = String.format(Locale.US, format, args);
			}
			catch(Exception e){};
		}
		String className = "<unknown>";
		StackTraceElement[] elements = new Throwable().fillInStackTrace().getStackTrace();
		// Frame 0 is this method and frame 1 the level method that called it, so the scan starts
		// at 2 to reach the logging code.
		for(int i=2;i<elements.length;i++)
		{
			if(elements[i].getClass().equals(PELog.class))
			{
				continue;
			}
			className = elements[i].getClassName() + "." + elements[i].getMethodName();
			break;
		}
		return String.format(Locale.US,"[%d] %s: %s", Thread.currentThread().getId(), className, format);
	}
	
	public static void wtf(String format, Object... args)
	{
		if(DEBUG_ENABLED)
			Log.wtf(TAG, buildMessage(format, args));
	}
	
	public static void v(String format, Object... args)
	{
		if(DEBUG_ENABLED)
			Log.v(TAG, buildMessage(format, args));
	}
	
	public static void d(String format, Object... args)
	{
		if(DEBUG_ENABLED)
			Log.d(TAG, buildMessage(format, args));
	}
	
	public static void i(String format, Object... args)
	{
		if(DEBUG_ENABLED)
			Log.i(TAG, buildMessage(format, args));
	}
	
	public static void w(String format, Object... args)
	{
		if(DEBUG_ENABLED)
			Log.w(TAG, buildMessage(format, args));
	}
	
	public static void e(String format, Object... args)
	{
		if(DEBUG_ENABLED)
			Log.e(TAG, buildMessage(format, args));
	}
	

	public static void wtf(Throwable t, String format, Object... args)
	{
		if(DEBUG_ENABLED)
			Log.wtf(TAG, buildMessage(format, args), t);
	}
	
	public static void e(Throwable t, String format, Object... args)
	{
		if(DEBUG_ENABLED)
			Log.e(TAG, buildMessage(format, args), t);
	}
	
}
