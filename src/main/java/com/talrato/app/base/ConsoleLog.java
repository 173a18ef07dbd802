/*
 * Static logging facade over android.util.Log: every level overload funnels into log, which
 * applies the global ENABLED switch and an optional bracketed label before printing. Throwable
 * overloads render traces with Log.getStackTraceString, and single-argument overloads use
 * DEFAULT_TAG.
 */
package com.talrato.app.base;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ConsoleLog {
	/**
	 * Public and mutable; setting it false silences every overload here, since each one either
	 * reaches log or checks it directly.
	 */
	public static boolean ENABLED = true;
	public static final String DEFAULT_TAG = "AppConsole";

	public static void captureException(Throwable e) {
		// Writes at ERROR level under the same text as DEFAULT_TAG.
		if (ENABLED) e("AppConsole", Log.getStackTraceString(e));
	}

	public static void d(String tag, String message) {
		log(Log.DEBUG, tag, null, message);
	}

	public static void e(String tag, String message) {
		log(Log.ERROR, tag, null, message);
	}

	/**
	 * Builds the text of a whole throwable chain itself instead of calling Log, printing every
	 * frame of each link.
	 */
	public static String getStackTrace(Throwable e) {
		StringWriter result = new StringWriter();
		PrintWriter printer = new PrintWriter(result);

		// A null throwable yields an empty string.
		if (e == null) {
			return result.toString();
		} else {
			try {
				while (e != null) {
					printer.println(e);

					StackTraceElement[] trace = e.getStackTrace();
					for (int i = 0; i < trace.length; i++) {
						printer.println(trace[i]);
					}

					// For A caused by B the output is A, A's frames, the Caused by line, a blank
					// line (its own \r\n plus println's separator), then B and its frames.
					e = e.getCause();
					if (e != null) {
						printer.println("Caused by:\r\n");
					}
				}
			} finally {
				// Closing in finally releases the writer even if a toString or getStackTrace call
				// throws.
				printer.close();
			}

			return result.getBuffer().toString();
		}
	}

	public static void i(String tag, String message) {
		log(Log.INFO, tag, null, message);
	}

	/**
	 * Central sink: priority is one of the Log level constants, and a null label leaves the
	 * message untouched.
	 */
	public static void log(int priority, String tag, String label, String message) {
		if (!ENABLED) return;

		if (label != null) {
			// Example: label net and message timeout become [net] timeout.
			message = "[" + label + "] " + message;
		}
		Log.println(priority, tag, message);
	}

	public static void v(String tag, String message) {
		log(Log.VERBOSE, tag, null, message);
	}

	public static void w(String tag, String message) {
		log(Log.WARN, tag, null, message);
	}

	public static void wtf(String tag, String message) {
		log(Log.ASSERT, tag, null, message);
	}

	public static void d(String tag, Throwable error) {
		// Throwable overloads log only the trace text that Log.getStackTraceString produces.
		log(Log.DEBUG, tag, null, Log.getStackTraceString(error));
	}

	public static void e(String tag, Throwable error) {
		log(Log.ERROR, tag, null, Log.getStackTraceString(error));
	}

	public static void i(String tag, Throwable error) {
		log(Log.INFO, tag, null, Log.getStackTraceString(error));
	}

	public static void v(String tag, Throwable error) {
		log(Log.VERBOSE, tag, null, Log.getStackTraceString(error));
	}

	public static void w(String tag, Throwable error) {
		log(Log.WARN, tag, null, Log.getStackTraceString(error));
	}

	public static void wtf(String tag, Throwable error) {
		log(Log.ASSERT, tag, null, Log.getStackTraceString(error));
	}

	public static void d(String tag, String message, Throwable error) {
		// Message and trace are joined by a newline into a single log call.
		log(Log.DEBUG, tag, null, message + '\n' + Log.getStackTraceString(error));
	}

	public static void e(String tag, String message, Throwable error) {
		log(Log.ERROR, tag, null, message + '\n' + Log.getStackTraceString(error));
	}

	public static void i(String tag, String message, Throwable error) {
		log(Log.INFO, tag, null, message + '\n' + Log.getStackTraceString(error));
	}

	public static void v(String tag, String message, Throwable error) {
		log(Log.VERBOSE, tag, null, message + '\n' + Log.getStackTraceString(error));
	}

	public static void w(String tag, String message, Throwable error) {
		log(Log.WARN, tag, null, message + '\n' + Log.getStackTraceString(error));
	}

	public static void wtf(String tag, String message, Throwable error) {
		log(Log.ASSERT, tag, null, message + '\n' + Log.getStackTraceString(error));
	}

	public static void d(String tag, String label, String message) {
		log(Log.DEBUG, tag, label, message);
	}

	public static void e(String tag, String label, String message) {
		log(Log.ERROR, tag, label, message);
	}

	public static void i(String tag, String label, String message) {
		log(Log.INFO, tag, label, message);
	}

	public static void v(String tag, String label, String message) {
		log(Log.VERBOSE, tag, label, message);
	}

	public static void w(String tag, String label, String message) {
		log(Log.WARN, tag, label, message);
	}

	public static void wtf(String tag, String label, String message) {
		log(Log.ASSERT, tag, label, message);
	}

	public static void d(String message) {
		log(Log.DEBUG, DEFAULT_TAG, null, message);
	}

	public static void e(String message) {
		log(Log.ERROR, DEFAULT_TAG, null, message);
	}

	public static void i(String message) {
		log(Log.INFO, DEFAULT_TAG, null, message);
	}

	public static void v(String message) {
		log(Log.VERBOSE, DEFAULT_TAG, null, message);
	}

	public static void w(String message) {
		log(Log.WARN, DEFAULT_TAG, null, message);
	}

	public static void wtf(String message) {
		log(Log.ASSERT, DEFAULT_TAG, null, message);
	}
}
