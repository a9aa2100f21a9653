/*
 * Stand-in for the BugSense crash-report service's client, which no registry serves.
 * It sends nothing: each exception handed to it is logged with its stack trace.
 */
package com.bugsense.trace;

import android.util.Log;

public class BugSenseHandler {

	public static void sendException(Exception exception) {
		Log.e("BugSense", "Exception reported", exception);
	}
}
