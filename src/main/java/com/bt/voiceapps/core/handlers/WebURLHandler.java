package com.bt.voiceapps.core.handlers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * A handler used to launch an Intent to use an external web browser, for HTTP links.
 */
public class WebURLHandler {

    /**
     * Fire an intent to launch a Web Browser client
     * @param context     The context in which this method is called from
     * @param webUrl      The URL to open
     */
    public static void invoke(Context context, String webUrl) {
        // No scheme check or chooser. startActivity throws ActivityNotFoundException when no app
        // handles the Uri, e.g. a URL with no scheme.
        Intent browse = new Intent(Intent.ACTION_VIEW , Uri.parse(webUrl) );
        context.startActivity(browse);
    }

}
