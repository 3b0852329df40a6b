package com.bt.voiceapps.core.utils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bt.voiceapps.core.R;
import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.common.model.User;
import com.bt.voiceapps.core.view.OnlineFaqActivity;

public class DialogUtil {

	/**
	 * Picks which of the four dialog layouts is inflated. All three show methods use every layout,
	 * so each layout must define every view id those methods look up.
	 */
	public static enum dialogType {
		ALERT, WARNING, ERROR, INFORMATION
	};

	/**
	 * Creates and shows a popup dialog to the user
	 * 
	 * @param context
	 *            Context this dialog is being shown in.
	 * @param title
	 *            Title of the dialog. Can be null.
	 * @param message
	 *            Message body of the dialog.
	 * @param negButton
	 *            Text shown on the negative button. Can be null. When null
	 *            button will be hidden.
	 * @param posButton
	 *            Text shown on the positive button. Can be null. When null
	 *            button will be hidden.
	 * @param type
	 *            Type of the dialog.
	 * @param negativeButtonListener
	 *            Listener for the negative button. Will execute after button is
	 *            pressed.
	 * @param positiveButtonListener
	 *            Listener for the positive button. Will execute after button is
	 *            pressed.
	 */
	@SuppressLint("NewApi")
	public static void showCustomDialog(Context context, String title, String message, String negButton,
			String posButton, dialogType type, View.OnClickListener negativeButtonListener,
			View.OnClickListener positiveButtonListener) {
		// type must not be null, because a switch on a null enum throws NullPointerException
		// before any layout is chosen.
		LayoutInflater factory = LayoutInflater.from(context);
		View dialogView = null;

		// Select layout based on type
		switch (type) {
		case WARNING:
			dialogView = factory.inflate(R.layout.custom_warning_dialog_layout, null);
			break;
		case ERROR:
			dialogView = factory.inflate(R.layout.custom_error_dialog_layout, null);
			break;
		case ALERT:
			dialogView = factory.inflate(R.layout.custom_alert_dialog_layout, null);
			break;
		case INFORMATION:
			dialogView = factory.inflate(R.layout.custom_information_dialog_layout, null);
			break;
		}

		// Build dialog
		AlertDialog dialog;
		// The Builder constructor that takes a theme exists only from API 11. The version check
		// guards it, which is why the NewApi lint warning is suppressed.
		if (Build.VERSION.SDK_INT >= 11)
			dialog = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Dialog).create();
		else
			dialog = new AlertDialog.Builder(context).create();

		// The inflated view becomes the dialog's whole content. Title and buttons come from the
		// layout, not from AlertDialog's own title and buttons.
		dialog.setView(dialogView);

		// Set title
		TextView dialogTitle = (TextView) dialogView.findViewById(R.id.dialog_title);
		// A null title shows an empty title view; the view is not hidden.
		dialogTitle.setText(title);

		// Set text
		TextView dialogText = (TextView) dialogView.findViewById(R.id.dialog_text);
		// The message is parsed as HTML, and its links are re-bound by makeLinkClickable.
		setTextViewHTML(context, dialogText, message);
		dialogText.setClickable(true);
		// Without LinkMovementMethod, taps on the ClickableSpans in the message would not reach
		// them.
		dialogText.setMovementMethod(LinkMovementMethod.getInstance());

		// Button
		Button dialogNegButton = (Button) dialogView.findViewById(R.id.neg_button);
		// A null label hides the button, so its listener can never run.
		if (negButton == null) {
			dialogNegButton.setVisibility(View.GONE);
		} else {
			dialogNegButton.setText(negButton);

			// Any click closes the dialog, even with a null listener. The dialog is dismissed
			// before the caller's listener runs, so the listener can safely open another dialog.
			final AlertDialog dialogToDismiss = dialog;
			dialogNegButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogToDismiss.dismiss();

					if (negativeButtonListener != null)
						negativeButtonListener.onClick(v);
				}
			});
		}

		// Same rules as the negative button: a null label hides it, and dismissal comes before the
		// listener.
		Button dialogPosButton = (Button) dialogView.findViewById(R.id.pos_button);
		if (posButton == null) {
			dialogPosButton.setVisibility(View.GONE);
		} else {
			dialogPosButton.setText(posButton);

			final AlertDialog dialogToDismiss = dialog;
			dialogPosButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogToDismiss.dismiss();

					if (positiveButtonListener != null)
						positiveButtonListener.onClick(v);
				}
			});
		}

		dialog.show();
	}

	/**
	 * Creates stacked button popup dialog.
	 * 
	 * @param context
	 *            Context this dialog is being shown in.
	 * @param title
	 *            Title of the dialog. Can be null.
	 * @param message
	 *            Message body of the dialog.
	 * @param negButton
	 *            Text shown on the negative button. Can be null. When null
	 *            button will be hidden.
	 * @param posButton
	 *            Text shown on the positive button. Can be null. When null
	 *            button will be hidden.
	 * @param type
	 *            Type of the dialog.
	 * @param negativeButtonListener
	 *            Listener for the negative button. Will execute after button is
	 *            pressed.
	 * @param positiveButtonListener
	 *            Listener for the positive button. Will execute after button is
	 *            pressed.
	 */
	@SuppressLint("NewApi")
	public static void showCustomStackedButtonDialog(Context context, String title, String message,
			String negButton, String posButton, dialogType type, View.OnClickListener negativeButtonListener,
			View.OnClickListener positiveButtonListener) {
		LayoutInflater factory = LayoutInflater.from(context);
		View dialogView = null;

		// Select layout based on type
		switch (type) {
		case WARNING:
			dialogView = factory.inflate(R.layout.custom_warning_dialog_layout, null);
			break;
		case ERROR:
			dialogView = factory.inflate(R.layout.custom_error_dialog_layout, null);
			break;
		case ALERT:
			dialogView = factory.inflate(R.layout.custom_alert_dialog_layout, null);
			break;
		case INFORMATION:
			dialogView = factory.inflate(R.layout.custom_information_dialog_layout, null);
			break;
		}

		// Build dialog
		AlertDialog dialog;
		if (Build.VERSION.SDK_INT >= 11)
			dialog = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Dialog).create();
		else
			dialog = new AlertDialog.Builder(context).create();

		dialog.setView(dialogView);

		// Set title
		TextView dialogTitle = (TextView) dialogView.findViewById(R.id.dialog_title);
		dialogTitle.setText(title);

		// Set text
		TextView dialogText = (TextView) dialogView.findViewById(R.id.dialog_text);
		setTextViewHTML(context, dialogText, message);
		dialogText.setClickable(true);
		dialogText.setMovementMethod(LinkMovementMethod.getInstance());

		// Buttons
		dialogView.findViewById(R.id.side_by_side_buttons).setVisibility(View.GONE);
		// Switches from the side-by-side row to the stacked row. Only the *_stack buttons are
		// wired here, so this layout must hold both rows.
		dialogView.findViewById(R.id.stack_buttons).setVisibility(View.VISIBLE);

		Button dialogNegButton = (Button) dialogView.findViewById(R.id.neg_button_stack);
		if (negButton == null) {
			dialogNegButton.setVisibility(View.GONE);
		} else {
			dialogNegButton.setText(negButton);

			final AlertDialog dialogToDismiss = dialog;
			dialogNegButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogToDismiss.dismiss();

					if (negativeButtonListener != null)
						negativeButtonListener.onClick(v);
				}
			});
		}

		Button dialogPosButton = (Button) dialogView.findViewById(R.id.pos_button_stack);
		if (posButton == null) {
			dialogPosButton.setVisibility(View.GONE);
		} else {
			dialogPosButton.setText(posButton);

			final AlertDialog dialogToDismiss = dialog;
			dialogPosButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogToDismiss.dismiss();

					if (positiveButtonListener != null)
						positiveButtonListener.onClick(v);
				}
			});
		}

		dialog.show();
	}

	/**
	 * Creates a popup dialog with options to the user
	 * 
	 * @param context
	 *            Context this dialog is being shown in.
	 * @param title
	 *            Title of the dialog. Can be null.
	 * @param message
	 *            Message body of the dialog.
	 * @param negButton
	 *            Text shown on the negative button. Can be null. When null
	 *            button will be hidden.
	 * @param posButton
	 *            Text shown on the positive button. Can be null. When null
	 *            button will be hidden.
	 * @param type
	 *            Type of the dialog.
	 * @param selectionItems
	 *            Options to be shown in a list.
	 * @param negativeButtonListener
	 *            Listener for the negative button. Will execute after button is
	 *            pressed.
	 * @param positiveButtonListener
	 *            Listener for the positive button. Will execute after button is
	 *            pressed.
	 */
	@SuppressLint("NewApi")
	public static void showCustomSelectorDialog(Context context, String title, String message, String negButton,
			String posButton, dialogType type, final CharSequence[] selectionItems,
			View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
		LayoutInflater factory = LayoutInflater.from(context);
		View dialogView = null;

		// Select layout based on type
		switch (type) {
		case WARNING:
			dialogView = factory.inflate(R.layout.custom_warning_dialog_layout, null);
			break;
		case ERROR:
			dialogView = factory.inflate(R.layout.custom_error_dialog_layout, null);
			break;
		case ALERT:
			dialogView = factory.inflate(R.layout.custom_alert_dialog_layout, null);
			break;
		case INFORMATION:
			dialogView = factory.inflate(R.layout.custom_information_dialog_layout, null);
			break;
		}

		// Build dialog
		AlertDialog dialog;
		if (Build.VERSION.SDK_INT >= 11)
			dialog = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Dialog).create();
		else
			dialog = new AlertDialog.Builder(context).create();

		dialog.setView(dialogView);

		// Set title
		TextView dialogTitle = (TextView) dialogView.findViewById(R.id.dialog_title);
		dialogTitle.setText(title);

		// Set text
		TextView dialogText = (TextView) dialogView.findViewById(R.id.dialog_text);
		setTextViewHTML(context, dialogText, message);
		dialogText.setClickable(true);
		dialogText.setMovementMethod(LinkMovementMethod.getInstance());

		// Create groups of radio buttons
		final RadioGroup buttonGroup = (RadioGroup) dialogView.findViewById(R.id.selector_list);
		buttonGroup.setVisibility(View.VISIBLE);
		// selectionItems must not be null. An empty array shows no options, and the buttons then
		// report -1.
		for (int i = 0; i < selectionItems.length; i++) {
			RadioButton radioButton = new RadioButton(context);
			radioButton.setText(selectionItems[i]);
			// Each option's view id is its array index, so the checked id maps straight back into
			// selectionItems. For example, checking the third item gives 2.
			radioButton.setId(i);
			RadioGroup.LayoutParams rprms = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,
					RadioGroup.LayoutParams.WRAP_CONTENT);
			buttonGroup.addView(radioButton, rprms);
		}

		Button dialogNegButton = (Button) dialogView.findViewById(R.id.neg_button);
		if (negButton == null) {
			dialogNegButton.setVisibility(View.GONE);
		} else {
			dialogNegButton.setText(negButton);

			final AlertDialog dialogToDismiss = dialog;
			dialogNegButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener reads the choice from v.getTag() as an Integer: the checked
					// index, or -1 when nothing is checked.
					v.setTag(buttonGroup.getCheckedRadioButtonId()); // Set ID
																		// of
																		// option
																		// clicked
					dialogToDismiss.dismiss();

					if (negativeButtonListener != null)
						negativeButtonListener.onClick(v);
				}
			});
		}

		Button dialogPosButton = (Button) dialogView.findViewById(R.id.pos_button);
		if (posButton == null) {
			dialogPosButton.setVisibility(View.GONE);
		} else {
			dialogPosButton.setText(posButton);

			final AlertDialog dialogToDismiss = dialog;
			dialogPosButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.setTag(buttonGroup.getCheckedRadioButtonId()); // Set ID
																		// of
																		// option
																		// clicked
					dialogToDismiss.dismiss();

					if (positiveButtonListener != null)
						positiveButtonListener.onClick(v);
				}
			});
		}

		dialog.show();
	}

	/**
	 * Replaces one URLSpan with a ClickableSpan over the same range and with the same flags. Only
	 * the three hrefs below do anything when tapped; any other link does nothing, because its
	 * URLSpan is removed.
	 */
	protected static void makeLinkClickable(final Context context, SpannableStringBuilder strBuilder,
			final URLSpan span) {
		// Range and flags must be read before removeSpan, since a removed span no longer reports
		// its position.
		int start = strBuilder.getSpanStart(span);
		int end = strBuilder.getSpanEnd(span);
		int flags = strBuilder.getSpanFlags(span);
		// The application context must be a VoiceApplication, or this cast throws
		// ClassCastException.
		final VoiceApplication app = (VoiceApplication) context.getApplicationContext();

		ClickableSpan clickable = new ClickableSpan() {
			// The href is compared as plain text, so these link names must match the message
			// markup exactly.
			public void onClick(View view) {
				// Check for magic links that will open offline FAQ
				if (span.getURL().toString().equals("troubleshoot_wifi")) {
					// Prepare and start FAQ
					Intent i = new Intent(context, OnlineFaqActivity.class);
					i.putExtra(OnlineFaqActivity.FAQ_TITLE_EXTRA, "Troubleshoot wi-fi");
					// The file is chosen at tap time from the current user. OVA3 users get the
					// mobile-data file and everyone else the wi-fi file (also before sign-in, when
					// there is no user), whichever of the three links was tapped.
					i.putExtra(
							OnlineFaqActivity.FAQ_FILENAME_EXTRA,
							app.getPlatform().getUser() != null && app.getPlatform().getUser().hasFeature(User.Feature.OVA3) ? context.getString(R.string.offline_troubleshooting_mobile_data) : context
									.getString(R.string.offline_troubleshooting_wifi));
					context.startActivity(i);
				}
				else if (span.getURL().toString().equals("troubleshoot_mobile_data")) {
					// Prepare and start FAQ
					Intent i = new Intent(context, OnlineFaqActivity.class);
					i.putExtra(OnlineFaqActivity.FAQ_TITLE_EXTRA, "Troubleshoot mobile data");
					i.putExtra(
							OnlineFaqActivity.FAQ_FILENAME_EXTRA,
							app.getPlatform().getUser() != null && app.getPlatform().getUser().hasFeature(User.Feature.OVA3) ? context.getString(R.string.offline_troubleshooting_mobile_data) : context
									.getString(R.string.offline_troubleshooting_wifi));
					context.startActivity(i);
				}
				else if (span.getURL().toString().equals("troubleshoot_connectivity")) {
					// Prepare and start FAQ
					Intent i = new Intent(context, OnlineFaqActivity.class);
					i.putExtra(OnlineFaqActivity.FAQ_TITLE_EXTRA, "Troubleshoot connectivity");
					i.putExtra(
							OnlineFaqActivity.FAQ_FILENAME_EXTRA,
							app.getPlatform().getUser() != null && app.getPlatform().getUser().hasFeature(User.Feature.OVA3) ? context.getString(R.string.offline_troubleshooting_mobile_data) : context
									.getString(R.string.offline_troubleshooting_wifi));
					context.startActivity(i);
				}
			}
		};
		// setSpan runs before removeSpan so the text is never left without a span over the link
		// range.
		strBuilder.setSpan(clickable, start, end, flags);
		strBuilder.removeSpan(span);
	}

	/**
	 * Html.fromHtml returns a Spanned that cannot be edited. Copying it into a
	 * SpannableStringBuilder allows spans to be swapped.
	 */
	protected static void setTextViewHTML(Context context, TextView text, String html) {
		CharSequence sequence = Html.fromHtml(html);
		SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
		// Collects the URLSpans first, so the loop does not walk spans while they are being
		// replaced.
		URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
		for (URLSpan span : urls) {
			makeLinkClickable(context, strBuilder, span);
		}
		text.setText(strBuilder);
	}

	/**
	 * Yes is passed as the negative button and No as the positive, so negativeButtonListener runs
	 * on Yes.
	 */
	public static void create2_2Dialog(Context context, View.OnClickListener negativeButtonListener,
			View.OnClickListener positiveButtonListener) {
		showCustomDialog(context, context.getString(R.string.dialog_2_2_title),
				context.getString(R.string.dialog_2_2_message), context
						.getString(R.string.button_yes), context.getString(R.string.button_no),
				dialogType.WARNING, negativeButtonListener, positiveButtonListener);
	}


	public static void createGenericErrorDialog(Context context, View.OnClickListener negativeButtonListener,
			View.OnClickListener positiveButtonListener) {
		// OK is the negative button and no positive button is shown, so only
		// negativeButtonListener can ever run.
		showCustomDialog(context, "Error", "There's a problem with your device. It won't let us carry out your request.", context.getString(R.string.button_ok), null, dialogType.WARNING,
				negativeButtonListener, positiveButtonListener);
	}


	public static void create3_1_3_3Dialog(Context context, View.OnClickListener negativeButtonListener,
			View.OnClickListener positiveButtonListener) {
		// In this stacked dialog the call button is the negative button and Cancel is the positive
		// one.
		showCustomStackedButtonDialog(context, context.getString(R.string.dialog_3_1_3_3_title),
				context.getString(R.string.dialog_3_1_3_3_message), context.getString(R.string.button_call_gsm),
				context.getString(R.string.button_cancel), dialogType.ERROR, negativeButtonListener,
				positiveButtonListener);
	}


	public static void create6_4Dialog(Context context, View.OnClickListener negativeButtonListener,
			View.OnClickListener positiveButtonListener) {
		// Delete is the negative button, so negativeButtonListener handles the delete action.
		showCustomDialog(context, context.getString(R.string.dialog_6_4_title),
				context.getString(R.string.dialog_6_4_message), context.getString(R.string.button_delete),
				context.getString(R.string.button_cancel), dialogType.WARNING, negativeButtonListener,
				positiveButtonListener);
	}


	public static void create5_1_0aDialog(Context context, View.OnClickListener negativeButtonListener,
			View.OnClickListener positiveButtonListener) {
		showCustomDialog(context, context.getString(R.string.dialog_5_1_0a_title),
				context.getString(R.string.dialog_5_1_0a_message), context.getString(R.string.button_ok), null,
				dialogType.WARNING, negativeButtonListener, positiveButtonListener);
	}


	public static void create6_1_0aDialog(Context context, View.OnClickListener negativeButtonListener,
			View.OnClickListener positiveButtonListener) {
		showCustomDialog(context, context.getString(R.string.dialog_6_1_0a_title),
				context.getString(R.string.dialog_6_1_0a_message), context.getString(R.string.button_ok), null,
				dialogType.WARNING, negativeButtonListener, positiveButtonListener);
	}


	public static void create7_2_3Dialog(Context context, View.OnClickListener negativeButtonListener,
			View.OnClickListener positiveButtonListener) {
		showCustomStackedButtonDialog(context, context.getString(R.string.dialog_7_2_3_title),
				context.getString(R.string.dialog_7_2_3_message), context.getString(R.string.button_end_conference),
				context.getString(R.string.button_cancel), dialogType.WARNING, negativeButtonListener,
				positiveButtonListener);
	}


	public static void create11_2_1aDialog(Context context, View.OnClickListener negativeButtonListener,
			View.OnClickListener positiveButtonListener) {
		showCustomDialog(context, context.getString(R.string.dialog_11_2_1a_title),
				context.getString(R.string.dialog_11_2_1a_message), context.getString(R.string.button_ok), null,
				dialogType.ERROR, negativeButtonListener, positiveButtonListener);
	}

}
