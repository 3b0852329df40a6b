/*
 * Shows a call-type picker dialog over a title-less list activity. The caller supplies the number
 * to dial as an intent extra. Picking an option starts the call, saves the option's value in the
 * default shared preferences, and closes the activity. Cancelling the dialog only closes it.
 */
package com.bt.voiceapps.core.view;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;

import com.bt.voiceapps.core.R;

public class CallTypeChooserActivity extends ListActivity implements DialogInterface.OnCancelListener {

	public static final String NUMBER_TO_CALL = "number_to_call";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("BTVoiceApps", "Call type chooser running.");
        // Window features must be requested before any content view is set, so this comes before
        // the dialog is built.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // The launching intent must carry extras with this key. The value goes to Uri.parse
        // unchanged, so it must already be a full call URI.
        final String numberToCall = getIntent().getExtras().getString(NUMBER_TO_CALL);
        
        final String[] callTypes = getResources().getStringArray(R.array.call_type_options);
        // These arrays are read in parallel by the tapped index, so they must have the same length
        // and order.
        final String[] callValues = getResources().getStringArray(R.array.call_type_values);
        AlertDialog callTypeDialog = new AlertDialog.Builder(this).setTitle(R.string.call_type_title).setItems(callTypes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	Log.d("BTVoiceApps", "You selected: "+which);

                        // The intent carries only the number. The chosen type reaches nothing but
                        // the preference saved below.
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
               		 	callIntent.setData(Uri.parse(numberToCall));
               		 	startActivity(callIntent);
                         
					 	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CallTypeChooserActivity.this);
				     	SharedPreferences.Editor editor = prefs.edit();
	                    editor.putString("force_call_type", callValues[which]);
	                    // commit writes synchronously, so the value is stored before the activity
	                    // finishes.
	                    editor.commit();

                        finishActivity();
                    }

                }).create();
        callTypeDialog.getListView().setBackgroundColor(Color.WHITE);
        // A cancelable dialog lets back or an outside tap reach onCancel, which finishes the
        // activity.
        callTypeDialog.setCancelable(true);
        callTypeDialog.setOnCancelListener(this);
        callTypeDialog.show();
    }

    private void finishActivity() {
    	finish();
    }

    public void onCancel(DialogInterface dialog) {
    	finish();
    }
}
