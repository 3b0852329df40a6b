/*
 * Decides how an outbound call is placed and then carries it out. preCallSelection turns the
 * target number, the "pref_call_using" preference, network and SIP registration state and one-shot
 * Bundle flags into a call-type code. handleOutboundCall acts on that code: it passes SIP calls
 * back, dials GSM or OMA-gateway calls, starts callback setups in the background, or shows choice
 * dialogs. Many dialogs restart the flow through CallHandler.makeOutboundCall with a fresh Bundle
 * of override flags, so both methods run again. The "pref_conference_call" preference carries
 * bridge-joining state across these passes. Static helpers build a bitmask of available calling
 * options and test whether an OMA call is possible.
 */
package com.bt.voiceapps.ova.handlers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.common.VoicePlatform;
import com.bt.voiceapps.core.common.model.Bridge;
import com.bt.voiceapps.core.common.model.CallLog;
import com.bt.voiceapps.core.common.model.Device;
import com.bt.voiceapps.core.common.model.User;
import com.bt.voiceapps.core.handlers.CallHandler;
import com.bt.voiceapps.core.handlers.CallHandlerPreprocessor;
import com.bt.voiceapps.core.linphone.RegistrationStateController;
import com.bt.voiceapps.core.utils.DialogUtil;
import com.bt.voiceapps.core.utils.NetworkUtil;
import com.bt.voiceapps.core.utils.PhoneFormatterUtil;
import com.bt.voiceapps.core.view.Preferences;
import com.bt.voiceapps.ova.R;
import com.bt.voiceapps.ova.dialogs.RadioButtonStackDialog;
import com.bt.voiceapps.ova.service.OVAApplication;
import com.bt.voiceapps.ova.service.OVAFeatureManager;
import com.bt.voiceapps.ova.util.DialingRuleFactory;
import com.bt.voiceapps.ova.util.LocateServiceUtil;
import com.bt.voiceapps.ova.util.OVADialogUtil;
import com.bt.voiceapps.ova.view.OVAPreferences;
import com.bt.voiceapps.ova.view.ova.CallUsingDialogBuilder;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Fills the hooks of CallHandlerPreprocessor and reuses its CALL_TYPE_SIP, CALL_TYPE_GSM,
 * CALL_TYPE_COMPLETE and CALL_SETUP_FAILED codes next to the codes declared here.
 */
public class OVACallHandlerPreprocessor extends CallHandlerPreprocessor
{
	/**
	 * Bundle keys read by preCallSelection. EXTRA_CALL_DIRECT is checked first and wins over
	 * EXTRA_CALL_OMA, which wins over EXTRA_OFFER_CALLBACK_DEVICES, which wins over
	 * EXTRA_CALLBACK_DEVICE. EXTRA_ALLOW_UNENCRYPTED_CALLS and EXTRA_ONETIME_ASK_ME are read
	 * whenever a Bundle is given.
	 */
	public static final String EXTRA_CALL_DIRECT = "com.bt.voiceapps.ova.handlers.EXTRA_CALL_DIRECT";
	public static final String EXTRA_CALLBACK_DEVICE = "com.bt.voiceapps.ova.handlers.EXTRA_CALLBACK_DEVICE";
	public static final String EXTRA_OFFER_CALLBACK_DEVICES = "com.bt.voiceapps.ova.handlers.EXTRA_OFFER_CALLBACK";
	public static final String EXTRA_CALL_OMA = "com.bt.voiceapps.ova.handlers.EXTRA_CALL_OMA";
	public static final String EXTRA_ONETIME_ASK_ME = "com.bt.voiceapps.ova.handlers.EXTRA_ONETIME_ASK_ME";
	public static final String EXTRA_ALLOW_UNENCRYPTED_CALLS = "com.bt.voiceapps.ova.handlers.EXTRA_ALLOW_UNENCRYPTED_CALLS";

	/**
	 * Codes returned by preCallSelection. Those used as case labels in handleOutboundCall must
	 * differ from each other and from CALL_TYPE_SIP and CALL_TYPE_GSM, or the switch will not
	 * compile.
	 */
	static public final int CALL_TYPE_CALLBACK = 50;
	static public final int CALL_TYPE_CALLBACK_ONESHOT = 51;
	static public final int CALL_TYPE_OMA = 40;
	static public final int CALL_TYPE_SIP_WIFI = 21;
	static public final int CALL_TYPE_SIP_3G = 22;
	static public final int CALL_TYPE_ASK = 60;
	static public final int CALL_TYPE_VOIP_BLOCKED = 70;
	static public final int CALL_TYPE_OFFER_CALLBACK = 90;
	static public final int CALL_TYPE_NO_CALLING_OPTIONS = 80;

	/**
	 * Sentinel values for "pref_conference_call". PROMPT_FOR_JOIN_CONFERENCE_AS makes a SIP call
	 * ask chairman or participant first. CONFERENCE_PARTICIPANT records a participant join.
	 * Otherwise the preference holds a bridge chaircode, or is empty when no bridge state is set.
	 */
	public static final String PROMPT_FOR_JOIN_CONFERENCE_AS = "-5";
	public static final String CONFERENCE_PARTICIPANT = "-1";

	/**
	 * Each option is a distinct power of two, so callStatusMatrix can add them without carries and
	 * callers can test bits separately. For example, 1 + 4 + 8 = 13 means direct Wi-Fi, callback
	 * and IVL.
	 */
	public static final int NO_CALLING_OPTIONS_BITMASK = 0;
	public static final int DIRECT_WIFI_BITMASK = 1;
	public static final int DIRECT_3G_BITMASK = 2;
	public static final int CALLBACK_BITMASK = 4;
	public static final int IVL_BITMASK = 8;

	private enum BridgeJoiner
	{
		CHAIRMAN, PARTICIPANT;
	}
	/**
	 * Last row picked in the join-as list. It is an instance field, so it keeps its value after
	 * the dialog closes, until the next pick. It starts as CHAIRMAN to match row 0, which the
	 * dialog preselects.
	 */
	private BridgeJoiner mCallAs = BridgeJoiner.CHAIRMAN;

	@Override
	public int preCallSelection(final String targetDevice, final Activity activity,	Bundle data)
	{
		//If the target device is a joinable bridge number, decide
		//whether the user must be asked how to join it
		int fromPref = CALL_SETUP_FAILED;
		// The cast assumes the application object is a VoiceApplication; anything else throws
		// ClassCastException.
		final VoiceApplication mApp = (VoiceApplication) activity.getApplication();

		//Need to set the bridge joining personality
		if(OVAPreferences.getStringPreference(activity, "pref_conference_call", "").equals(""))
		{
			// Runs only while the preference is empty. Each bridge number is compared with the
			// target after the dialplan and cleanupPhone. If several bridges match, the last match
			// decides the stored value.
			for(Bridge b : mApp.getPlatform().getBridges().makeList())
			{
				if(b.getBridgeNumber().equals(cleanupPhone(preprocessPhoneNumber(activity, targetDevice)))
				)
				{
					// An empty chaircode leaves no chairman role to offer, so the join is stored
					// as participant with no prompt.
					if(b.getChaircode().equals(""))
					{
						OVAPreferences.setStringPreference(activity,
								"pref_conference_call",
								CONFERENCE_PARTICIPANT);
					}
					else
					{
						OVAPreferences.setStringPreference(activity,
								"pref_conference_call", PROMPT_FOR_JOIN_CONFERENCE_AS);
					}
				}
			}
		}

		// This text is also the default for "pref_call_using", so an unset preference means
		// calling directly.
		String CALL_DIRECTLY = activity.getString(R.string.call_directly);

		String call_using_string;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

		// The value is one of the call-directly, OMA or ask-me resource strings. Any other value
		// falls to the final else below and is later used as the callback source address.
		call_using_string = prefs.getString("pref_call_using", CALL_DIRECTLY);

		boolean blockPolicy = prefs.getBoolean("pref_block_voip", false);
		boolean encryptPolicy = prefs.getBoolean("pref_block_voip_encryption", false);


		boolean allowUnecryptedCalls = false;
		boolean askUserOnce = false;

		// A null Bundle means no overrides: the stored preference alone picks the route.
		if(data != null)
		{
			//Check for an override in the unencrypted calls
			allowUnecryptedCalls = data.getBoolean(EXTRA_ALLOW_UNENCRYPTED_CALLS, false);
			askUserOnce = data.getBoolean(EXTRA_ONETIME_ASK_ME, false);

			boolean call_direct = data.getBoolean(EXTRA_CALL_DIRECT, false);
			if(call_direct)
			{
				//Simply call the target device
				// directly
				call_using_string = CALL_DIRECTLY;
			}
			else
			{
				boolean call_oma = data.getBoolean(EXTRA_CALL_OMA, false);
				if(call_oma)
				{
					call_using_string = activity.getString(R.string.oma_call);
				}
				else
				{
					boolean offerCallback = data.getBoolean(EXTRA_OFFER_CALLBACK_DEVICES, false);
					if(offerCallback)
					{
						// These early returns skip the encryption check and the network tests
						// below.
						return CALL_TYPE_OFFER_CALLBACK;
					}
					else
					{
						String call_callback = data.getString(EXTRA_CALLBACK_DEVICE);
						if(call_callback != null)
						{
							return CALL_TYPE_CALLBACK_ONESHOT;
						}
					}
				}
			}
		}

		//Unencrypted VoIP calls are blocked when the policy is set
		// and an SBC encryption string is configured
		boolean blockUnencryptedCall = false;
		// blockUnencryptedCall is true only when the encryption policy is on, no override was
		// passed, and "pref_good_env_sbc_encrypt" is non-empty.
		if(encryptPolicy && !allowUnecryptedCalls)
		{
			String esString = prefs.getString("pref_good_env_sbc_encrypt", "");
			if(esString != null &&
					esString.length() > 0)
			{
				blockUnencryptedCall = true;
			}
		}

		// A one-time ask request wins over every stored preference.
		if(askUserOnce ||
				call_using_string.equals(activity.getString(R.string.ask_me_everytime)))
		{
			fromPref = CALL_TYPE_ASK;
		}
		else if(call_using_string.equals(CALL_DIRECTLY))
		{
			// Entered unless Wi-Fi is up and SIP is registered. For example, with Wi-Fi up but no
			// registration and OMA not possible, the branch below shows the registration dialog.
			// With mobile data only, no OMA and "sip_availability" at its default "Always", the
			// block checks run and then the base class decides.
			if(	!(NetworkUtil.isWifiNetworkAvailable(activity) && RegistrationStateController.isRegistered()))
			{
				if(canMakeOMACall(activity,
								  targetDevice))
				{
					fromPref = CALL_TYPE_OMA;
				}
				else if(NetworkUtil.isWifiNetworkAvailable(activity) &&
						!RegistrationStateController.isRegistered())
				{
					//Registration isn't ready
					OVADialogUtil.create3_1_3_2bDialog(activity,
									   null, null);
					// The dialog drives what happens next, so no route is chosen here.
					fromPref = CALL_TYPE_COMPLETE;
				}
				else if(!NetworkUtil.is3GNetworkAvailable(activity))
				{
					//No mobile data either, offer a GSM call
					offerGSMDialog(activity, targetDevice);
					fromPref = CALL_TYPE_COMPLETE;
				}
				else if(Preferences.getStringPreference(activity, "sip_availability", "Always").equals("Always"))
				{
					//Blocking VoIP if block policy set
					if(blockPolicy)
					{
						showVoipBlockedDialog(activity);
						fromPref = CALL_SETUP_FAILED;
					}
					else
					{
						if(blockUnencryptedCall)
						{
							showVoipUnencryptedWarningDialog(activity,
									targetDevice);
							fromPref = CALL_TYPE_COMPLETE;
						}
						else
						{
							// Mobile-data SIP with no blocking: the base class makes the
							// selection.
							fromPref = super.preCallSelection(targetDevice,
									activity,
									data);
						}
					}
				}
				else
				{
					offerAskAgainDialog(activity, targetDevice);
					fromPref = CALL_TYPE_COMPLETE;
				}
			}
			else
			{
				//Blocking VoIP if block policy set
				if(blockPolicy)
				{
					showVoipBlockedDialog(activity);
					fromPref = CALL_SETUP_FAILED;
				}
				else
				{
					if(blockUnencryptedCall)
					{
						showVoipUnencryptedWarningDialog(activity,
								targetDevice);
						fromPref = CALL_TYPE_COMPLETE;
					}
					else
					{
						//Default call over SIP
						fromPref = super.preCallSelection(targetDevice,
								activity,
								data);
					}
				}
			}
		}
	else if(call_using_string.equals(activity.getString(R.string.oma_call)))
	{
		// OMA is re-tested here because the stored preference does not guarantee that a gateway
		// exists or that the user is at home.
		if(canMakeOMACall(activity,
						  targetDevice))
		{
			fromPref = CALL_TYPE_OMA;
		}
		else
		{
			// When no OMA call is possible, the home country gets CALL_TYPE_GSM, and abroad the user is
			// asked instead.
			if(inHomeCountry(activity))
			{
				fromPref = CALL_TYPE_GSM;
			}
			else
			{
				fromPref = CALL_TYPE_ASK;
			}
		}
	}
	else
	{
		//Callback via the selected device
		fromPref = CALL_TYPE_CALLBACK;
	}
	return fromPref;
	}

	@Override
	public int handleOutboundCall(int preprocessedCallType,
			final Activity activity, final String targetDevice,
			Bundle data)
	{
		// Maps the selected code to an action. Branches that show dialogs or start background work
		// return CALL_TYPE_COMPLETE. Unknown codes pass through unchanged.
		int returnCallType = CALL_SETUP_FAILED;
		final SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(activity);
		final VoiceApplication mApp = (VoiceApplication) activity.getApplication();

		String sourceURI;
		switch(preprocessedCallType)
		{
		case CALL_TYPE_SIP:
			// The join-as dialog stores a chaircode or the participant marker before restarting
			// the call. The next pass through this case then sees a value other than the prompt
			// marker.
			if(OVAPreferences.getStringPreference(activity, "pref_conference_call", "").equals(PROMPT_FOR_JOIN_CONFERENCE_AS))
			{
				//Ask how to join the conference
				showConferenceJoinAsDialog(activity, targetDevice, null);
				returnCallType = CALL_TYPE_COMPLETE;
			}
			else
			{
				returnCallType = preprocessedCallType;
			}

			break;
		case CALL_TYPE_GSM:
			//Reset conference state before the call
			OVAPreferences.setStringPreference(activity, "pref_conference_call", "");
			// Only users with the OVA3 feature get a local log. The entry is written before
			// dialing, as ANSWERED with zero duration, whatever the call's outcome.
			if(mApp.getPlatform().getUser().hasFeature(User.Feature.OVA3))
			{
				mApp.getPlatform().insertLocalCallLog(new CallLog(
						cleanupPhone(targetDevice),
						mApp.getPlatform().getUser().getPresentationNumber(),
						CallLog.Type.OUTGOING, 0L, CallLog.Outcome.ANSWERED));
			}
			returnCallType = CALL_TYPE_GSM;
			break;
		case CALL_TYPE_OMA:
			//Reset conference state before the call
			OVAPreferences.setStringPreference(activity, "pref_conference_call", "");

			// makeOMACall checks canMakeOMACall again and can still return CALL_SETUP_FAILED, for
			// example when no gateway exists for the locale.
			returnCallType = makeOMACall(activity, targetDevice);
			break;

		case CALL_TYPE_CALLBACK:
			//Reset conference state before the call
			OVAPreferences.setStringPreference(activity, "pref_conference_call", "");
			// In this case the stored preference is itself the callback source address.
			sourceURI = prefs.getString("pref_call_using", "");

			handleClickToCall(sourceURI, targetDevice, activity);
			returnCallType = CALL_TYPE_COMPLETE;
			break;
		case CALL_TYPE_CALLBACK_ONESHOT:
			//Reset conference state before the call
			OVAPreferences.setStringPreference(activity, "pref_conference_call", "");
			// preCallSelection returns this code only when the Bundle held a non-null
			// EXTRA_CALLBACK_DEVICE, so data is non-null on that path.
			sourceURI = data.getString(EXTRA_CALLBACK_DEVICE);
			if(sourceURI != null)
			{
				handleClickToCall(sourceURI, targetDevice, activity);
			}
			returnCallType = CALL_TYPE_COMPLETE;
			break;
		case CALL_TYPE_ASK:
			// Each choice restarts the flow through CallHandler.makeOutboundCall with a flag that
			// preCallSelection honours first: EXTRA_CALL_DIRECT or EXTRA_CALL_OMA. A callback
			// choice calls the picked device at once.
			CallUsingDialogBuilder dialogBuilder =
			new CallUsingDialogBuilder(activity,
									   activity.getString(R.string.pref_calling_call_using_ova),
									   activity.getString(R.string.ova_call_button_title),
									   targetDevice, true)
			{
				@Override
				public void handleClicked(Device selectedDevice)
				{
					if(isCallDirectly())
					{
						//SIP call
						Bundle data = new Bundle();
						data.putBoolean(EXTRA_CALL_DIRECT, true);

						if(OVAPreferences.getStringPreference(activity, "pref_conference_call", "").equals(PROMPT_FOR_JOIN_CONFERENCE_AS))
						{
							//Ask how to join the conference
							showConferenceJoinAsDialog(activity, targetDevice, data);
						}
						else
						{
							CallHandler.makeOutboundCall(activity, targetDevice, data);
						}
					}
					else if(isOMACall())
					{
						Bundle data = new Bundle();
						data.putBoolean(EXTRA_CALL_OMA, true);
						CallHandler.makeOutboundCall(activity, targetDevice, data);
					}
					else
					{
						//Callback via the selected device
						handleClickToCall(selectedDevice.getAddress(), targetDevice, activity);
					}
					//Reset conference settings
					OVAPreferences.setStringPreference(activity, "pref_conference_call", "");
				}
			};
			// The dialog is built and shown on the UI thread. The user's choice arrives later
			// through handleClicked, after this method has returned.
			activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog alert = dialogBuilder.create();
				alert.show();
			}
		});
			returnCallType = CALL_TYPE_COMPLETE;
			break;
		case CALL_TYPE_OFFER_CALLBACK:

			//Offer the devices that can be called back
			List<Device> deviceList =
			mApp.getPlatform().getDevices().makeList();
			// When no device qualifies, no dialog appears, but CALL_TYPE_COMPLETE is still returned.
			List<Device> filteredDevices = new LinkedList<Device>();
			for(Device d : deviceList)
			{
				// Only devices whose priority equals PUBLIC_DEVICE_ORDER_PRIORITY are offered for
				// callback.
				if(d.priority == Device.PUBLIC_DEVICE_ORDER_PRIORITY)
				{
					filteredDevices.add(d);
				}
			}

			if(filteredDevices != null &&
					filteredDevices.size() > 0)
			{
				// The three arrays share one index, so a selected row maps straight to its address
				// in numbers.
				String[] items = new String[filteredDevices.size()];
				final String[] numbers = new String[filteredDevices.size()];
				int[] icons = new int[filteredDevices.size()];

				for(int i = 0; i < filteredDevices.size(); i++)
				{
					Device d = filteredDevices.get(i);
					// The label drops "tel:" for display, for example "Home\n+100" for address
					// "tel:+100". The numbers array keeps the full address for setupCall.
					items[i] =
							d.getDescription() + "\n" +
									d.getAddress().replace("tel:", "");
					numbers[i] = d.getAddress();
					icons[i] = R.drawable.call_back;
				}

				String[] buttons =
				{
						activity.getString(R.string.ova_call_button_title),
						activity.getString(R.string.cancel)
				};
				RadioButtonStackDialog dialog =
						new RadioButtonStackDialog(activity,
												   activity.getString(R.string.callback_title),
												   null, items, icons, null,
												   3,
												   buttons,
												   new RadioButtonStackDialog.RadioButtonStackListener()
				{
					@Override
					public void dialogOptionSelected(Dialog dialog,
													 int selectedIndex)
					{
						// An index of -1 places no call, and the dialog is dismissed either way.
						if(selectedIndex != -1)
						{
							handleClickToCall(numbers[selectedIndex],
											  targetDevice,
											  activity);
						}

						dialog.dismiss();
					}
				});
				dialog.show();
			}

			returnCallType = CALL_TYPE_COMPLETE;
			break;
		default:
			returnCallType = preprocessedCallType;
		}
		return returnCallType;
	}


	/**
	 * Bitmask of the calling options currently available
	 */
	public static int getCallStatus( final Context ctx, boolean isSipRegistered,
									  boolean canUseIVL)
	{
		boolean wifi = NetworkUtil.isWifiNetworkAvailable(ctx);
		boolean _3g = NetworkUtil.is3GNetworkAvailable(ctx);
		boolean allows_3g = OVAPreferences.getBooleanPreference(ctx,
				"pref_sip_3G", false);
		boolean inHomeCountry = inHomeCountry(ctx);
		// outbound is always true here, so the IVL bit depends only on canUseIVL and being in the
		// home country.
		int status = callStatusMatrix(isSipRegistered, wifi, _3g, allows_3g, inHomeCountry, true, canUseIVL);
		Log.d("BTVoiceApps", "OVACallHandlerPreprocessor::getCallStatus " + status);
		return  status;
	}


	private static int callStatusMatrix(boolean sipRegistered, boolean wifi, boolean mobileData, boolean allowData, boolean homeCountry, boolean outbound, boolean callbackAllowed)
	{
		int rv = NO_CALLING_OPTIONS_BITMASK;
		// The Wi-Fi and mobile-data direct bits are exclusive: Wi-Fi wins when both apply. For
		// example, registered with Wi-Fi, data allowed and abroad gives 1 + 4 = 5. Unregistered on
		// mobile data at home with callback allowed gives 4 + 8 = 12.
		if(sipRegistered && wifi)
		{
			rv = rv + DIRECT_WIFI_BITMASK;
		}
		else if(sipRegistered && mobileData && allowData)
		{
			rv = rv + DIRECT_3G_BITMASK;
		}
		// CALLBACK
		if(wifi || mobileData)
		{
			rv = rv + CALLBACK_BITMASK;
		}
		if(callbackAllowed && homeCountry && outbound)
		{
			rv = rv + IVL_BITMASK;
		}
		return rv;
	}

	public static void printCallStatus()
	{
		// Logs the result for every combination of six true/false inputs
		int numValues = 6;

		// Six inputs give 1 << 6 = 64 rows, and each row index encodes one true/false combination.
		int max = 1 << numValues;

		boolean[][] values = new boolean[max][numValues];

		for (int i = 0; i < max; ++i)
		{
			for (int j = 0; j < numValues; ++j)
			{
				// Bits are reversed into the row, so bit 5 of i drives sipRegistered and bit 0
				// drives outbound. For example, i = 56 (binary 111000) sets sipRegistered, wifi
				// and mobileData and clears the rest, which logs "56 5".
				int offset = numValues - j - 1;
				values[i][offset] = ((i >> j) & 1) == 1;
			}
		}

		for(int i = 0; i < max; i++)
		{
			// The seventh argument, callbackAllowed, is fixed at true for every row.
			Log.d("BTVoiceApps", String.format("%d %d", i, callStatusMatrix(values[i][0], values[i][1], values[i][2], values[i][3], values[i][4], values[i][5], true)));
		}
	}

	private String prepareTargetDevice(String targetDevice)
	{
		// Normalises to a tel URI with a leading plus. "+100" becomes "tel:+100", "100" becomes
		// "tel:+100", and "tel:100" is left as it is. The target must be non-null.
		if(!targetDevice.startsWith("tel:"))
		{
			if(targetDevice.startsWith("+"))
			{
				targetDevice = "tel:" + targetDevice;
			}
			else
			{
				targetDevice = "tel:+" + targetDevice;
			}
		}
		return targetDevice;
	}

	private void handleClickToCall(final String sourceURI,
 final String targetURI, final Activity activity)
{
	// The dialplan is applied on the calling thread before the task starts. The original target is
	// kept for the failure dialog and the call log.
	final String originalTargetURI = targetURI;
	final String usingDestURI =
			preprocessPhoneNumber(activity, prepareTargetDevice(originalTargetURI));

	AsyncTask<String, Void, Boolean> task =
			new AsyncTask<String, Void, Boolean>()
			{
				// These fields shadow the outer names and are filled from params, so the task
				// reads only what execute passed in.
				private String sourceURI;
				private String targetURI;
				private String originalTargetURI;

				@Override
				protected Boolean doInBackground(String... params)
				{
					sourceURI = params[0];
					targetURI = params[1];
					originalTargetURI = params[2];
					VoiceApplication mApp = (VoiceApplication) activity.getApplication();
					VoicePlatform mPlatform = mApp.getPlatform();
					// setupCall runs off the UI thread. Its result is delivered to onPostExecute
					// on the UI thread, where dialogs can be shown.
					return mPlatform.setupCall(sourceURI, targetURI);
				}

				@Override
				protected void onPostExecute(Boolean result)
				{
					VoiceApplication mApp = (VoiceApplication) activity.getApplication();
					if(result)
					{
						// The success dialog shows the dialplanned target; the failure branch
						// shows the original one. Both log the cleaned original number.
						showClick2CallDialog(sourceURI, targetURI, true, activity);
						if(mApp.getPlatform().getUser().hasFeature(User.Feature.OVA3))
						{
							mApp.getPlatform().insertLocalCallLog(new CallLog(
									cleanupPhone(originalTargetURI),
									mApp.getPlatform().getUser().getPresentationNumber(),
									CallLog.Type.OUTGOING, 0L, CallLog.Outcome.ANSWERED));
						}
					}
					else
					{
						showClick2CallDialog(sourceURI, originalTargetURI, false, activity);
						if(mApp.getPlatform().getUser().hasFeature(User.Feature.OVA3))
						{
							mApp.getPlatform().insertLocalCallLog(new CallLog(
									cleanupPhone(originalTargetURI),
									mApp.getPlatform().getUser().getPresentationNumber(),
									CallLog.Type.OUTGOING, 0L, CallLog.Outcome.FAILED));
						}
					}
				}
			};

	// The argument order must match params[0], params[1] and params[2] in doInBackground.
	task.execute(sourceURI, usingDestURI, originalTargetURI);
}

	private void showClick2CallDialog(String sourceURI, String targetURI, boolean connected, Activity activity)
{
	// On success, shows who is being called back and from where. On failure, the error dialog
	// chosen depends on whether any network is up.
	if(connected)
	{
		LayoutInflater inflater = activity.getLayoutInflater();
		View dialoglayout =
				inflater.inflate(R.layout.click2call_connected_dialog,
								 (ViewGroup) activity.findViewById(R.id.click2call_dialog_root));
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		//Show the device description if the source is one of our devices
		String sourceDevice = null;
		VoiceApplication mApp = (VoiceApplication) activity.getApplication();
		List<Device> deviceList =
				mApp.getPlatform().getDevices().makeList();

		for(int i = 0; i < deviceList.size(); ++i)
		{
			Device rd = deviceList.get(i);
			Log.d("BTVoiceApps", "*** RD: " + rd);
			// Addresses are compared ignoring case. The first matching device supplies the
			// friendly description.
			if(rd.getAddress().equalsIgnoreCase(sourceURI))
			{
				sourceDevice = rd.getDescription();
				break;
			}
		}
		//No matching device: show the formatted number
		if(sourceDevice == null)
		{
			sourceDevice = PhoneFormatterUtil.getFormatedPhone(sourceURI);
		}

		TextView srcView =
				(TextView) dialoglayout.findViewById(R.id.click2call_connected_dialog_from);
		srcView.setText(sourceDevice);
		TextView destView =
				(TextView) dialoglayout.findViewById(R.id.click2call_connected_dialog_to);
		destView.setText(PhoneFormatterUtil.getFormatedPhone(targetURI));
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.setTitle("Call Started");
		builder.setView(dialoglayout);

		final AlertDialog alert = builder.create();

		alert.show();
		//Dismiss the dialog after ten seconds
		new AsyncTask<AlertDialog, Void, Void>()
		{
			AlertDialog mAlertDialog;

			@Override
			protected Void doInBackground(AlertDialog... params)
			{
				mAlertDialog = params[0];
				// The sleep runs on a background thread, so the UI stays responsive during the
				// 10000 ms wait.
				SystemClock.sleep(10000);
				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{
				// By the time the wait ends, the user may have closed the dialog or its window may
				// be gone. The isShowing check and the caught IllegalArgumentException cover those
				// cases.
				try
				{
					if(mAlertDialog.isShowing())
					{
						mAlertDialog.dismiss();
					}
				}
				catch(IllegalArgumentException e)
				{

				}
			}
		}.execute(alert);
	}
	else
	{
		//Could be no connectivity
		if(NetworkUtil.isWifiNetworkAvailable(activity)
					|| NetworkUtil.is3GNetworkAvailable(activity))
			{
			OVADialogUtil.create3_3_0Dialog(activity, null, null);
			}
		else
		{
			//No network
			OVADialogUtil.create3_3_0aDialog(activity, null, null);
		}
	}
}

	/**
	 * Try to execute OMA call
	 */
	private int makeOMACall(Activity activity, String targetOMADevice)
	{
		// The application context is used for the checks and the GSM dial; the activity supplies
		// the platform for the call log.
		Context app = activity.getApplicationContext();
		if(canMakeOMACall(app, targetOMADevice))
		{
			String locale = getUsersLocale(app);

			String OMAGWNumber =
					DialingRuleFactory.getOMAGateway(app, locale);

			Log.d("BTVoiceApps", "OVACallHandlerPreprocessor::makeOMACall gw=" + OMAGWNumber + " phone=" + targetOMADevice);
			if(OMAGWNumber != null)
			{
				String formattedPhoneString = preprocessPhoneNumber(app, targetOMADevice);
				//Keep digits only
				formattedPhoneString = formattedPhoneString.replaceAll("[^0-9]", "");

				Log.d("BTVoiceApps",
						"OVACallHandlerPreprocessor::Dialling " + OMAGWNumber + formattedPhoneString);
				CallHandler.makeGSMCall(app, OMAGWNumber + formattedPhoneString);

				//Finish up by inserting a call log
				VoiceApplication mApp = (VoiceApplication) activity.getApplication();
				mApp.getPlatform().insertLocalCallLog(new CallLog(
						cleanupPhone(targetOMADevice),
						mApp.getPlatform().getUser().getPresentationNumber(), CallLog.Type.OUTGOING, 0L,
						CallLog.Outcome.ANSWERED));
				return CALL_TYPE_COMPLETE;
			}
		}


		// CALL_SETUP_FAILED means no call was placed and nothing was logged.
		return CALL_SETUP_FAILED;
	}

	private void showVoipBlockedDialog(Activity activity)
	{
		// Shows a notice only; no call is placed, and the OK button just cancels the dialog.
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.voip_block_dialog_title)
				.setMessage(R.string.voip_block_dialog_message)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setNegativeButton(R.string.btn_ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				try
				{
					dialog.cancel();
				}
				catch(Exception e)
				{

				}
			}
		}).create();
		dialog.show();
	}


	private void showVoipUnencryptedWarningDialog(final Activity activity,
			final String targetDevice)
	{
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.voip_encryption_dialog_title)
				.setMessage(R.string.voip_encryption_dialog_message)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				try
				{
					dialog.cancel();
				}
				catch(Exception e)
				{

				}
			}
		})
				.setPositiveButton(R.string.btn_continue,
								   new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog,
					int whichButton)
			{
				try
				{
					// Continue restarts the call with both overrides. On the next pass,
					// blockUnencryptedCall stays false and calling directly is forced, though the
					// VoIP block policy is still checked.
					Bundle data = new Bundle();
					//Override
					data.putBoolean(EXTRA_ALLOW_UNENCRYPTED_CALLS, true);
					data.putBoolean(EXTRA_CALL_DIRECT, true);
					CallHandler.makeOutboundCall(activity,
							targetDevice,
							data);
					dialog.cancel();
				}
				catch(Exception e)
				{

				}
			}
		}).create();
		dialog.show();
	}

	private void offerGSMDialog(final Activity activity, final String targetDevice)
	{
		// Dials the target unchanged as a GSM call. Unlike the CALL_TYPE_GSM case, this path
		// writes no call log and leaves the conference preference as it is.
		DialogUtil.create3_1_3_3Dialog(activity, new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				CallHandler.makeGSMCall(activity, targetDevice);
			}
		}, null);
	}

	private void offerAskAgainDialog(final Activity activity,
 final String targetDevice)
{
	OVADialogUtil.create3_1_3_2aDialog(activity,
										   new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			//Tries the call again, asking once how to call
			try
			{
				Bundle data = new Bundle();
				// EXTRA_ONETIME_ASK_ME makes the next preCallSelection return CALL_TYPE_ASK,
				// whatever "pref_call_using" holds.
				data.putBoolean(EXTRA_ONETIME_ASK_ME, true);
				CallHandler.makeOutboundCall(activity, targetDevice, data);
			}
			catch(Exception e)
			{

			}
		}
	}, null);
}


	@Override
	public String preprocessPhoneNumber(Context ctx, String phone)
	{
		// Passes no match buffer; canMakeOMACall passes one to log which rule matched.
		String phoneString = DialingRuleFactory.applyDialplan(ctx, phone, null);
		return phoneString;
	}

	/**
	 * An OMA call is possible when the OVA3 feature is enabled, the user is in
	 * the home country, a gateway exists for the user's locale and the
	 * converted number does not start with the local IDD prefix.
	 */
	public static boolean canMakeOMACall(Context ctx, String phone)
	{
		boolean alternateRoute = false;

		String userLocale = getUsersLocale(ctx);

		String OMAGWNumber = DialingRuleFactory.getOMAGateway(ctx, userLocale);

		// Works out the locale and gateway before the feature check, then requires all three
		// conditions together.
		if(OVAFeatureManager.getFeatureManager(ctx).isFeatureEnabled("ova3_feature") && inHomeCountry(ctx) &&  OMAGWNumber != null)
		{
			StringBuffer matchBuffer = new StringBuffer();
			String convertedNumber = DialingRuleFactory.applyDialplan(ctx, phone, matchBuffer);

			// The dialplan result is compared against "tel:" plus the IDD for the user's locale. A
			// number converted into international tel: form therefore rules out an OMA call.
			String iddPrefix = "tel:" + DialingRuleFactory.getIDD(ctx, userLocale);
			Log.d("BTVoiceApps", "OVACallHandlerPreprocessor::canMakeOMACall idd=" + iddPrefix + "match=" + matchBuffer +  ":" + convertedNumber);

			if(iddPrefix != null &&
					convertedNumber != null &&
					!convertedNumber.startsWith(iddPrefix))
			{
				alternateRoute = true;
			}
		}
		return alternateRoute;
	}

	private static boolean inHomeCountry(Context ctx)
	{
		String userLocale =
				getUsersLocale(ctx);
		// LocateServiceUtil makes the decision; this method only looks up the user's locale and
		// logs the result.
		boolean homeCountry = LocateServiceUtil.isCurrentLocale(userLocale);
		Log.d("BTVoiceApps", "OVACallHandlerPreprocessor::homeLocale " + homeCountry);
		return homeCountry;
	}

	private static String getUsersLocale(Context ctx)
	{
		// The cast assumes the application context is an OVAApplication.
		OVAApplication app = (OVAApplication) ctx.getApplicationContext();
		return app.getPlatform().getUser().getLocale();
	}



	private void showConferenceJoinAsDialog(final Activity mActivity, final
			String outboundPhoneNumber, final Bundle data)
	{
		final ArrayList<String> callAsList;
		callAsList = new ArrayList<String>();
		// Row 0 is chairman and row 1 is participant; the selection listener below relies on this
		// order.
		callAsList.add(mActivity.getString(R.string.bridge_chairman));
		callAsList.add(mActivity.getString(R.string.bridge_participant));

		AlertDialog.Builder deviceBuilder = new AlertDialog.Builder(mActivity);
		ListAdapter deviceAdapter = new ArrayAdapter<String>(mActivity,
				android.R.layout.select_dialog_singlechoice,
				android.R.id.text1,
				callAsList)
		{
			@Override
			public View getView(int pos, View ConvertView, ViewGroup parent)
			{
				View v = super.getView(pos, ConvertView, parent);
				TextView tv = (TextView) v.findViewById(android.R.id.text1);
				tv.setText(callAsList.get(pos));
				return v;
			}
		};

		// The positive slot carries the Cancel label and clears the conference preference, so the
		// next call starts bridge detection again.
		deviceBuilder.setPositiveButton(mActivity.getString(R.string.btn_cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int pos)
			{
				OVAPreferences.setStringPreference(mActivity, "pref_conference_call", "");
				dialog.dismiss();
			}
		});

		// The negative slot carries the OK label and commits the choice held in mCallAs, then
		// restarts the call with the same Bundle, which may be null.
		deviceBuilder.setNegativeButton(mActivity.getString(R.string.btn_ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int pos)
			{
				dialog.dismiss();

				VoiceApplication mApp = (VoiceApplication) mActivity.getApplicationContext();

				//Want to get the chaircode
				switch(mCallAs)
				{
				case CHAIRMAN:
					// Stores the chaircode of each bridge whose number matches the dialplanned,
					// cleaned target; the last match wins. With no match, the preference is not
					// changed here.
					for(Bridge b : mApp.getPlatform().getBridges().makeList())
					{
							if(b.getBridgeNumber().equals(cleanupPhone(preprocessPhoneNumber(mActivity, outboundPhoneNumber)))
									)
							{
								OVAPreferences.setStringPreference(mActivity, "pref_conference_call", b.getChaircode());
							}
					}
					break;
				case PARTICIPANT:
					OVAPreferences.setStringPreference(mActivity, "pref_conference_call", CONFERENCE_PARTICIPANT);
					break;
				default:
				}
				//Then make the call
				CallHandler.makeOutboundCall(mActivity, outboundPhoneNumber, data);
			}
		});

		// Not cancelable, so the back key cannot close it; only the two buttons end the dialog.
		deviceBuilder.setCancelable(false);

		deviceBuilder.setTitle(mActivity.getText(R.string.bridge_join_as));

		// Row 0 is preselected, matching the initial CHAIRMAN value of mCallAs.
		deviceBuilder.setSingleChoiceItems(deviceAdapter, 0, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if(which == 0)
				{
					mCallAs = BridgeJoiner.CHAIRMAN;
				}
				else
				{
					mCallAs = BridgeJoiner.PARTICIPANT;
				}
			}
		});
		final AlertDialog dialog = deviceBuilder.create();
		dialog.show();
	}

	@Override
	protected boolean shouldShowConnectionCheckOption()
	{
		// Overrides the base hook and always answers false.
		return false;
	}

	@Override
	protected void setupAndShowErrorPlacingCallDialog(String phoneNumber,
			Activity activity)
	{

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Builds and shows a fixed error alert; its single OK button only dismisses it.
		builder.setTitle(activity.getString(R.string.network_error_call_failed_error))
				.setMessage(activity.getString(R.string.network_error_problem_placing_call))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// close dialog
				dialog.dismiss();
			}
		}).show();

	}
}
