package com.bt.voiceapps.core.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

public class HTMLUtil {
	
	/**
	 * Sets the HTML text on a text view.
	 * 
	 * @param act The activity the text view is on.
	 * @param textViewId The text view ID.
	 * @param textId The text ID from the strings.xml file.
	 */
	public static TextView formatTextViewHtml(Activity act, int textViewId, int textId) {
		TextView tv = (TextView) act.findViewById(textViewId);
		tv.setText(Html.fromHtml(act.getApplicationContext().getString(textId)));
		return tv;
	}
	
	/**
	 * Set text on a text view and automatically add the 'make this text view clickable mode'. 
	 * Useful if the text contains links.
	 * 
	 * @param act The activity the text view is on.
	 * @param textViewId The text view ID.
	 * @param textId The text ID from the strings.xml file.
	 */
	public static void formatTextViewHtmlAndMakeClickable(Activity act, int textViewId, int textId) {
		TextView v = formatTextViewHtml(act, textViewId, textId);
		// Without a movement method, links in the HTML render but cannot be tapped.
		v.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Open the Android web browser on the given URL.
	 * 
	 * @param app Android application.
	 * @param url URL to open.
	 */
	public static void openBrowser(Activity app, String url) {
		// Any app that handles ACTION_VIEW for the URI may open it. If none does, startActivity
		// throws ActivityNotFoundException.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		app.startActivity(intent);
	}
	
}
