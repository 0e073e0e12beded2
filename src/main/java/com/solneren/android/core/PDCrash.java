/*
 * Acts as an uncaught-exception handler that turns a crash into a text report of the exception,
 * its stack and the stack of its direct cause. The report is recorded in the activity's log
 * entries with the identity's id, after which the crash is passed to whichever handler was the
 * default when this object was built.
 */
package com.solneren.android.core;

public class PDCrash implements Thread.UncaughtExceptionHandler {
	private PDMainActivity mActivity = null;
	private Thread.UncaughtExceptionHandler defaultUEH;
	String mUserId;
	public PDCrash(PDMainActivity activity) {
		mActivity = activity;
		// Captured at construction so the earlier default handler still runs after the report is
		// logged.
		defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}
	public void setUserId(String userId) {
		mUserId = userId;
		mActivity.getNativeMethods().JNIPDCrashSetUserId(userId);
	}
	public void uncaughtException(Thread t, Throwable e) {
		 
		StackTraceElement[] arr = e.getStackTrace();
		String report = e.toString()+"\n\n";
		report += "--------- Stack trace ---------\n\n";
		for (int i=0; i<arr.length; i++) {
		    report += "    "+arr[i].toString()+"\n";
		}
		report += "-------------------------------\n\n";
		 
		// cause error report
		report += "--------- Cause ---------\n\n";
		// Only the direct cause is reported; causes nested deeper are not walked.
		Throwable cause = e.getCause();
		if(cause != null) {
		    report += cause.toString() + "\n\n";
		    arr = cause.getStackTrace();
		    for (int i=0; i<arr.length; i++) {
		        report += "    "+arr[i].toString()+"\n";
		    }
		}
		 
		report += "-------------------------------\n\n";

        mActivity.getLogEntries().RecordLog(report, 0, mActivity.getIdentity().pId(), 99);
		defaultUEH.uncaughtException(t, e);
	}
}
