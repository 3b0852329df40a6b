/*
 * Shows the soft keyboard for a view, then asks again once after 200 ms from a timer thread. Hides
 * the keyboard by calling hideSoftInputFromWindow twice with different flags.
 */
package com.bt.voiceapps.core.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.Timer;
import java.util.TimerTask;

public class KeyboardUtil {
	
	
	public static void showKeyboard(Context context, final View view) {
		final InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE); 
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		// timer to get focus... hacky
		final Timer timer = new Timer();
		// This second request runs on the Timer's own thread. Cancelling the timer inside the task
		// ends that thread after one run.
		timer.schedule(new TimerTask() {
		    public void run() {
		    	imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		    	timer.cancel();
		    }
		}, 200);
	}
	
	public static void hideKeyboard(Context context, View view) {
		InputMethodManager inputManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE); 
		inputManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
		// The second call uses HIDE_NOT_ALWAYS with the same window token.
		inputManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	
}
