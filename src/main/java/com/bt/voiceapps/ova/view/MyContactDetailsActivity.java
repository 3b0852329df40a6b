/*
 * Shows the signed-in user's profile in a form and sends edited name and email back to the
 * platform. onCreate fills the fields from the platform's User, the support-email setting and
 * stored preferences, and shows or hides the number field by feature flag. A button click checks
 * connectivity, writes the form's names and email onto the platform's User, runs validateFields,
 * and then pushes the changes on a background task. That task either closes the screen on success
 * or calls displayError. The User is changed before validation, so values that fail validation
 * stay on it until the next edit.
 */
package com.bt.voiceapps.ova.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.common.VoicePlatformSetting;
import com.bt.voiceapps.core.common.model.InsertResult;
import com.bt.voiceapps.core.common.model.User;
import com.bt.voiceapps.core.utils.EmailAddressValidator;
import com.bt.voiceapps.core.utils.KeyboardUtil;
import com.bt.voiceapps.core.utils.NetworkUtil;
import com.bt.voiceapps.core.view.Preferences;
import com.bt.voiceapps.ova.R;
import com.bt.voiceapps.ova.service.OVAFeatureManager;
import com.bt.voiceapps.ova.util.OVADialogUtil;
import com.bt.voiceapps.ova.util.VisibleProgressAsyncTask;

public class MyContactDetailsActivity extends Activity
{
    private VoiceApplication mApp;
    private Context mContext;

    private EditText mForename;
    private EditText mSurname;
    private EditText mEmailAddress;
    private EditText mLocale;
    private EditText mOVANumber;
    private TextView mOVANumberTitle;
    private EditText mSupportEmail;
    private Button mButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Android requires the window feature to be requested before setContentView; requesting it
        // afterwards throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.my_contact_details);
        mContext = this;

        mApp = (VoiceApplication) getApplication();
        User mUser = mApp.getPlatform().getUser();

        TextView login = (TextView) findViewById(R.id.ova_my_contact_login_text_view);
        mForename = (EditText) findViewById(R.id.ova_my_contact_forename_text_box);
        mSurname = (EditText) findViewById(R.id.ova_my_contact_surname_text_box);
        mEmailAddress = (EditText) findViewById(R.id.ova_my_contact_email_text_box);
        mLocale = (EditText) findViewById(R.id.ova_my_contact_user_locale);
        mOVANumberTitle = (TextView) findViewById(R.id.ova_my_contact_ova_number_title);
        mOVANumber = (EditText) findViewById(R.id.ova_my_contact_ova_number);
        mSupportEmail = (EditText) findViewById(R.id.support_email);
        // With the "ova3_feature" flag on, the number and its title are hidden; the field is still
        // filled below.
        if (OVAFeatureManager.getFeatureManager(mContext).isFeatureEnabled("ova3_feature"))
        {
            mOVANumber.setVisibility(View.GONE);
            mOVANumberTitle.setVisibility(View.GONE);
        }
        else
        {
            mOVANumber.setVisibility(View.VISIBLE);
            mOVANumberTitle.setVisibility(View.VISIBLE);
        }
        
        mButton = (Button) findViewById(R.id.ova_my_contact_button);

        // With no user, every field is blanked and the button is disabled, so the click handler
        // cannot run from this screen.
        if (mUser != null)
        {
            if (mUser.getUsername() != null)
            {
                login.setText(mUser.getUsername());
            }

            if (mUser.getFirstname() != null)
            {
                mForename.setText(mUser.getFirstname());
            }

            if (mUser.getLastname() != null)
            {
                mSurname.setText(mUser.getLastname());
            }

            if (mUser.getEmail() != null)
            {
                mEmailAddress.setText(mUser.getEmail());
            }

            if (mApp.getPlatform().getStringSetting(VoicePlatformSetting.SUPPORT_EMAIL_ADDRESS) != null)
            {
                mSupportEmail.setText(mApp.getPlatform().getStringSetting(
                        VoicePlatformSetting.SUPPORT_EMAIL_ADDRESS));
            }
            
            // The caller number comes from the "callerId" preference for users with the OVA2
            // feature and from "presentationNumber" otherwise, with "" as the default.
            String callerIdText = "";
            
            if (mUser.hasFeature(User.Feature.OVA2))
            {
            	callerIdText = Preferences.getStringPreference(getApplicationContext(), "callerId", "");
            }
            else
            {
            	callerIdText = Preferences.getStringPreference(getApplicationContext(), "presentationNumber", "");
            	
            }
            
            // Any "tel:" prefix is stripped for display, so a stored "tel:12345" shows as "12345".
            if (callerIdText != null)
                mOVANumber.setText(callerIdText.replace("tel:", ""));

            if (mUser.getLocale() != null)
            {
                mLocale.setText(mUser.getLocale());
            }
        } else
        {
            login.setText("");
            mForename.setText("");
            mSurname.setText("");
            mEmailAddress.setText("");
            mLocale.setText("");
            mOVANumber.setText("");
            mButton.setEnabled(false);
        }

        mButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View arg0)
            {
                // When neither mobile data nor wifi is available, only the dialog is shown and
                // nothing is changed or sent.
                if(!(NetworkUtil.is3GNetworkAvailable(mContext) || NetworkUtil.isWifiNetworkAvailable(mContext)))
                {
                        OVADialogUtil.create8_2aDialog(MyContactDetailsActivity.this, null, null);
                }
                else
                {
                    // The User is read again at click time, and only first name, last name and
                    // email are copied from the form; locale and number edits are not written
                    // back.
                    User mUser = mApp.getPlatform().getUser();
                    mUser.setFirstname(mForename.getText().toString());
                    mUser.setLastname(mSurname.getText().toString());
                    mUser.setEmail(mEmailAddress.getText().toString());

                    // validateFields shows its own toast for the first check that fails, so
                    // nothing else is shown here.
                    if (validateFields(mUser))
                    {

                        new VisibleProgressAsyncTask<Void, Void, Boolean>()
                        {
                            @Override
                            protected Boolean doInBackground(Void... params)
                            {
                                boolean result = false;
                                // Any exception from the push ends with false, the same as a
                                // result other than SUCCESS.
                                try
                                {
                                    InsertResult insertResult = mApp.getPlatform().pushUserDetailsChanges();
                                    if (insertResult == InsertResult.SUCCESS)
                                    {
                                        result = true;
                                    } else
                                    {
                                        result = false;
                                    }
                                } catch (Exception ignore)
                                {
                                }
                                return result;
                            }

                            @Override
                            protected void onPostExecute(Boolean result)
                            {
                                super.onPostExecute(result);

                                // On failure the screen stays open behind the error dialog so the
                                // user can retry; on success it closes.
                                if (result == false)
                                {
                                    displayError();
                                } else
                                {
                                    finish();
                                }
                            }
                        }.setProgressDialog(
                                MyContactDetailsActivity.this,
                                getString(R.string.set_remote_settings_title),
                                getString(R.string.set_remote_settings_message)).execute();
                    }
                }
            }
        });

        KeyboardUtil.hideKeyboard(this, mForename);
        
        // The connectivity check also runs on opening, so the user is warned before editing.
        if(!(NetworkUtil.is3GNetworkAvailable(mContext) || NetworkUtil.isWifiNetworkAvailable(mContext)))
        {
                OVADialogUtil.create8_2aDialog(this, null, null);
        }
    }

    /**
     * Checks run in order: non-empty first name, then non-empty last name, then the email through
     * EmailAddressValidator. Only the first failure gets a toast. Example: first name "Ann" with
     * an empty last name shows "Please enter a last name" and returns false, and the email is not
     * checked.
     */
    private boolean validateFields(User user)
    {
        boolean returnvalue = false;
        if (user.getFirstname() != null && !user.getFirstname().equals(""))
        {
            if (user.getLastname() != null && !user.getLastname().equals(""))
            {
                if (EmailAddressValidator.validate(user.getEmail()))
                {
                    returnvalue = true;
                } else
                {
                    Toast.makeText(mContext, "Please enter a valid email address", Toast.LENGTH_SHORT).show();
                }

            } else
            {
                Toast.makeText(mContext, "Please enter a last name", Toast.LENGTH_SHORT).show();
            }
        } else
        {
            Toast.makeText(mContext, "Please enter a first name", Toast.LENGTH_SHORT).show();
        }
        return returnvalue;
    }

    /**
     * The OK button only cancels the dialog; the activity stays open with the user's edits still
     * in the form.
     */
    private void displayError()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.setTitle(getString(R.string.set_remote_settings_error_title))
                .setMessage(getString(R.string.set_remote_settings_error_message))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setNegativeButton(R.string.btn_ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                    }
                }).create();
        dialog.show();
    }
}
