/*
 * Shows the user's messages in a searchable list, lets them pull down or pick a menu item to
 * reload it, and offers call, SMS, delete and contact actions when a row is long-pressed. Every
 * reload goes through updateListAdapter: it fetches the list on a background thread, then calls
 * setMessageListAdapter on the UI thread, which builds a fresh adapter and reapplies the current
 * search text. Reloads are started by onCreate, onResume, the application observer, the swipe
 * gesture, the refresh menu item and each completed delete. The observer is registered in onCreate
 * and removed in onDestroy, so the two calls must stay paired.
 */
package com.bt.voiceapps.core.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bt.voiceapps.core.R;
import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.common.model.Message;
import com.bt.voiceapps.core.handlers.CallHandler;
import com.bt.voiceapps.core.handlers.ContactHandler;
import com.bt.voiceapps.core.handlers.SmsHandler;
import com.bt.voiceapps.core.utils.DialogUtil;
import com.bt.voiceapps.core.utils.NetworkUtil;
import com.bt.voiceapps.core.utils.OmnitureTags;
import com.bt.voiceapps.core.utils.OmnitureUtils;
import com.bt.voiceapps.core.utils.PhoneFormatterUtil;
import com.foound.widget.AmazingListView;

import java.util.List;

public class MessageActivity extends Activity implements
		AdapterView.OnItemLongClickListener {
	/**
	 * Holds the latest message list; each fetch in setMessageListAdapter or updateListAdapter
	 * replaces it.
	 */
	private List<Message> mCursor;
	private MessageAdapter mAdapter = null;
	private VoiceApplication mApp;
	private Handler mObserverHandler;
	private AmazingListView mListview;
	protected EditText mSearchValue;
	protected SwipeRefreshLayout swipeWrapper;
	/**
	 * Row positions in the select_long_press_items array; the entry at LONG_PRESS_CONTACTS is
	 * overwritten at runtime, so that array needs at least four entries.
	 */
	protected static final int LONG_PRESS_CALL_POS = 0;
	protected static final int LONG_PRESS_SMS_POS = 1;
	protected static final int LONG_PRESS_DELETE_POS = 2;
	protected static final int LONG_PRESS_CONTACTS = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.message_list);
		mApp = (VoiceApplication) getApplication();
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Built on the UI thread in onCreate, so handleMessage and the reload it starts run on the
		// main looper.
		mObserverHandler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				Log.d("BTVoiceApps", "Handle Message");
				// message list update notification
				if (msg.what == VoiceApplication.INFORMATION_UPDATED) {
					updateListAdapter();
				}

			}
		};
		// The application keeps this handler until onDestroy unregisters it; without that call,
		// updates would still reach a destroyed activity.
		mApp.registerObserver(mObserverHandler);

		this.mSearchValue = (EditText) this.findViewById(R.id.search_value);
		this.mSearchValue.addTextChangedListener(this.searchTextWatcher);
		View v = this.findViewById(R.id.btn_close_search);
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clearing the text fires afterTextChanged in searchTextWatcher, which filters
				// with an empty string.
				MessageActivity.this.mSearchValue.setText("");
			}
		});
		ImageButton contextualHelp = ((ImageButton) findViewById(R.id.voicemail_help_btn));
		contextualHelp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showContextualHelp(v);
			}
		});
		TextView greeting = (TextView) findViewById(R.id.no_messages_greeting);
		greeting.setText(String.format(
				getString(R.string.no_messages_greeting_format),
				mApp.getUsername()));

		mListview = (AmazingListView) findViewById(R.id.lsComposer);
		mListview.setFastScrollEnabled(false);
		// Passing the list as parent with attachToRoot false gives the header the list's layout
		// params without adding it as a child.
		mListview.setPinnedHeaderView(LayoutInflater.from(this).inflate(
				R.layout.list_view_header, mListview, false));

		mListview.setOnItemLongClickListener(this);
		// Shows a list fetched synchronously right away; the asynchronous reload on the next line
		// then replaces it.
		setMessageListAdapter();

		updateListAdapter();
		mListview.requestFocus();

		//swipe to refresh functionality
		swipeWrapper = (SwipeRefreshLayout) findViewById(R.id.swipe_to_refresh_message_wrapper);
		
		// the refresh listener. this would be called when the layout is pulled
		// down
		swipeWrapper.setColorScheme(R.color.darkpurple, R.color.darkpurple, R.color.darkpurple, R.color.darkpurple);
		// onPostExecute in updateListAdapter calls setRefreshing(false), which stops the spinner
		// this gesture starts.
		swipeWrapper.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			public void onRefresh() {
				updateListAdapter();

			}
		});
	}

	/**
	 * Does nothing here; subclasses can override it to show help for the tapped view.
	 */
	protected void showContextualHelp(View v) {
	}

	@Override
	protected void onStart() {
		Log.d("BTVoiceApps", "*** MESSAGE ACTIVITY STARTED");
		setScrollPosition();
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		// Removes the handler registered in onCreate.
		mApp.unregisterObserver(mObserverHandler);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.messages, menu);

		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// Only the refresh item is handled here; every other item is passed to CommonMenuItems,
		// and its return value becomes the result.
		if (item.getItemId() == R.id.menu_refresh) {
			updateListAdapter();
		} else {
			result = CommonMenuItems.onOptionsItemSelected(this, item);
		}
		return result;
	}

	private void setMessageListAdapter() {
		// This fetch runs on the calling thread, so whatever updateListAdapter just stored in
		// mCursor is replaced by this newer fetch.
		mCursor = mApp.getPlatform().getMessages(null)
				.makeList();
		mAdapter = new MessageAdapter(this, mCursor);
		mListview.setAdapter(mAdapter);
		// A new observer is attached to each new adapter, and only to that adapter.
		mAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				Log.d("BTVoiceApps", "*** CURSOR CHANGED");

				if (mAdapter == null) {
					updateListAdapter();
				}

				int numResults = mAdapter.getCount();
				Log.d("BTVoiceApps", "Adapter count is : " + numResults);

				// A count of zero, for instance after a search with no matches, shows the
				// no_results panel; any positive count hides it.
				if (numResults <= 0) {
					LinearLayout ll = (LinearLayout) findViewById(R.id.no_results);
					ll.setVisibility(View.VISIBLE);
					Log.d("BTVoiceApps", "No Results found");
				} else {
					Log.d("BTVoiceApps", "Results found : " + numResults);
					findViewById(R.id.no_results).setVisibility(View.GONE);
				}

				super.onChanged();
			}

			@Override
			public void onInvalidated() {
				Log.d("BTVoiceApps", "*** CURSOR INVALIDATED");
				// Re-fetches only when a list has already been loaded.
				if (mCursor != null) {
					boolean result = true;
					updateListAdapter();
					Log.d("BTVoiceApps",
							"*** Invalidated query was requeried, result="
									+ result);
				}
				super.onInvalidated();
			}
		});
		// Reapplies the current search text to the new adapter so a refresh keeps the filter; if
		// the user has typed "smi", the rebuilt list is filtered with "smi" again.
		if (mSearchValue.getText() != null
				&& mSearchValue.getText().length() > 0) {
			mAdapter.getFilter().filter(mSearchValue.getText().toString());
		}
	}

	@Override
	protected void onStop() {
		Log.d("BTVoiceApps", "*** MESSAGE ACTIVITY STOPPED");
		super.onStop();
	}

	private void updateListAdapter() {
		// requery cursor
		new AsyncTask<Void, Void, List<Message>>() {

			@Override
			protected List<Message> doInBackground(Void... params) {
				// Runs off the UI thread; the list goes to onPostExecute on the main thread.
				return mApp.getPlatform().getMessages(null)
						.makeList();
			}

			@Override
			protected void onPostExecute(List<Message> result) {
				// Guards the spinner reset in case the swipe layout has not been assigned yet.
				if (swipeWrapper != null) {
					swipeWrapper.setRefreshing(false);
				}
				// An empty result also replaces the adapter and shows the empty panel.
				if (result.size() != 0) {
					mCursor = result;
					setMessageListAdapter();
					Log.d("BTVoiceApps", "Results found : " + result.size());
					findViewById(R.id.no_results).setVisibility(View.GONE);
					// With messages present, the search bar is always shown.
					findViewById(R.id.search_bar).setVisibility(View.VISIBLE);
				} else {
					mCursor = result;
					setMessageListAdapter();
					findViewById(R.id.no_results).setVisibility(View.VISIBLE);
					// The search bar is hidden only when the search field is empty, so text the
					// user has typed can still be seen and cleared.
					if (mSearchValue.getText() != null
							&& mSearchValue.getText().length() < 1) {
						findViewById(R.id.search_bar).setVisibility(View.GONE);
					}
					Log.d("BTVoiceApps", "No Results found");
				}
			}
		}.execute();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Result codes ACTIVITY_RESULT_FINISH and ACTIVITY_RESULT_SHUTDOWN are handed to whichever activity started this one, and this
		// one then closes. Any other code leaves it open.
		if (resultCode == CommonMenuItems.ACTIVITY_RESULT_FINISH) {
			this.setResult(CommonMenuItems.ACTIVITY_RESULT_FINISH);
			this.finish();
		}
		else if (resultCode == CommonMenuItems.ACTIVITY_RESULT_SHUTDOWN) {
            this.setResult(CommonMenuItems.ACTIVITY_RESULT_SHUTDOWN);
            this.finish();
		}
		// The superclass is called for every result code, including the two that finish this
		// activity.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		Log.d("BTVoiceApps", "*** MESSAGE ACTIVITY PAUSED");
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Clearing focus keeps the search field from taking focus when the screen comes back.
		mSearchValue.clearFocus();
		Log.d("BTVoiceApps", "*** MESSAGE ACTIVITY RESUMED");
		mApp.clearNotifications();
		// Reloads on every resume, so the list is fetched both here and in onCreate when the
		// activity is first shown.
		updateListAdapter();

		super.onResume();
		// With neither 3G nor Wi-Fi available, the dialog from create6_1_0aDialog is shown; the
		// list already shown stays.
		if (!NetworkUtil.is3GNetworkAvailable(getApplicationContext())
				&& !NetworkUtil
						.isWifiNetworkAvailable(getApplicationContext())) {
			DialogUtil.create6_1_0aDialog(this, null, null);
		}
	}

	private void setScrollPosition() {
	}

	private TextWatcher searchTextWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
			// Filters again with the whole field text after each edit.
			MessageActivity.this.mAdapter.getFilter().filter(s.toString());
		}

	};

	public boolean onItemLongClick(AdapterView<?> a, View v, int position,
			long id) {
		// Takes the row from the adapter, so with a search active the position refers to the
		// filtered rows.
		final Message msg = (Message) mAdapter.getItem(position);

		Log.d("BTVoiceApps", "*** ON LONG CLICK");

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setInverseBackgroundForced(true);
		builder.setTitle(R.string.select_long_press);
		// Empty or anonymous senders, such as a source URI containing "ANON:Anonymous" in any
		// case, get the shorter action list.
		if (msg.getSourceURI().equals("")
				|| msg.getSourceURI().toLowerCase()
						.contains("anon:anonymous".toLowerCase())) {
			final String[] items = getResources().getStringArray(
					R.array.select_long_press_items_for_unknown_number);

			// Only the first entry is handled; choosing any other entry closes the dialog and does
			// nothing.
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					if (item == 0) {
						// The listener passed to create6_4Dialog carries out the delete when it
						// runs.
						DialogUtil.create6_4Dialog(MessageActivity.this,
								new View.OnClickListener() {
									public void onClick(View v) {
										// The network is checked when the listener runs; with
										// neither 3G nor Wi-Fi, the delete is dropped.
										if (!NetworkUtil
												.is3GNetworkAvailable(getApplicationContext())
												&& !NetworkUtil
														.isWifiNetworkAvailable(getApplicationContext())) {
											DialogUtil
													.create6_1_0aDialog(
															MessageActivity.this,
															null, null);
											return;
										} else {
											// removeMessage runs off the UI thread; its Boolean
											// result is not read, and the list is reloaded either
											// way.
											new AsyncTask<Void, Void, Boolean>() {

												@Override
												protected Boolean doInBackground(
														Void... params) {
													return mApp.getPlatform()
															.removeMessage(msg);
												}

												@Override
												protected void onPostExecute(
														Boolean result) {
													updateListAdapter();
												};
											}.execute();
										}
									}
								}, null);
					}
				}
			});
		} else {
			final boolean exists;
			long contactId = 0;
			final String[] items = getResources().getStringArray(
					R.array.select_long_press_items);
			ContentResolver cr = this.getContentResolver();
			// The sender's number is URI-encoded and looked up in the device contacts on the UI
			// thread.
			Uri personUri = Uri.withAppendedPath(
					ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(msg.getSourceURI()));
			Cursor cur = cr.query(personUri,
					new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME,
							ContactsContract.PhoneLookup._ID }, null, null, null);
			// Only the first matching contact is used; its _ID picks the card shown by View
			// Contact.
			if (cur != null && cur.moveToFirst()) {
				// it exists
				items[LONG_PRESS_CONTACTS] = "View Contact";
				exists = true;
				contactId = cur.getLong(cur
						.getColumnIndex(ContactsContract.PhoneLookup._ID));
			} else {
				items[LONG_PRESS_CONTACTS] = "Add to Contacts";
				exists = false;
			}
			// The cursor is closed whether or not a match was found.
			if (cur != null) {
				cur.close();
			}
			Log.d("BTVoiceApps", "Contact id: " + contactId);
			// A final copy is needed because contactId is reassigned, and the anonymous listener
			// below can only use final locals.
			final long cId = contactId;
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					if (item == LONG_PRESS_CALL_POS) {
						// Call selected, make call
						OmnitureUtils.storeState("call-origin",
								OmnitureTags.CallOrigins.VOICEMAIL.getValue());
						CallHandler.makeOutboundCall(MessageActivity.this,
								msg.getSourceURI());
					} else if (item == LONG_PRESS_SMS_POS) {
						SmsHandler.invoke(MessageActivity.this,
								msg.getSourceURI());
					} else if (item == LONG_PRESS_DELETE_POS) {
						// The network is checked once before the delete dialog opens and again
						// when its listener runs, since the connection can drop in between.
						if (!NetworkUtil
								.is3GNetworkAvailable(getApplicationContext())
								&& !NetworkUtil
										.isWifiNetworkAvailable(getApplicationContext())) {
							DialogUtil.create6_1_0aDialog(MessageActivity.this,
									null, null);
							return;
						} else {
							DialogUtil.create6_4Dialog(MessageActivity.this,
									new View.OnClickListener() {
										public void onClick(View v) {
											if (!NetworkUtil
													.is3GNetworkAvailable(getApplicationContext())
													&& !NetworkUtil
															.isWifiNetworkAvailable(getApplicationContext())) {
												DialogUtil
														.create6_1_0aDialog(
																MessageActivity.this,
																null, null);
												return;
											} else {
												// Same background delete and reload as for anonymous
												// senders.
												new AsyncTask<Void, Void, Boolean>() {

													@Override
													protected Boolean doInBackground(
															Void... params) {
														return mApp.getPlatform()
																.removeMessage(msg);
													}

													@Override
													protected void onPostExecute(
															Boolean result) {
														updateListAdapter();
													}
												}.execute();
											}

										}
									}, null);
						}
					} else if (item == LONG_PRESS_CONTACTS) {
						if (exists) {
							// Contact exists, display contact card
							Log.d("BTVoiceApps", " exists : Showing card");
							ContactHandler.invoke(MessageActivity.this, null,
									cId);
						} else {
							// Contact does not exist, invoke edit dialog
							Log.d("BTVoiceApps", " doesnt exist. Creating");
							// The number is passed with illegal characters removed, and the
							// returned dialog is shown at once.
							ContactHandler.insertOrEditDialog(
									MessageActivity.this,
									PhoneFormatterUtil.removeIllegalCharsFromNumber(msg
											.getSourceURI())).show();
						}
					}
				}
			});
		}
		AlertDialog dialog = builder.create();
		// The dialog's item list is styled after create() and before show(), with a white
		// background.
		ListView listview = dialog.getListView();
		listview.setBackgroundColor(Color.WHITE);
		dialog.show();
		// Returning true marks the long press as handled.
		return true;
	}

}
