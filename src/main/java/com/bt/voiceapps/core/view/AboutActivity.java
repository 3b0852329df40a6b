/*
 * Shows the about screen: the app version with the saved platform name appended, and three
 * buttons. Two of the buttons open a fullscreen dialog whose WebView loads a license page from a
 * string resource. The third runs an update check on a background thread behind a cancelable
 * progress dialog. It then either lets VersionChecker tell the user about a new version or shows a
 * no-update alert.
 */
package com.bt.voiceapps.core.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.bt.voiceapps.core.R;
import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.service.VersionChecker;

public class AboutActivity extends Activity {

    /**
     * Called when activity created.
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, otherwise Android
        // throws an AndroidRuntimeException, so this call has to stay above the layout line.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        VoiceApplication application = (VoiceApplication) getApplication();

        setContentView(R.layout.about_magenta);


        TextView versionNumber = (TextView) findViewById(R.id.app_version_number);
        // Append the platform name to the version number, if known
        if (Preferences.getStringPreference(this, "pref_platform", null) != null) {
            // The preference is read twice and the text changes only when it is non-null. A
            // version text of 2.1 with a platform of X becomes 2.1 (X); with no stored value the
            // layout text stays as it is.
            versionNumber.setText(versionNumber.getText().toString() + " (" + Preferences.getStringPreference(this, "pref_platform", null) + ")");
        }
        Button licenseButton = (Button) findViewById(R.id.btn_software_license);
        licenseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSoftwareLicenseClicked();
            }
        });

        Button openSourceButton = (Button) findViewById(R.id.btn_open_source);
        openSourceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleOpenSourceLicenseClicked();
            }
        });

        Button updateButton = (Button) findViewById(R.id.btn_check_update);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleCheckForUpdatesButton();
            }
        });
    }

    protected void handleSoftwareLicenseClicked() {
        // Each click builds a new fullscreen dialog from the shared license layout, and JavaScript
        // is enabled in its WebView before the agreement URL loads.
        Dialog termsDialog = new Dialog(this, R.style.Dialog_Fullscreen);
        termsDialog.setContentView(R.layout.license_agreement);

        WebView mWebView = (WebView) termsDialog.findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl(getString(R.string.software_license_agreement_url));

        termsDialog.show();
    }

    protected void handleOpenSourceLicenseClicked() {
        View v = findViewById(R.id.btn_open_source);
        // Same flow as the software license, but the dialog takes its context from the button view
        // rather than directly from the activity.
        Dialog termsDialog = new Dialog(v.getContext(), R.style.Dialog_Fullscreen);
        termsDialog.setContentView(R.layout.license_agreement);

        WebView mWebView = (WebView) termsDialog.findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl(getString(R.string.open_source_license_url));

        termsDialog.show();
    }

    /**
     * Kick off a check for updates while showing a progress dialog. If a new version is
     * available the user is notified, otherwise a "no update" dialog is shown.
     */
    private void handleCheckForUpdatesButton() {

        // onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker
        // thread, so the blocking checkForUpdates call never holds up the screen. The anonymous
        // task keeps a reference to this activity until it finishes.
        new AsyncTask<Void, Void, Boolean>() {

            private VersionChecker versionChecker;
            private ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {

                progressDialog = ProgressDialog.show(AboutActivity.this,
                                     getString(R.string.version_check_dialog_title),
                                     getString(R.string.version_check_dialog_message), true);

                // Cancelling only closes the dialog. The background check keeps running, and
                // onPostExecute still fires when it returns.
                progressDialog.setCancelable(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        dialog.cancel();
                        dialog.dismiss();
                    }
                });
                // Created here on the UI thread so the same instance both performs the check and
                // later notifies the user.
                versionChecker = new VersionChecker(AboutActivity.this);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                return versionChecker.checkForUpdates();
            }

            @Override
            protected void onPostExecute(Boolean result) {

                try {
                    progressDialog.cancel();
                } catch (IllegalArgumentException e) {
                    // The activity is gone, and its dialog with it
                    return;
                }

                // A true result hands off to VersionChecker to notify the user. Anything else
                // falls through to a simple info alert whose OK button just cancels it.
                if (result) {
                    versionChecker.notifyUserOfNewVersion();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AboutActivity.this);
                    AlertDialog dialog = builder.setTitle(R.string.version_no_update_title)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setMessage(R.string.version_no_update_message)
                            .setPositiveButton(R.string.btn_ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    }).create();
                    try {
                        dialog.show();
                    } catch (Exception e) {
                        // The activity may no longer be able to show dialogs
                    }
                }
            }
        }.execute();
    }
}
