/*
 * Sends log calls at five priorities to ConsoleLog. Most short-named methods turn the message into
 * text and pass it to ConsoleLog.log with the chosen priority and a tag, using the default tag
 * when none is given. The overloads that take a tag, a message and a Throwable instead hand all
 * three to ConsoleLog's method for that level. The long names and log only forward to the short
 * ones, so a change to a short method also changes its aliases.
 */
package com.talrato.app.log;

import android.util.Log;

import com.talrato.app.base.ConsoleLog;

/**
 * The app's logger: short (d/i/w/e/v) and long (debug/info/warn/error/verbose, log) names over
 * ConsoleLog. A message is any object; a Throwable is written with its stack trace. With a tag,
 * extra arguments format the message (String.format).
 */
public class Logger {

	private static String text(Object message) {
		// A Throwable message is written as its full stack trace alone; any other value, null
		// included, goes through String.valueOf, so null logs as "null".
		if (message instanceof Throwable) return Log.getStackTraceString((Throwable) message);
		return String.valueOf(message);
	}

	private static String text(String format, Object[] args) {
		// With no arguments the format is used as is, so a plain message containing a percent sign
		// is not parsed; with arguments, a malformed pattern makes String.format throw.
		return args == null || args.length == 0 ? format : String.format(format, args);
	}

	private static void write(int priority, String tag, String message) {
		// Every text path ends here at the given priority, with null as ConsoleLog's third
		// argument.
		ConsoleLog.log(priority, tag, null, message);
	}

	public static void d(Object message) { write(Log.DEBUG, ConsoleLog.DEFAULT_TAG, text(message)); }
	public static void d(String tag, Object message) { write(Log.DEBUG, tag, text(message)); }
	/**
	 * Java prefers fixed-arity overloads, so d(tag, "text") picks d(String, Object) and d(tag,
	 * msg, throwable) picks the Throwable overload; this one runs for other extra arguments or an
	 * explicit array.
	 */
	public static void d(String tag, String format, Object... args) { write(Log.DEBUG, tag, text(format, args)); }
	/**
	 * This overload skips text and write, so the message is not formatted and the Throwable
	 * reaches ConsoleLog as a separate argument.
	 */
	public static void d(String tag, String message, Throwable error) { ConsoleLog.d(tag, message, error); }

	public static void i(Object message) { write(Log.INFO, ConsoleLog.DEFAULT_TAG, text(message)); }
	public static void i(String tag, Object message) { write(Log.INFO, tag, text(message)); }
	public static void i(String tag, String format, Object... args) { write(Log.INFO, tag, text(format, args)); }
	public static void i(String tag, String message, Throwable error) { ConsoleLog.i(tag, message, error); }

	public static void w(Object message) { write(Log.WARN, ConsoleLog.DEFAULT_TAG, text(message)); }
	public static void w(String tag, Object message) { write(Log.WARN, tag, text(message)); }
	public static void w(String tag, String format, Object... args) { write(Log.WARN, tag, text(format, args)); }
	public static void w(String tag, String message, Throwable error) { ConsoleLog.w(tag, message, error); }

	public static void e(Object message) { write(Log.ERROR, ConsoleLog.DEFAULT_TAG, text(message)); }
	public static void e(String tag, Object message) { write(Log.ERROR, tag, text(message)); }
	public static void e(String tag, String format, Object... args) { write(Log.ERROR, tag, text(format, args)); }
	public static void e(String tag, String message, Throwable error) { ConsoleLog.e(tag, message, error); }

	public static void v(Object message) { write(Log.VERBOSE, ConsoleLog.DEFAULT_TAG, text(message)); }
	public static void v(String tag, Object message) { write(Log.VERBOSE, tag, text(message)); }
	public static void v(String tag, String format, Object... args) { write(Log.VERBOSE, tag, text(format, args)); }
	public static void v(String tag, String message, Throwable error) { ConsoleLog.v(tag, message, error); }

	public static void debug(Object message) { d(message); }
	public static void debug(String tag, Object message) { d(tag, message); }
	public static void debug(String tag, String format, Object... args) { d(tag, format, args); }
	public static void debug(String tag, String message, Throwable error) { d(tag, message, error); }

	public static void info(Object message) { i(message); }
	public static void info(String tag, Object message) { i(tag, message); }
	public static void info(String tag, String format, Object... args) { i(tag, format, args); }
	public static void info(String tag, String message, Throwable error) { i(tag, message, error); }

	public static void warn(Object message) { w(message); }
	public static void warn(String tag, Object message) { w(tag, message); }
	public static void warn(String tag, String format, Object... args) { w(tag, format, args); }
	public static void warn(String tag, String message, Throwable error) { w(tag, message, error); }

	public static void error(Object message) { e(message); }
	public static void error(String tag, Object message) { e(tag, message); }
	public static void error(String tag, String format, Object... args) { e(tag, format, args); }
	public static void error(String tag, String message, Throwable error) { e(tag, message, error); }

	public static void verbose(Object message) { v(message); }
	public static void verbose(String tag, Object message) { v(tag, message); }
	public static void verbose(String tag, String format, Object... args) { v(tag, format, args); }
	public static void verbose(String tag, String message, Throwable error) { v(tag, message, error); }

	/** Debug level. */
	public static void log(Object message) { d(message); }
	public static void log(String tag, Object message) { d(tag, message); }
	public static void log(String tag, String format, Object... args) { d(tag, format, args); }
	public static void log(String tag, String message, Throwable error) { d(tag, message, error); }

	/**
	 * Unlike the other methods, this takes no priority or tag and passes the Throwable straight to
	 * ConsoleLog.captureException.
	 */
	public static void logException(Throwable error) { ConsoleLog.captureException(error); }
}
