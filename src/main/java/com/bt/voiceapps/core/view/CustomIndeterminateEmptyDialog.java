package com.bt.voiceapps.core.view;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup.LayoutParams;
import android.widget.ProgressBar;

import com.bt.voiceapps.core.R;

/**
 * A progress dialog that shows only a spinning wheel, without title or message.
 */
public class CustomIndeterminateEmptyDialog extends Dialog {

	private CustomIndeterminateEmptyDialog(Context context) {
		super(context, R.style.CustomIndeterminateEmptyDialogStyle);
	}

	/**
	 * Same arguments as ProgressDialog.show; the title and message are not shown.
	 */
	public static CustomIndeterminateEmptyDialog show(Context context, CharSequence title, CharSequence message,
			boolean indeterminate) {
		CustomIndeterminateEmptyDialog dialog = new CustomIndeterminateEmptyDialog(context);
		ProgressBar progressBar = new ProgressBar(context);
		progressBar.setIndeterminate(indeterminate);
		dialog.addContentView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		dialog.show();
		return dialog;
	}
}
