/*
 * Static helpers that turn shared options-menu selections into actions: launching intents
 * registered at runtime, opening in-package settings, about and help screens, emailing feedback,
 * signing out and exiting. The only shared state is the static map of menu ids to intents, which
 * onOptionsItemSelected checks before the built-in ids. Feedback runs from a yes/no dialog into an
 * AsyncTask. Its background step collects dumpsys and logcat output into a file, and its UI-thread
 * step builds the email. Sign-out does the same split, running the app's unregister and sign-off
 * off the UI thread before finishing the activity and relaunching the start action.
 */
package com.bt.voiceapps.core.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;

import com.bt.voiceapps.core.R;
import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.common.VoicePlatform;
import com.bt.voiceapps.core.common.model.User;
import com.bt.voiceapps.core.handlers.EmailHandler;
import com.bt.voiceapps.core.linphone.RegistrationStateController;
import com.bt.voiceapps.core.utils.DialogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommonMenuItems
{
	/**
	 * Result code set on the calling activity by both sign-out and exit, so whatever started that
	 * activity for a result can tell it was closed by one of these actions.
	 */
	public static final int ACTIVITY_RESULT_FINISH = 12349;
	public static final int ACTIVITY_RESULT_SHUTDOWN = 99999;
	/**
	 * Request codes passed to startActivityForResult for the about and preferences screens, for
	 * callers to match in onActivityResult.
	 */
	public static final int REQUEST_CODE_ABOUT = 12829;
	public static final int REQUEST_CODE_PREFERENCES = 12830;
	
	
	/**
	 * Filled by addMenuHandle and kept for the life of the process across all activities. It is
	 * checked first, so a registered id equal to a built-in menu id overrides the built-in action.
	 */
	private static Map<Integer, Intent> mActivities = new HashMap<Integer, Intent>();

	/**
	 * Returns true only for the ids handled here, so a caller can pass any other item on to its
	 * superclass.
	 */
	public static boolean onOptionsItemSelected(Activity activity, MenuItem item)
	{
		boolean handled = false;
		if(mActivities.containsKey(item.getItemId()))
		{
			activity.startActivity(mActivities.get(item.getItemId()));
			handled = true;
		}
		else if(item.getItemId() == R.id.menu_settings)
		{
			menuPreferencesSelected(activity);
			handled = true;
		}
		else if(item.getItemId() == R.id.menu_feedback)
		{
			// A null list means the feedback email gets no extra key/value lines.
			menuFeedbackSelected(activity, null);
			handled = true;
		}
		else if(item.getItemId() == R.id.menu_about)
		{
			menuAboutSelected(activity);
			handled = true;
		}
		else if(item.getItemId() == R.id.menu_signout)
		{
			// True asks for confirmation before signing out.
			menuSignoutSelected(activity, true);
			handled = true;
		}
		else if(item.getItemId() == R.id.menu_help)
		{
			menuHelpSelected(activity);
			handled = true;
		}
		else if(item.getItemId() == R.id.menu_exit)
		{
			menuExitSelected(activity);
			handled = true;
		}
		return handled;
	}

	public static void menuAboutSelected(Activity activity)
	{
		// setPackage limits resolution of this action to activities inside the app itself.
		Intent i = new Intent()
				.setAction("com.bt.voiceapps.core.ABOUT")
				.setPackage(activity.getPackageName());
	
		activity.startActivityForResult(i, CommonMenuItems.REQUEST_CODE_ABOUT);
	}

	public static void menuHelpSelected(Activity activity)
	{
		Intent i = new Intent()
				.setAction("com.bt.voiceapps.core.HELP")
				.setPackage(activity.getPackageName());
		activity.startActivity(i);
	}
	
	/**
	 * Registering an id again replaces its earlier intent.
	 */
	public static void addMenuHandle(int id, Intent i)
	{
		mActivities.put(id, i);
	}
	
	/**
	 * Both dialog buttons go on to sendFeedback and differ only in whether logs are attached.
	 */
	public static void menuFeedbackSelected(Activity activity, List<Pair<String, String>> extraData)
	{
		final String subject = activity.getString(R.string.feedback_subject);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Final copies let the anonymous listeners below capture these values.
		final Activity activity2 = activity;
		final List<Pair<String, String>> extraData2 = extraData;
		AlertDialog dialog = builder
				.setTitle(R.string.send_feedback_logs_title)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.send_feedback_logs_message)
				.setPositiveButton(
						R.string.btn_yes,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.cancel();
								CommonMenuItems.sendFeedback(activity2, subject, extraData2, true);
							}
						})
				.setNegativeButton(
						R.string.btn_no,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.cancel();
								CommonMenuItems.sendFeedback(activity2, subject, extraData2, false);
							}
						}).create();
		dialog.show();
	}

	public static void menuPreferencesSelected(Activity activity)
	{
		Intent i = new Intent()
				.setAction("com.bt.voiceapps.core.PREFERENCES")
				.setPackage(activity.getPackageName());
	
		activity.startActivityForResult(i, CommonMenuItems.REQUEST_CODE_PREFERENCES);
	}
	
	/**
	 * Nothing after show() blocks the UI thread: the unregister and sign-off calls run in
	 * doInBackground, and all navigation waits for onPostExecute.
	 */
	private static void signOut(final Activity activity)
	{
		final ProgressDialog progressDialog = new ProgressDialog(activity);
		progressDialog.setTitle(R.string.signout_title);
		progressDialog.setMessage(activity.getString(R.string.signout_message));
		progressDialog.setCancelable(true);
		progressDialog.setIndeterminate(true);
		progressDialog.setIcon(android.R.drawable.ic_dialog_info);
		progressDialog.show();
		new AsyncTask<Void, Void, Void>()
		{

			@Override
			protected Void doInBackground(Void... params)
			{
				VoiceApplication app = (VoiceApplication)activity.getApplication();
				app.unregisterReceivers();
				app.signOff();
				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{
				try
				{
					// dismiss can throw IllegalArgumentException once the dialog's window has gone
					// away; the exception is ignored so that finishing and relaunching still
					// happen.
					progressDialog.dismiss();
				}
				catch (IllegalArgumentException ex)
				{

				}
				activity.setResult(CommonMenuItems.ACTIVITY_RESULT_FINISH);
				activity.finish();
				Intent intent = new Intent().setPackage(activity.getPackageName());
				// With NEW_TASK and CLEAR_TOP, an existing instance of the start activity in the
				// task has everything above it cleared.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setAction("com.bt.voiceapps.core.START");
				activity.startActivity(intent);
			}
		}.execute();
	}

	public static void menuSignoutSelected(final Activity activity, boolean promptBefore)
	{
		if (promptBefore)
		{
			// signOut runs only through the first listener handed to the dialog helper.
			DialogUtil.create2_2Dialog(activity, new View.OnClickListener()
			{
				public void onClick(View view)
				{
					signOut(activity);
				}
			}, null);
		}
		else
		{
			signOut(activity);
		}
	}
	
	/**
	 * The activity finishes at once, and registration is stopped on a separate thread so the UI
	 * thread is not held; any exception there is only logged.
	 */
	public static void menuExitSelected(final Activity activity)
	{
		activity.setResult(CommonMenuItems.ACTIVITY_RESULT_FINISH);
		activity.finish();
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					RegistrationStateController.stop(activity);
				}
				catch (Exception e)
				{
					Log.w("BTVoiceApps", "Exception occurred while exiting app.", e);
				}
			}
		}.start();
	}
	
	/**
	 * includeLogs chooses the progress message, whether a log file is built and which email body
	 * template is used.
	 */
	public static void sendFeedback(final Activity activity, final String subject, final List<Pair<String, String>> extraData, final boolean includeLogs)
	{
		new AsyncTask<Boolean, Void, File>()
		{
			private ProgressDialog progressDialog;
			// These fields are built up in doInBackground; version is read later in onPostExecute,
			// which AsyncTask runs after the background step completes.
			String userInfo = "username=";
			String version = "app version=";
			String separator = System.getProperty("line.separator");
			@Override
			protected void onPreExecute()
			{
				progressDialog = new ProgressDialog(activity);
				progressDialog.setTitle(R.string.feedback_wait_title);
				if(includeLogs)
				{
					progressDialog.setMessage(activity.getString(R.string.feedback_wait_message));	
				}
				else
				{
					progressDialog.setMessage(activity.getString(R.string.signout_message));
				}
				
				progressDialog.setCancelable(true);
				progressDialog.setIndeterminate(true);
				progressDialog.setIcon(android.R.drawable.ic_dialog_info);
				progressDialog.show();
			}

			@Override
			protected File doInBackground(Boolean... params)
			{
				// Same value as the outer includeLogs, since the task is executed with it.
				boolean includeLogs = params[0];
				try
				{
					VoiceApplication app = (VoiceApplication) activity.getApplication();
					VoicePlatform platform = app.getPlatform();
					User user = platform.getUser();
					// Any failure while fetching the user, including a null platform or user,
					// falls through to "unknown".
					userInfo += user.getUsername();
				}
				catch (Exception ex)
				{
					userInfo += "unknown";
				}
				
				try
				{
					PackageManager manager = activity.getPackageManager();
					PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
					// For example, versionName "2.1" and versionCode 45 give "app version=2.1
					// (45)". On failure version keeps only its prefix.
					version += info.versionName +" (" + info.versionCode +")";
				}
				catch(Exception ex)
				{
					Log.e("BTVoiceApps", "Error getting version.");
				}
				File file = null;
				if(includeLogs)
				{
					Log.d("BTVoiceApps", "*** GATHERING LOGCAT OUTPUT ");
					FileOutputStream fos = null;
					BufferedReader reader = null;
					try
					{
						file = new File("/sdcard/bt.log");
						// Opens without append, so each run overwrites the previous log file.
						fos = new FileOutputStream(file);
							
						String[] items = new String[] {
										"activity", 
										"alarm", 
										"batteryinfo", 
										"connectivity",
										"cpuinfo",
										"meminfo",
										"notification",
										"power",
										"usagestats" 
						};
							
						// Each service gets a header line followed by its full dumpsys output,
						// read line by line until the process output ends.
						for (String dumpsysItem : items)
						{
							Log.d("BTVoiceApps", "*** DUMPSYS " + dumpsysItem);
							fos.write(new StringBuilder().append("===== DUMPSYS OUTPUT: ").append(dumpsysItem)
									.append(" =====").append(separator).toString()
									.getBytes());
								
							Process mLogcatProc = Runtime.getRuntime().exec(
									new String[]
									{ "dumpsys", dumpsysItem });
							reader = new BufferedReader(new InputStreamReader(mLogcatProc.getInputStream()));

							StringBuilder log = new StringBuilder();
							String line = "";
							while ((line = reader.readLine()) != null)
							{
								log.append(line);
								log.append(separator);
							}

							fos.write(log.toString().getBytes());
							reader.close();
						}
	
						fos.write((separator + separator + "===== LOGCAT OUTPUT =====" + separator).getBytes());

						// "-d" dumps the current buffer and exits, so the read loop ends. "-v
						// time" adds timestamps. The filter specs keep every priority for the app
						// name with spaces removed and the other listed tags, while "*:S" silences
						// all remaining tags.
						Process mLogcatProc = Runtime.getRuntime().exec(
								new String[]
								{ "logcat", "-d", "-v", "time", activity.getString(R.string.app_name).replace(" ", "") + ":*", "BTVoiceApps:*", "Linphone:*", "ActivityManager:*", "com.zalbera.sdk:*", "*:S" });
						reader = new BufferedReader(new InputStreamReader(mLogcatProc.getInputStream()));

						StringBuilder log = new StringBuilder();
						String line = "";
						while ((line = reader.readLine()) != null)
						{
							log.append(line);
							log.append(separator);
						}
	
						fos.write(log.toString().getBytes());
						fos.close();
					}
					catch (IOException e)
					{
						// An IOException stops gathering, but file is already set, so a partly
						// written file is still attached.
						Log.e("BTVoiceApps", "Could not gather logs of dumpsys items.", e);
					}
					finally
					{
						if (reader != null)
						{
							try
							{
								reader.close();
							}
							catch (Exception ex)
							{
	
							}
						}
						if (fos != null)
						{
							try
							{
								fos.close();
							}
							catch (Exception ex)
							{
	
							}
						}
					}
				}
				return file;
			}
				
			@Override
			protected void onPostExecute(File file)
			{
				try
				{
					// If dismiss throws, the method returns and no email is composed.
					progressDialog.dismiss();
				}
				catch (IllegalArgumentException ex)
				{
					return;
				}
				int emailBodyId;
				if(includeLogs)
				{
					emailBodyId=R.string.feedback_with_logs_body_template;
				}
				else
				{
					emailBodyId=R.string.feedback_body_template;
				}
				// Each pair adds a line such as "\nkey:value" after the device details.
				StringBuffer extras = new StringBuffer();
				if(extraData != null)
				{
					for(Pair<String, String> p: extraData)
					{
						extras.append('\n');
						extras.append(p.first);
						extras.append(':');
						extras.append(p.second);
					}
				}
				// A non-empty support address preference becomes the only recipient, and the
				// default logs address is copied in. Otherwise the default address is the
				// recipient and there is no CC.
				String optionalSupportEmail = Preferences.getStringPreference(activity, "pref_support_email_address", null);
				String []toList = null;
				String []ccList = null;
				if(optionalSupportEmail != null && !optionalSupportEmail.equals(""))
				{
					toList = new String[]{optionalSupportEmail};
					ccList = new String[]{activity.getString(R.string.logs_email_address)};
				}
				else
				{
					toList = new String[]{activity.getString(R.string.logs_email_address)};
				}
				// The body is the chosen template filled with a line separator plus the version,
				// then OS version, device, model and extras. A file is attached only when one was
				// created.
				EmailHandler.invoke(
						activity,
						toList,
						ccList,
						subject,
						String.format(activity.getString(emailBodyId, separator+version)) + "\nOS Version:" + Build.VERSION.RELEASE + "\nDevice:"
								+ Build.DEVICE + "\nModel:" + Build.MODEL+extras,
						file == null ? null : Uri.fromFile(file), "text/plain");
			}
		}.execute(includeLogs);

	}
}
