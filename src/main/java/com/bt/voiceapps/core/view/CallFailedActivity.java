/*
 * Abstract activity base that holds the intent extra keys and failure-reason strings used to
 * describe a failed call.
 */
package com.bt.voiceapps.core.view;

import android.app.Activity;

public abstract class CallFailedActivity extends Activity {
	
	public static final String EXTRA_PHONE_NUMBER = "com.bt.voiceapps.homeaway.PHONE_NUMBER";
	public static final String EXTRA_REASON = "com.bt.voiceapps.homeaway.REASON";
	public static final String EXTRA_SHOULD_INSERT_LOCAL_CALL_LOG = "com.bt.voiceapps.homeaway.INSERT_LOCAL_LOG";

	public static String FAILED_REASON_CALL_BLOCKED = "call_blocked";
    public static String FAILED_REASON_UNKNOWN = "unknown";
}
