/*
 * In-call screen for OVA calls that extends the shared IncallActivity with bridge-conference
 * handling, an encryption indicator and an audio output picker. On creation it reads the stored
 * conference PIN and marks the call as a conference when a platform bridge has the dialled number;
 * once such a call connects it sends the PIN as DTMF and turns the add button into a
 * conference-control button. The speaker toggle opens a dialog whose rows map to the SPEAKER,
 * DEVICE and BLUETOOTH constants, and switchAudioDevice routes audio through LinphoneManager and
 * updates the toggle's background. When the call ends, postHandleCall clears the conference
 * preferences and may launch a retry dialog before finishing.
 */
package com.bt.voiceapps.ova.view;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.common.model.Bridge;
import com.bt.voiceapps.core.linphone.LinphoneFacade;
import com.bt.voiceapps.core.view.IncallActivity;
import com.bt.voiceapps.core.view.Preferences;
import com.bt.voiceapps.ova.R;
import com.bt.voiceapps.ova.zalbera.service.ConferenceService;
import com.bt.voiceapps.ova.zalbera.view.ConferenceActivity;

import java.util.ArrayList;

import org.linphone.LinphoneManager;

public class OVAIncallActivity extends IncallActivity
{

    /**
     * These values double as row positions in showDeviceOptionsDialog, where speaker, earpiece and
     * Bluetooth are added in that order; changing one means changing the list order too.
     */
    private static final int BLUETOOTH = 2;
    private static final int DEVICE = 1;
    private static final int SPEAKER = 0;
    private VoiceApplication mApp;
    /**
     * Stored conference PIN; "-1" stops the PIN being sent on connect and makes the chairperson
     * extra false.
     */
    private String mConferencePin = "";
    /**
     * Index of the current audio route, also used as the preselected row when the device dialog
     * opens.
     */
    private int mSelectedDevice;
    private BroadcastReceiver mMessageReceiver;
    private ToggleButton mDeviceButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mApp = (VoiceApplication) getApplication();
        mConferencePin = OVAPreferences.getStringPreference(this, "pref_conference_call", "");
        // Uses whatever mPhone holds after super.onCreate; true only when at least one bridge
        // number equals it exactly.
        mInConference = hasBridgeWithNumber(mPhone);

        ImageView encryptedIcon = (ImageView) findViewById(R.id.encryptionStatus);
        // The srtp_and_tls resource supplies the default when the TLS_AND_SRTP preference has
        // never been stored.
        boolean isEncrypted = Preferences.getBooleanPreference(this, "com.bt.voiceapps.core.linphone.TLS_AND_SRTP",
                getResources().getBoolean(R.bool.srtp_and_tls));
        if (isEncrypted)
        {
            // We had a secure call.
            encryptedIcon.setImageResource(R.drawable.encryption_on);
            encryptedIcon.setVisibility(View.VISIBLE);
        }
        else if (OVAPreferences.getStringPreference(this, "pref_good_env_sbc_encrypt", "").length() > 0)
        {
            // We had a non-secure call, but SRTP and TLS is supported.
            encryptedIcon.setImageResource(R.drawable.encryption_off);
            encryptedIcon.setVisibility(View.VISIBLE);
        }
        else
        {
            // Neither of the above - don't show the icon.
            encryptedIcon.setVisibility(View.GONE);
        }

        // Any broadcast on the end-call filter marks the end-call button as clicked; the intent's
        // contents are ignored. Registered here and unregistered in onDestroy.
        mMessageReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                mEndCallButtonClicked = true;
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("intent_filter_end_call_btn_clicked"));

        // mDeviceButton must be assigned before switchAudioDevice runs below, since that sets its
        // background. Every checked change, on or off, opens the device dialog instead of toggling
        // the speaker directly.
        mDeviceButton = (ToggleButton) findViewById(R.id.speaker_toggle_button);
        mDeviceButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                showDeviceOptionsDialog(OVAIncallActivity.this);
            }
        });

        // Start on the Bluetooth headset if one is available, otherwise on the device earpiece.
        if (mBluetoothManager != null && mBluetoothManager.isBluetoothHeadsetAvailable())
            switchAudioDevice(BLUETOOTH);
        else
            switchAudioDevice(DEVICE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The number is saved only when non-null, under the PHONE_TO_CALL key that the retry
        // intent in postHandleCall also uses.
        Log.d("BTVoiceApps", "OVAIncallActivity::onSaveInstanceState phone=" + mPhone);

        // Save which number we're calling.
        if (mPhone != null)
            outState.putString("com.bt.voiceapps.core.PHONE_TO_CALL", mPhone);
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.incall;
    }

    /**
     * Returns true when one or more bridges have this number.
     */
    private boolean hasBridgeWithNumber(String phone)
    {
        // Walks the platform's bridge list comparing each bridge number with String.equals; an
        // empty list or a null phone gives false.
        int count = 0;
        for (Bridge bridge : mApp.getPlatform().getBridges().makeList())
        {
            if (bridge.getBridgeNumber().equals(phone))
                count++;
        }

        return (count > 0);
    }

    /**
     * Returns the first bridge whose number equals phone, or null when none does.
     */
    private Bridge getBridge(String phone)
    {
        for (Bridge bridge : mApp.getPlatform().getBridges().makeList())
        {
            if (bridge.getBridgeNumber().equals(phone))
                return bridge;
        }

        return null;
    }

    @Override
    protected boolean checkForInConference(String num)
    {
        boolean inConference = false;
        // Only checked while ConferenceService reports an active conference; otherwise returns
        // false without touching any views.
        if (ConferenceService.isConferenceActive())
        {
            mApp = (VoiceApplication) getApplication();
            String purposeNumberDevice = Preferences.getStringPreference(getApplicationContext(),
                    "callerId", "");
            // The callerId preference may be stored with or without a tel: prefix, so both forms
            // are compared; for num 0123, either tel:0123 or 0123 matches.
            if (purposeNumberDevice.equals("tel:" + num) || purposeNumberDevice.equals(num))
            {
                Log.d("BTVoiceApps", "*** Looks like we're in a conference");
                inConference = true;

                Button button = (Button) findViewById(R.id.btn_return_to_conference);
                final ToggleButton incallSpeakerButton = (ToggleButton) findViewById(R.id.speaker_toggle_button_incall);

                // Swaps the end-call slider for a return-to-conference button and an in-call
                // speaker toggle, then advances mFlipper by one view.
                final View endCallSlideButton = findViewById(R.id.end_call_flip_panel);
                endCallSlideButton.setVisibility(View.GONE);

                button.setVisibility(View.VISIBLE);
                incallSpeakerButton.setVisibility(View.VISIBLE);
                mFlipper.showNext();

                button.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent intent = new Intent(OVAIncallActivity.this, ConferenceActivity.class);
                        // FLAG_ACTIVITY_CLEAR_TOP reuses a ConferenceActivity already in the task
                        // and closes the activities above it; this screen then finishes itself.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        OVAIncallActivity.this.finish();
                    }
                });

                incallSpeakerButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        // This toggle switches only between speaker and earpiece, and updates
                        // neither mSelectedDevice nor the main device button.
                        if (isChecked)
                            LinphoneManager.getInstance().routeAudioToSpeaker();
                        else
                            LinphoneManager.getInstance().routeAudioToReceiver();
                    }
                });
            }
        }
        return inConference;
    }

    @Override
    protected void showPoorCallQualityBar()
    {
        // Does nothing, so the poor call quality bar is never shown from this screen.
        return;
    }

    @Override
    public int getTonePlayDuration()
    {
        return 0;
    }

    @Override
    protected void handleError(int sipCode)
    {
        super.handleError(sipCode);
    }

    @Override
    protected void handleCallConnected()
    {
        // Runs only for bridge conferences whose PIN is not "-1"; with an empty stored PIN, the
        // eight pauses are still sent on their own.
        if (inBridgeConference() && !mConferencePin.equals("-1"))
        {
            CharSequence dtmfCode = mConferencePin;
            // Send N pauses followed by the PIN.
            final int NO_PAUSES = 8;

            // Commas are prepended one at a time; PIN 1234 becomes ,,,,,,,,1234 after the eight
            // passes.
            for (int i = 0; i < NO_PAUSES; i++)
                dtmfCode = "," + dtmfCode;

            LinphoneFacade.sendDtmf(dtmfCode.toString());
            enableConferenceControls();
        }
    }

    private void enableConferenceControls()
    {
        // This is the add button, which we're using as the conference control button.
        mAddContactButton.setImageDrawable(getResources().getDrawable(R.drawable.incall_conference_button));
        // Enables the add button, restores full opacity (255) and replaces its click action with
        // opening ConferenceControlActivity.
        mAddContactButton.setEnabled(true);
        mAddContactButton.setAlpha(255);

        mAddContactButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(OVAIncallActivity.this, ConferenceControlActivity.class);
                intent.putExtra("com.bt.voiceapps.ova.view.CONFERENCE_CONTROL_NUMBER", mPhone);
                // The contact extra is the text shown in ContactText at the moment of the click.
                intent.putExtra("com.bt.voiceapps.ova.view.CONFERENCE_CONTROL_CONTACT",
                        ((TextView) findViewById(R.id.ContactText)).getText());
                // Chairperson is true unless the stored PIN is "-1"; it can be false here because
                // onResume also enables these controls for any bridge conference.
                intent.putExtra("com.bt.voiceapps.ova.view.CONFERENCE_CONTROL_CHAIRPERSON", !mConferencePin.equals("-1"));
                startActivity(intent);
            }
        });
    }

    private boolean inBridgeConference()
    {
        return mInConference;
    }

    @Override
    protected void postHandleCall(int activityResultCode)
    {
        // Puts the audio manager back in normal mode and clears both conference preferences, so a
        // later call starts with no stored PIN and is not marked as in a conference.
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
        // And after we return, reset the key that indicates that we're no longer a conference caller.
        OVAPreferences.setStringPreference(this, "pref_conference_call", "");
        OVAPreferences.setBooleanPreference(this, "pref_in_conference", false);

        // Result CALL_TERMINATED_LOST_MEDIA opens the retry dialog for the same number. Exactly one call-type extra is
        // set: inbound takes precedence, then outbound, otherwise existing. The screen finishes in
        // every case.
        if (activityResultCode == CALL_TERMINATED_LOST_MEDIA)
        {
            // setPackage restricts this implicit retry intent to components in this app's own
            // package.
            Intent intent = new Intent("com.bt.voiceapps.ova.view.showRetryDialog").setPackage(getPackageName());
            intent.putExtra("com.bt.voiceapps.core.PHONE_TO_CALL", mPhone);
            if (mInboundCall)
                intent.putExtra("com.bt.voiceapps.core.INBOUND_CALL", true);
            else
            {
                if (mOutboundCall)
                    intent.putExtra("com.bt.voiceapps.core.OUTBOUND_CALL", true);
                else
                    intent.putExtra("com.bt.voiceapps.core.EXISTING_CALL", true);
            }

            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void onResume()
    {
        // Enables the conference controls on every resume for a bridge conference, whether or not
        // the call has connected yet.
        if (inBridgeConference())
        {
            enableConferenceControls();
        }
        // The mute toggle is synced from LinphoneFacade's microphone state before super.onResume
        // runs.
        ToggleButton muteBtn = (ToggleButton) findViewById(R.id.mute_toggle_button);
        muteBtn.setChecked(LinphoneFacade.isMicMuted());
        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    private void showDeviceOptionsDialog(Context ctx)
    {
        String title = ctx.getString(R.string.device_list_title);
        String speaker = ctx.getString(R.string.device_speaker);
        String device = ctx.getString(R.string.device_earpiece);
        // Row order matters: rows 0 and 1 are always speaker and earpiece, and a Bluetooth row is
        // added at position 2 only when a headset is available.
        final ArrayList<String> deviceOptions = new ArrayList<String>();

        deviceOptions.add(speaker);
        deviceOptions.add(device);

        if (mBluetoothManager != null && mBluetoothManager.isBluetoothHeadsetAvailable())
        {
            // Falls back to the generic device_bluetooth label when the headset name is null or
            // empty.
            String btName = mBluetoothManager.getSelectedDeviceName();
            if ((btName == null) || (btName.length() < 1))
                btName = ctx.getString(R.string.device_bluetooth);
            deviceOptions.add(btName);
        }

        final ListAdapter adapter = new ArrayAdapter<String>(ctx, android.R.layout.select_dialog_singlechoice,
                android.R.id.text1, deviceOptions)
        {
            @Override
            public View getView(int pos, View convertView, ViewGroup parent)
            {
                // Icons are picked by row position against the routing constants, so each row's
                // icon follows its index and not its text.
                View v = super.getView(pos, convertView, parent);

                TextView tv = (TextView) v.findViewById(android.R.id.text1);
                String label = deviceOptions.get(pos);
                tv.setText(label);
                tv.setCompoundDrawablePadding(20);

                if (pos == SPEAKER)
                    tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.speaker_icon_normal, 0, 0, 0);
                else if (pos == DEVICE)
                    tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.headset_icon_normal, 0, 0, 0);
                else if (pos == BLUETOOTH)
                    tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bluetooth_icon_normal, 0, 0, 0);

                return v;
            }
        };

        // Create builder for the dialog
        final int[] chosenDevice = { mSelectedDevice };
        // chosenDevice is a one-element array so the anonymous listener can change it; it starts
        // at mSelectedDevice, so pressing OK without a new pick reapplies the current route.
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(title)
                .setSingleChoiceItems(adapter, mSelectedDevice, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        chosenDevice[0] = which;
                    }
                }).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Only OK applies the choice; Cancel just dismisses, leaving routing and
                // mSelectedDevice unchanged.
                switchAudioDevice(chosenDevice[0]);
                dialog.dismiss();
            }
        }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    private void switchAudioDevice(int id)
    {
        // Remember device we are switching to.
        mSelectedDevice = id;

        // Select desired audio device
        if (id == SPEAKER)
        {
            // Each branch routes audio through LinphoneManager and sets the matching button
            // background; an id outside 0 to 2 is still stored but changes nothing else.
            Log.d("BTVoiceApps", "Routing audio to speaker");
            LinphoneManager.getInstance().routeAudioToSpeaker();
            mDeviceButton.setBackgroundResource(R.drawable.speaker_button_normal);
        }

        else if (id == DEVICE)
        {
            Log.d("BTVoiceApps", "Routing audio to receiver");
            LinphoneManager.getInstance().routeAudioToReceiver();
            mDeviceButton.setBackgroundResource(R.drawable.earpiece_button_normal);
        }

        else if (id == BLUETOOTH)
        {
            Log.d("BTVoiceApps", "Routing audio to bluetooth");
            LinphoneManager.getInstance().routeAudioToBluetooth();
            mDeviceButton.setBackgroundResource(R.drawable.bluetooth_button_normal);
        }
    }
}
