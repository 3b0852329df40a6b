package com.bt.voiceapps.ova.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

/**
 * AsyncTask that shows a progress dialog while it runs. Subclasses that override onPostExecute
 * must call super so the dialog is dismissed.
 */
public abstract class VisibleProgressAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	private Context mContext;
	private String mTitle;
	private String mMessage;
	private ProgressDialog mProgressDialog;

	/**
	 * Sets what the dialog shows (the title may be null) and returns this task so execute can be
	 * chained.
	 */
	public VisibleProgressAsyncTask<Params, Progress, Result> setProgressDialog(Context context, String title, String message) {
		mContext = context;
		mTitle = title;
		mMessage = message;
		return this;
	}

	@Override
	protected void onPreExecute() {
		mProgressDialog = ProgressDialog.show(mContext, mTitle, mMessage, true);
	}

	@Override
	protected void onPostExecute(Result result) {
		mProgressDialog.dismiss();
	}

	@Override
	protected void onCancelled() {
		mProgressDialog.dismiss();
	}
}
