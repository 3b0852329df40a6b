/*
 * Drives the voicemail PIN change flows as a chain of Android dialogs that write a voice platform
 * setting. For an existing user, handleVoicemailPinSetting fetches the current PIN in the
 * background into currentPlatformPin, and only then can showUpdateVoicemailPinDialog run, because
 * it compares that field with the platform default to decide which fields to show. updatePinRemote
 * validates the entries and updatePinInBackground writes the new PIN. A forgotten-PIN link leads
 * through a local password check back into the same form in reset mode, which drops the
 * current-PIN requirement. During setup, promptForSetupCreatePin and setPinRemote take a shorter
 * path into the same background write, and a successful write ends in the listener's onComplete.
 */
package com.bt.voiceapps.ova.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bt.voiceapps.core.common.VoicePlatform;
import com.bt.voiceapps.core.common.VoicePlatformSetting;
import com.bt.voiceapps.core.common.model.InsertResult;
import com.bt.voiceapps.ova.R;
import com.bt.voiceapps.ova.service.OVAApplication;
import com.bt.voiceapps.ova.util.OVADialogUtil;
import com.bt.voiceapps.ova.util.VisibleProgressAsyncTask;

/**
 * Holds the state shared by every dialog in the flow, so one instance must be used for the whole
 * sequence from fetch to write.
 */
public class VoicemailPINDialog {
  private Activity mActivity = null;
  private OVAApplication mApp = null;
  private VoicePlatform mPlatform = null;
  private OnCompleteListener mListener = null;
  /**
   * The most recently shown update form, kept so the forgotten-PIN link can dismiss it before
   * opening its own dialog.
   */
  private AlertDialog mUpdateDialog = null;
  /**
   * PIN read from the platform by handleVoicemailPinSetting; the update form and updatePinRemote
   * both compare against it, and nothing else in this class assigns it.
   */
  private String currentPlatformPin = null;
  /**
   * Reset mode of the last accepted update, remembered so that cancelling the write-error dialog
   * reopens the form in the same mode.
   */
  private boolean mResetPinMode = false;
  
  
	/**
	 * Called only after the platform accepts a new PIN, or when the user skips the setup prompt.
	 */
	public static interface OnCompleteListener {
		public abstract void onComplete();
		
		// TODO, we could probably do with an error callback in here too
	}
	
	/**
	 * The application context is cast to OVAApplication, so the activity must belong to that
	 * application; the platform is captured once here.
	 */
	public VoicemailPINDialog (final Activity context, final OnCompleteListener listener) {
	  mActivity = context;
	  mApp = (OVAApplication) mActivity.getApplicationContext();
	  mPlatform = mApp.getPlatform();
	  mListener = listener;
	}
	
	/**
	 * Fetches the current voicemail PIN from the platform, then shows the
	 * "Update Voicemail" dialog, or an error dialog if the PIN could not be
	 * retrieved.
	 */
	public void handleVoicemailPinSetting () {
	  // Runs the fetch off the UI thread behind a progress dialog; onPostExecute then runs on the
	  // UI thread where dialogs can be shown.
	  new VisibleProgressAsyncTask<Void,Void,Void>() {

      @Override
      protected Void doInBackground(Void... params) {
        // Any exception is swallowed and leaves currentPlatformPin as it was, so a failed first
        // fetch reaches the error dialog below.
        try {
          currentPlatformPin = mPlatform.getStringSetting(VoicePlatformSetting.VOICEMAIL_PIN);
		    } catch (Exception e1) { }
        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // A non-null PIN opens the form with empty new and confirm fields, no invalid header and
        // reset mode off.
        if (currentPlatformPin != null) {
          showUpdateVoicemailPinDialog(currentPlatformPin, "", "", false, false);
        } else {
          showErrorRetrievingSettingsDialog();
        }
      }
	  }.setProgressDialog(mActivity, mActivity.getString(R.string.get_remote_settings_title), mActivity.getString(R.string.get_remote_settings_message)).execute();
	}
	
	/**
	 * Reached only when no PIN could be read; it just closes on OK and starts no retry.
	 */
	private void showErrorRetrievingSettingsDialog() {
	  new AlertDialog.Builder(mActivity)
      .setMessage(R.string.problem_updating_voicemail_pin)
      .setCancelable(true)
      .setIcon(android.R.drawable.ic_dialog_alert)
      .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(final DialogInterface dialog, final int whichButton) {
                  dialog.dismiss();
              }
          })
      .show();
	}
  
  public void showInSetupVoicemailPinDialog(DialogInterface.OnClickListener continueListener, DialogInterface.OnClickListener skipListener) {
	    // The first handler starts the normal fetch-then-form path; the second skips the PIN
	    // change by calling onComplete directly.
	    OVADialogUtil.create2_9Dialog(mActivity, new View.OnClickListener() { //On update now
        @Override
        public void onClick(View v) {
          handleVoicemailPinSetting();
        }
      }, new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          mListener.onComplete();
        }
      });
	  }
	
	/**
	 * This will show the remote Update Voicemail Dialog.
	 * Its text depends upon the voice platform and on whether the
	 * PIN is still the platform default.
	 */
	public void showUpdateVoicemailPinDialog (String initialCurrentPin, String initialNewPin, String initialConfirmPin, boolean addInvalidPinHeader, boolean resetPinMode) {
	  // display dialog
	  boolean stillDefaultPin = currentPlatformPin.equals(mApp.getPlatform().getDefaultVoicemailPIN());
	  // The current-PIN field is shown only outside reset mode and only when the fetched PIN
	  // differs from the platform default; a user still on the default sees the platform's
	  // explanatory text instead.
	  boolean showCurrentPin = (resetPinMode || stillDefaultPin) ? false : true;
	  
	  LinearLayout layout = new LinearLayout(mActivity);
	  layout.setOrientation(LinearLayout.VERTICAL);
	  
	  // Null initial values become empty strings so setText and later length checks never see
	  // null.
	  final String PIN1 = (initialNewPin==null) ? "" : initialNewPin;
	  final String PIN2 = (initialConfirmPin==null) ? "" : initialConfirmPin;
	  
	  TextView newPinLabel = new TextView(mActivity);
	  newPinLabel.setText(mActivity.getString(R.string.new_voicemail_pin));
	  newPinLabel.setTextColor(Color.WHITE);
    newPinLabel.setPadding(8, 0, 8, 0);
	  
	  final EditText newPin = new EditText(mActivity);
	  newPin.setInputType(InputType.TYPE_CLASS_NUMBER);
	  // The length filter caps typing at 8 characters, matching the upper bound in
	  // checkInvalidPinLength.
	  newPin.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(8) });
	  newPin.setText(PIN1);
	  
	  TextView confirmPinLabel = new TextView(mActivity);
    confirmPinLabel.setText(mActivity.getString(R.string.pin_confirm_message));
    confirmPinLabel.setTextColor(Color.WHITE);
    confirmPinLabel.setPadding(8, 0, 8, 0);
    
	  final EditText confirmNewPin = new EditText(mActivity);
	  confirmNewPin.setInputType(InputType.TYPE_CLASS_NUMBER);
	  confirmNewPin.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(8) });
	  confirmNewPin.setText(PIN2);
    
    // Created even when hidden so the final reference exists for the click listener below; when it
    // is not in the layout its text stays empty.
    final EditText currentPin = new EditText(mActivity);
	  if (showCurrentPin) {
  	  TextView currentPinLabel = new TextView(mActivity);
      currentPinLabel.setText(mActivity.getString(R.string.pin_current_message));
      currentPinLabel.setTextColor(Color.WHITE);
      currentPinLabel.setPadding(8, 0, 8, 0);
      
  	  currentPin.setInputType(InputType.TYPE_CLASS_NUMBER);
  	  currentPin.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(8) });
  	  
  	  layout.addView(currentPinLabel);
  	  layout.addView(currentPin);
	  } else if (stillDefaultPin) {
	    TextView stillDefaultPinLabel = new TextView(mActivity);
	    stillDefaultPinLabel.setText(mApp.getPlatform().getDefaultVoicemailUpdateText());
	    stillDefaultPinLabel.setTextColor(Color.WHITE);
      stillDefaultPinLabel.setPadding(8, 0, 8, 0);
      layout.addView(stillDefaultPinLabel);
      addDividerToLinearLayout(layout);
	  }

	  layout.addView(newPinLabel);
	  layout.addView(newPin);
	  layout.addView(confirmPinLabel);
	  layout.addView(confirmNewPin);
	  
	  // getLayoutParams is read after addView, because LinearLayout assigns its own margin-capable
	  // params when the view is added; before that the cast would find no params.
	  ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) newPin.getLayoutParams();
	  mlp.setMargins(8, 0, 8, 0);
	  newPin.setLayoutParams(mlp);
	  
	  ViewGroup.MarginLayoutParams mlp2 = (ViewGroup.MarginLayoutParams) confirmNewPin.getLayoutParams();
	  mlp2.setMargins(8, 0, 8, 0);
	  confirmNewPin.setLayoutParams(mlp2);
	  
	  if (showCurrentPin) {
      ViewGroup.MarginLayoutParams mlp3 = (ViewGroup.MarginLayoutParams) currentPin.getLayoutParams();
      mlp3.setMargins(8, 0, 8, 0);
      currentPin.setLayoutParams(mlp3);
      
      // The forgotten-PIN link is offered only when the user is asked for a current PIN.
      addForgottenPinResetHereToLinearLayout(layout); 
	  }
	  String title = mActivity.getString(R.string.update_voicemail_pin);
	  // The invalid-PIN title wins over the other two, so every reopen after a validation failure
	  // shows it.
	  if (addInvalidPinHeader) {
	    title = mActivity.getString(R.string.pin_invalid_pin_title);
	  } else {
	   if (showCurrentPin) title = mActivity.getString(R.string.pin_update_title); 
	  }
	  
	  // The btn_update_pin label is used only for a user still on the default PIN; the current-PIN
	  // form and reset mode both get btn_update.
	  String updatePinButtonText = "";
	  if (showCurrentPin) {
	    updatePinButtonText = mApp.getString(R.string.btn_update);
	  } else {
	    if (stillDefaultPin) {
	      updatePinButtonText = mApp.getString(R.string.btn_update_pin);
	    } else {
	      updatePinButtonText = mApp.getString(R.string.btn_update);
	    }
	  }
	  
	  // Copied into finals so the anonymous click listener can capture them.
	  final boolean requireCurrentPin = showCurrentPin;
	  final boolean myResetPinMode = resetPinMode;
	  AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
	  .setTitle(title)
	  .setView(layout)
	  .setPositiveButton(updatePinButtonText, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int whichButton) {
        String newPinVal = newPin.getText().toString();
        // Starts as the platform default, which is what updatePinRemote expects when no current
        // PIN was typed.
        String currentPinVal = mApp.getPlatform().getDefaultVoicemailPIN();
        
        // In reset mode the field is read but updatePinRemote skips the current-PIN check, so its
        // value is not compared.
        if (requireCurrentPin || myResetPinMode) {
          currentPinVal = currentPin.getText().toString();
        }
        String confirmPinVal = confirmNewPin.getText().toString();
        // The form is dismissed before validation; any failure then opens a fresh form with the
        // entered values.
        dialog.dismiss();

        updatePinRemote(currentPinVal, newPinVal, confirmPinVal, myResetPinMode);
      }
    })
    .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int whichButton) {
          /* User clicked no so do nothing */
          
      }
    });
    
	  // The alert icon marks a form reopened after a failed validation.
	  if (addInvalidPinHeader) {
	    builder.setIcon(android.R.drawable.ic_dialog_alert);
	  }
	  
	  mUpdateDialog = builder.create();
	  mUpdateDialog.show();
	  
	  // Looks up the framework's title divider by name, since it has no public id, and recolours
	  // it to match the white text.
	  int dividerId = mUpdateDialog.getContext().getResources()
        .getIdentifier("titleDivider", "id", "android");
    View divider = mUpdateDialog.getWindow().getDecorView().findViewById(dividerId);
    // Not every dialog theme has a title divider
    if (divider != null) {
      divider.setBackgroundColor(Color.WHITE);
    }
  }
	
	/**
	 * Adds a full-width line one pixel tall, with 5 pixels above and 10 below, to separate the
	 * default-PIN text from the entry fields.
	 */
	private void addDividerToLinearLayout(LinearLayout l) {
	  View dividerLine = new View(mActivity);
    dividerLine.setBackgroundColor(Color.WHITE);
    
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1);
    lp.setMargins(0, 5, 0, 10);
    dividerLine.setLayoutParams(lp);
    
    l.addView(dividerLine);
	}
	
	private void addForgottenPinResetHereToLinearLayout(LinearLayout l) {
	  String forgottenYourPin = mActivity.getString(R.string.forgotten_your_pin);
    String resetHere = mActivity.getString(R.string.reset_here);
	  // The template is formatted and then parsed as HTML, so the index of the reset text is
	  // searched in the rendered characters, where the span offsets apply, and not in the markup.
	  Spanned pinResetText = Html.fromHtml(String.format(mActivity.getString(R.string.pin_reset),forgottenYourPin, resetHere));
    int resetHereIndex = pinResetText.toString().indexOf(resetHere, 0);
    
    SpannableString ss = new SpannableString(pinResetText);
    
    ClickableSpan clickableSpan = new ClickableSpan() {
        @Override
        public void onClick(View textView) {
            // Dismiss errors are ignored so the forgotten-PIN dialog still opens.
            try {
              mUpdateDialog.dismiss();
            } catch (Exception e) { }
            showForgottenCurrentPinDialog();
        }
    };
    
    // The span starts at the reset text and runs to one character before the end of the rendered
    // string.
    ss.setSpan(clickableSpan, resetHereIndex, ss.length()-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    TextView reset = new TextView(mActivity);
    reset.setText(ss);
    // LinkMovementMethod is what routes taps on the text to the ClickableSpan; without it the link
    // would not respond.
    reset.setMovementMethod(LinkMovementMethod.getInstance());
    // A transparent highlight stops a coloured block from flashing over the link when it is
    // tapped.
    reset.setHighlightColor(Color.TRANSPARENT);
    reset.setTextColor(Color.WHITE);
    reset.setPadding(0,20,0,40);
    reset.setGravity(Gravity.CENTER_HORIZONTAL);
    
    l.addView(reset);
	}
	
	/**
	 * Asks for the account password, showing the platform username in the message, before a PIN
	 * reset is allowed.
	 */
	private void showForgottenCurrentPinDialog() {
	  LinearLayout layout = new LinearLayout(mActivity);
	  layout.setOrientation(LinearLayout.VERTICAL);
	  TextView body = new TextView(mActivity);
	  body.setText(String.format(mActivity.getString(R.string.forgotten_your_pin_message), mApp.getPlatform().getUser().getUsername()));
	  body.setTextColor(Color.WHITE);
	  body.setPadding(16, 0, 16, 0);
	  
	  final EditText password = new EditText(mActivity);
	  password.setTransformationMethod(PasswordTransformationMethod.getInstance());
    password.setHint(mActivity.getString(R.string.password_hint));
    layout.addView(body);
    layout.addView(password);
	  
	  ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) password.getLayoutParams();
    mlp.setMargins(8, 0, 8, 0);
    password.setLayoutParams(mlp);
	  
	  AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
    builder.setTitle(R.string.forgotten_your_pin)
     .setView(layout)
    .setCancelable(false)
    .setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int whichButton) {
        dialog.dismiss();
        
        String pwd = password.getText().toString();
        
        // The typed password is compared with the one stored in the application, locally, with no
        // platform call.
        if (mApp.getPassword().equals(pwd)) {
          showCorrectPasswordForResetPinDialog();
        } else {
          showIncorrectPasswordForResetPinDialog();
        }
        
      }  
      })
      .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int whichButton) {
          dialog.dismiss();
          // Cancelling returns to the normal form with empty fields, not in reset mode.
          showUpdateVoicemailPinDialog("", "", "", false, false);
        }
      });
        
    AlertDialog alert = builder.create();
    alert.show();
	}
	
	private void showCorrectPasswordForResetPinDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
    builder.setTitle(R.string.voicemail_pin_update)
    .setMessage(R.string.correct_pwd_for_pin_reset)
      .setCancelable(false)
    .setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int whichButton) {
        dialog.dismiss();
        // Reset mode hides the current-PIN field and makes updatePinRemote skip both the
        // current-PIN and same-as-old checks.
        showUpdateVoicemailPinDialog("", "", "", false, true);
      }  
      });
        
    AlertDialog alert = builder.create();
    alert.show();
	}
	
	private void showIncorrectPasswordForResetPinDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
    builder.setTitle(R.string.incorrect_password)
    .setMessage(R.string.incorrect_pwd_for_pin_reset)
      .setCancelable(false)
      .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int whichButton) {
        dialog.dismiss();
        // Retry returns to the password prompt, so the user can loop until they enter the right
        // password or cancel.
        showForgottenCurrentPinDialog();
      }  
      })
      .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int whichButton) {
          dialog.dismiss();
          showUpdateVoicemailPinDialog("", "", "", false, false);
        }
      });
        
    AlertDialog alert = builder.create();
    alert.show();
  }
	
	/**
	 * IN-SETUP
   * Prompts for a new voicemail pin and its confirmation
   */
	public void promptForSetupCreatePin(String initialNewPin, String initialConfirmPin) {
	  // Null initial values become empty strings so the button-enable check below can read their
	  // lengths.
	  final String PIN1 = (initialNewPin==null) ? "" : initialNewPin;
    final String PIN2 = (initialConfirmPin==null) ? "" : initialConfirmPin;
	  
    final LinearLayout layout = new LinearLayout(mActivity);
    layout.setOrientation(LinearLayout.VERTICAL);
    
    final EditText input = new EditText(mActivity);
    input.setInputType(InputType.TYPE_CLASS_NUMBER);
    input.setHint(R.string.enter_voicemailPin_hint);
    input.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(8) });
    input.setText(PIN1);
    layout.addView(input);
    
    final EditText confirmInput = new EditText(mActivity);
    confirmInput.setInputType(InputType.TYPE_CLASS_NUMBER);
    confirmInput.setHint(R.string.confirm_voicemailPin_hint);
    confirmInput.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(8) });
    confirmInput.setText(PIN2);
    layout.addView(confirmInput);
      
    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
    builder.setTitle(R.string.update_voicemailPin_title)
    .setMessage(R.string.update_voicemailPin_message)
    .setView(layout)
    .setCancelable(false)
    .setPositiveButton(R.string.btn_saveAndContinue, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int whichButton) {
        // Fields are read by child index, so the PIN field must stay the first child and the
        // confirm field the second.
        String pin = ((EditText)layout.getChildAt(0)).getText().toString();
        String confirmPin = ((EditText)layout.getChildAt(1)).getText().toString();
        dialog.dismiss();
        setPinRemote(pin, confirmPin);
      }
    })
        
    // the dialog is not cancelable, but the back button still dismisses it
    .setOnKeyListener(
        new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                // Back closes the prompt without calling the listener, so setup gets no onComplete
                // from this path.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });
    
    final AlertDialog alert = builder.create();
    alert.show();

    // getButton is called after show, because the dialog's buttons are not created before that.
    final Button nextButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
    if (nextButton != null) {
        // The button starts disabled unless both prefilled values are non-empty; for example PIN1
        // "1234" and PIN2 "" leave it disabled.
        nextButton.setEnabled(PIN1.length() > 0 && PIN2.length() > 0);
        
        // One watcher is attached to both fields and rechecks both on every edit, so the button is
        // enabled only while neither field is empty.
        TextWatcher textWatcher = new TextWatcher() {
          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {
          }
          
          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {
          }
          
          @Override
          public void afterTextChanged(Editable s) {
            if (((EditText)layout.getChildAt(0)).getText().toString().length() > 0 && ((EditText)layout.getChildAt(1)).getText().toString().length() > 0) {
                nextButton.setEnabled(true);
            } else {
                nextButton.setEnabled(false);
            }
          }
        };
        
        ((EditText)layout.getChildAt(0)).addTextChangedListener(textWatcher);
        ((EditText)layout.getChildAt(1)).addTextChangedListener(textWatcher);
    }
  }
	
	/**
	 * Requires the new pin to be between 4-8 characters long
	 * and to match the confirm pin.
	 * 
	 * If not then an error is shown and the setup prompt is
	 * shown again.
	 */
	private void setPinRemote(String newPin, String confirmPin) {
	  // Length is checked before matching, so "123" with confirm "124" reports a format error, not
	  // a mismatch; each failure reopens the prompt with the typed values.
	  if (newPin==null || checkInvalidPinLength(newPin)) {
      displayErrorToast(R.string.pin_format_error);
      promptForSetupCreatePin(newPin, confirmPin);
	  } else if (checkPinsDoNotMatch(newPin, confirmPin)) {
      displayErrorToast(R.string.pin_mismatch);
      promptForSetupCreatePin(newPin, confirmPin);
	  } else {
	    // Setup has no current PIN, so an empty string is passed and inSetup true routes a
	    // cancelled write error back to the setup prompt.
	    updatePinInBackground("", newPin, confirmPin, true);
	  }
	}
	
	/**
	 * Checks run in order: current PIN, new PIN length, confirm match, then new equal to old; the
	 * first failure shows a toast and reopens the form with the entered values and the invalid
	 * header. For example, with old "1111", current "1111", new and confirm "2222" all checks
	 * pass, while new "1111" fails the last check outside reset mode.
	 */
	private void updatePinRemote(String currentPin, String newPin, String confirmPin, boolean resetMode) {
	  final String oldPin = currentPlatformPin;
	  if (currentPin != mApp.getPlatform().getDefaultVoicemailPIN() && !resetMode && (currentPin==null || checkPinsDoNotMatch(currentPin, oldPin))) {
	    displayErrorToast(R.string.pin_current_incorrect_error);
	    showUpdateVoicemailPinDialog(currentPin, newPin, confirmPin, true, resetMode);
	  } else if (newPin==null || checkInvalidPinLength(newPin)) {
      displayErrorToast(R.string.pin_format_error);
      showUpdateVoicemailPinDialog(currentPin, newPin, confirmPin, true, resetMode);
	  } else if ((confirmPin==null || newPin==null) || checkPinsDoNotMatch(confirmPin,newPin)) {
      displayErrorToast(R.string.pin_mismatch);
      showUpdateVoicemailPinDialog(currentPin, newPin, confirmPin, true, resetMode);
	  } else if (!resetMode && newPin.equals(oldPin)) {
      displayErrorToast(R.string.same_current_and_new_pin);
      showUpdateVoicemailPinDialog(currentPin, newPin, confirmPin, true, resetMode);   
	  }else {
	    // Stored before the write so the error dialog's cancel path can reopen the form in the
	    // same mode.
	    mResetPinMode = resetMode;
	    updatePinInBackground(currentPin, newPin, confirmPin, false);
	  }
	}
	
	/**
	 * Writes the PIN behind a progress dialog; the values are captured so a retry can resend them
	 * unchanged.
	 */
	private void updatePinInBackground(final String currentPin, final String newPin, final String confirmPin, final boolean inSetup) {
	  new VisibleProgressAsyncTask<String, Void, InsertResult>() {
	    @Override
	    protected InsertResult doInBackground(String... values) {
	      // The platform call runs on the background thread and its InsertResult chooses the
	      // outcome in onPostExecute.
	      return mApp.getPlatform().setStringSetting(VoicePlatformSetting.VOICEMAIL_PIN, newPin);
	    }
	    
	    @Override
      protected void onPostExecute(InsertResult pinChangeResult) {
        super.onPostExecute(pinChangeResult);
        
        // Only SUCCESS and ERROR have actions; any other result closes the progress dialog and
        // shows nothing.
        switch (pinChangeResult) {
          case SUCCESS:
          {
            mApp.getPlatform().getUser();
            // Success ends the flow; the listener is the only completion signal.
            mListener.onComplete();
            break;
          }
          case ERROR:
          {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder
              .setMessage(R.string.problem_updating_voicemail_pin)
              .setCancelable(true)
              .setIcon(android.R.drawable.ic_dialog_alert)
              .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        dialog.dismiss();
                        // go again
                        updatePinInBackground(currentPin, newPin, confirmPin, inSetup);
                    }
              })
              .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    // Back or an outside tap cancels the error dialog and returns to whichever
                    // entry form started the write, prefilled, without the invalid header.
                    if (inSetup) {
                    promptForSetupCreatePin(newPin, confirmPin);
                    } else {
                      showUpdateVoicemailPinDialog(currentPin, newPin, confirmPin, false, mResetPinMode);
                    }
                  }
                });
            
            AlertDialog alert = builder.create();
            alert.setCanceledOnTouchOutside(true);
            alert.show();
            break;
          }
          default:
            break;
        }
      }
	  }.setProgressDialog(mActivity, mActivity.getString(R.string.pin_updating_title), mActivity.getString(R.string.pin_updating_message)).execute(newPin);
	}
	
	/**
	 * Requires a string resource so that the correct feedback gets delivered
	 */
	private void displayErrorToast(int stringID) {
	  // The application context keeps the toast independent of the dialogs being dismissed and
	  // reopened around it.
	  Toast toast = Toast.makeText(mActivity.getApplicationContext(), stringID, Toast.LENGTH_LONG);
    toast.show();
	}
	
	/**
	 * Surrounding whitespace is trimmed before counting, so "1234" and " 1234 " both pass, while
	 * "123" or "123456789" fail; null must be ruled out by the caller.
	 */
	private boolean checkInvalidPinLength(String pin) {
	  return (pin.trim().length() < 4 || pin.trim().length() > 8);
	}
	
	/**
	 * Uses equals on the first argument, so callers check that one for null first.
	 */
	private boolean checkPinsDoNotMatch(String pin, String confirmPin) {
	  return !pin.equals(confirmPin);
	}
}
