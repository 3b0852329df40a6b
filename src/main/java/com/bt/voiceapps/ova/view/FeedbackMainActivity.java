/*
 * Feedback menu with two rows that share a row layout, each with its own help_label text. The
 * email row opens FeedbackEmailActivity. The logs row collects product type, Wi-Fi MAC and IMEI as
 * name/value pairs and shows a confirmation dialog, and only that dialog's confirm action calls
 * CommonMenuItems.sendFeedback with the pairs and the feedback subject.
 */
package com.bt.voiceapps.ova.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.bt.voiceapps.core.view.CommonMenuItems;
import com.bt.voiceapps.ova.R;
import com.bt.voiceapps.ova.service.OVAFeatureManager;
import com.bt.voiceapps.ova.util.OVADialogUtil;

import java.util.ArrayList;
import java.util.List;

public class FeedbackMainActivity extends Activity {

    private View mSendEmail;
    private View mSendLogs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.feedback_main);

        mSendEmail = findViewById(R.id.send_email);
        mSendLogs = findViewById(R.id.send_logs);

        // Both rows contain the same child id, so each lookup is done inside its own row view.
        TextView sendEmailTitle = (TextView) mSendEmail.findViewById(R.id.help_label);
        TextView sendLogsTitle = (TextView) mSendLogs.findViewById(R.id.help_label);

        sendEmailTitle.setText(R.string.feedback_email_header);
        sendLogsTitle.setText(R.string.feedback_logs_header);

        mSendEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(FeedbackMainActivity.this, FeedbackEmailActivity.class);
                startActivity(i);
            }
        });

        mSendLogs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView myMsg = new TextView(FeedbackMainActivity.this);
                myMsg.setTextSize(16);
                myMsg.setText(Html.fromHtml(getString(R.string.send_feedback_logs_activity_message)));
                myMsg.setGravity(Gravity.CENTER);
                WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                WifiInfo wInfo = wifiManager.getConnectionInfo();
                TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                // The pairs are read when the row is tapped, not when the dialog is confirmed, and
                // are final so the confirm listener can capture them.
                final List<Pair<String, String>> mNameValuePairs = new ArrayList<Pair<String, String>>();
                mNameValuePairs.add(new Pair<String, String>("Product type", OVAFeatureManager.mProductIdentifier));
                mNameValuePairs.add(new Pair<String, String>("MAC", wInfo.getMacAddress()));
                mNameValuePairs.add(new Pair<String, String>("IMEI", telManager.getDeviceId()));
                final String subject = getString(R.string.feedback_subject);
                OVADialogUtil.create9_1Dialog(FeedbackMainActivity.this, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CommonMenuItems.sendFeedback(FeedbackMainActivity.this, subject, mNameValuePairs, true);
                    }
                }, null);
            }
        });
    }

}
