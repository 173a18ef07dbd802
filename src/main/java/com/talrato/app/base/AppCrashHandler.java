/*
 * Prints each uncaught exception, tags recycled-bitmap crashes with the foreground activity's
 * class name, then hands the exception to the default handler captured at construction.
 */
package com.talrato.app.base;

import android.app.ActivityManager;
import android.content.Context;

public class AppCrashHandler implements Thread.UncaughtExceptionHandler {

	private final Context context;
	/**
	 * Captured at construction, before this object can be installed as the default, so delegation
	 * reaches the previous handler and does not loop back here.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

	public AppCrashHandler(Context context) {
		this.context = context;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable exception) {
		exception.printStackTrace();
		if (exception instanceof RuntimeException && exception.getMessage() != null
				&& exception.getMessage().contains("Canvas: trying to use a recycled bitmap")) {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.RunningTaskInfo mRunningTask = am.getRunningTasks(1).get(0);
			String currentActivityTopName = mRunningTask.topActivity.getClassName();
			StackTraceElement[] oldTraces = exception.getStackTrace();
			// Example: 5 frames become 6, with the originals at indexes 1 to 5 and a synthetic
			// frame at 0 naming the activity.
			StackTraceElement[] newStackTraces = new StackTraceElement[oldTraces.length + 1];
			System.arraycopy(oldTraces, 0, newStackTraces, 1, oldTraces.length);
			newStackTraces[0] = new StackTraceElement(currentActivityTopName, "", null, 0);
			exception.setStackTrace(newStackTraces);
		}
		if (null != defaultHandler) {
			defaultHandler.uncaughtException(thread, exception);
		}
	}
}
