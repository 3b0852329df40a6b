package com.bt.voiceapps.core.handlers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.bt.voiceapps.core.R;

import java.util.ArrayList;

/**
 * A handler used to launch an Intent to use an external Email application.
 */
public class EmailHandler {

    private EmailHandler() {
        //For readability of the code, constructor is made private
    }

    public static final String MIME_TYPE_TEXT_PLAIN = "text/plain";
    public static final String MIME_TYPE_RFC822 = "message/rfc822";


    /**
     * A null or empty to becomes no recipient rather than an empty address; no cc is ever set from
     * here.
     */
    public static void invoke(Context context, String to, String subject, String text, Uri bugReport, String fileContentType) {
        String[] toEmail = null;
        if(to!=null && to.length() > 0) {
            toEmail = new String[] {to};
        }
        invoke(context, toEmail, null, subject, text, bugReport, fileContentType);
    }
    /**
     * Fire an intent to launch an email client
     * <p/>
     * This method accepts arrays of to and cc emails, along with
     * the subject and body of the email.
     *
     * @param context     The context in which the method was called from
     * @param to          The emails to send the email to
     * @param cc          The emails to send a copy to
     * @param subject     The subject of the email to send
     * @param text        The body of the email to send
     * @param bugReport        An optional Uri representing the local resource to be attached - set to null if not required
     * @param fileContentType The mime type of the bug report
     */
    public static void invoke(Context context, String[] to, String[] cc, String subject, String text, Uri bugReport, String fileContentType) {
        Log.d("BTVoiceApps", "*** Sending feedback, to: " + to);
        // SEND_MULTIPLE is used even for zero or one attachment, so EXTRA_STREAM must be a list,
        // not a single Uri.
        Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        sendIntent.setType(fileContentType);
        // Lets the chosen app read the attachment Uri.
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // to may be null
        if(to != null && to.length > 0) {
            sendIntent.putExtra(Intent.EXTRA_EMAIL, to);
        }

        // cc may be null
        if(cc != null && cc.length > 0) {
            sendIntent.putExtra(Intent.EXTRA_CC, cc);
        }
        // bugReport may be null

        if(bugReport != null) {
            ArrayList<Uri> uris =  new ArrayList<Uri>();
            uris.add(bugReport);
            sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }

        // Subject and text are put even when null.
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        // A chooser is shown every time, so no default email app is remembered.
        context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.choose_email_application)));
    }


}
