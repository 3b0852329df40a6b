/*
 * Serves as the base screen that lists contacts with a search box and an all/starred toggle, then
 * swaps to a contact card for one chosen contact. Subclasses supply the list adapter through
 * setContactsAdapter, which runs on create, on each filter toggle and on every resume. Search
 * edits push the starred flag and the typed text into that adapter's filter. Tapping a row fills
 * the card with the contact's photo, numbers and favourite state. Tapping a number then either
 * returns it to the caller, when the launching action was ACTION_PICK, or opens a call, SMS and
 * contact dialog. mClickedContact, mState and mFilterStarred carry state between these steps.
 */
package com.bt.voiceapps.core.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.bt.voiceapps.core.R;
import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.contacts.ContactDetail;
import com.bt.voiceapps.core.contacts.ContactManager;
import com.bt.voiceapps.core.handlers.CallHandler;
import com.bt.voiceapps.core.handlers.ContactHandler;
import com.bt.voiceapps.core.handlers.SmsHandler;
import com.bt.voiceapps.core.utils.KeyboardUtil;
import com.bt.voiceapps.core.utils.OmnitureTags;
import com.bt.voiceapps.core.utils.OmnitureUtils;
import com.foound.widget.AmazingListView;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactsActivity extends Activity implements
		AdapterView.OnItemClickListener,
		ContextualHelpDialog.ContextualHelpDialogCallback {

	/**
	 * The three LONG_PRESS positions are compared with the `which` index in showLongPressDialog,
	 * so they must follow the item order of the array resource that dialog shows.
	 */
	protected static final int LONG_PRESS_CONTACTS_POS = 2;

	protected static final int LONG_PRESS_SMS_POS = 1;

	protected static final int LONG_PRESS_CALL_POS = 0;

	/**
	 * Extra keys for the ACTION_PICK result; the photo extra carries the photo view's Long tag,
	 * which is null unless a local photo was found.
	 */
	public static String EXTRA_NAME = "com.bt.voiceapps.NAME";

	public static String EXTRA_PHOTO_ID = "com.bt.voiceapps.PHOTO_ID";

	/**
	 * Holds the launching intent's action; ACTION_PICK makes number taps return a result instead
	 * of opening the action dialog.
	 */
	protected String mState;

	protected AmazingListView mListview;

	protected ContactsAdapter mAdapter;

	protected VoiceApplication mApp;

	protected EditText mSearchValue;

	/**
	 * Set by showContactInfo and read later by number taps and by handleAddContactButtonClicked
	 * while the card is showing.
	 */
	protected ContactDetail mClickedContact;

	/**
	 * Placeholder bitmap used for exchange contacts and for missing or undecodable photos; it is
	 * decoded once in onCreate and reused.
	 */
	protected Bitmap mUnknownImage;

	/**
	 * Toggled by the two radio buttons, applied to the adapter before every filter pass, and
	 * passed to showContactInfo as `starred` to choose the call origin.
	 */
	protected boolean mFilterStarred = false;

	private RadioButton mAllContactsButton;

	private RadioButton mFilterStarredButton;

	/**
	 * The card and list layouts are swapped by showContactInfo; handleAddContactButtonClicked uses
	 * the list's visibility to tell which one is current.
	 */
	protected LinearLayout mContactCardLayout;

	protected LinearLayout mContactListLayout;

	private View searchTextClearButton = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		mState = intent.getAction();

		Log.d("BTVoiceApps", "Contacts action:" + mState);

		mApp = (VoiceApplication) this.getApplication();

		mSearchValue = (EditText) this.findViewById(R.id.search_value);
		// Filter-style text input with suggestions turned off, so each keystroke reaches the
		// watcher as typed.
		mSearchValue.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_FILTER
				| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		mSearchValue.addTextChangedListener(searchTextWatcher);

		searchTextClearButton = findViewById(R.id.btn_close_search);
		searchTextClearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting empty text fires searchTextWatcher, which re-filters with an empty
				// query.
				mSearchValue.setText("");
			}
		});

		mAllContactsButton = (RadioButton) this
				.findViewById(R.id.filter_all_btn);
		mAllContactsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mFilterStarred = false;
				// Rebuilds the list through the subclass hook after flipping the flag, rather than
				// only re-filtering.
				setContactsAdapter();
			}
		});

		mFilterStarredButton = (RadioButton) this
				.findViewById(R.id.filter_starred_btn);
		mFilterStarredButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mFilterStarred = true;
				setContactsAdapter();
			}
		});

		ImageButton contextual_help = (ImageButton) this
				.findViewById(R.id.contacts_help_btn);
		contextual_help.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showContextualHelp(v);
			}
		});

		mListview = (AmazingListView) this.findViewById(R.id.lsComposer);
		mListview.setPinnedHeaderView(LayoutInflater.from(this).inflate(
				R.layout.list_view_header, mListview, false));
		// Row taps go to onItemClick, which opens the contact card.
		mListview.setOnItemClickListener(this);

		setContactsAdapter();
		mListview.requestFocus();

		mContactCardLayout = (LinearLayout) findViewById(R.id.show_contact_ll);
		mContactListLayout = (LinearLayout) findViewById(R.id.contact_list_ll);
		mUnknownImage = BitmapFactory.decodeResource(getResources(),
				R.drawable.profile_pic);
	}

	protected void showContextualHelp(View v) {
		// Override in Subclasses
	}

	protected void showContextualHelpForContactCard(View v) {
		// Override in Subclasses
	}

	/**
	 * Set the contacts adapter arrangement based on the current state.
	 * Override in Subclasses.
	 */
	protected void setContactsAdapter() {
	}

	/**
	 * this is overridden in derived classes for customizing contact list items
	 */
	protected ContactsAdapter getContactsAdapter(Context ctx, Cursor c) {
		return new ContactsAdapter(ctx, c);
	}

	/**
	 * Only afterTextChanged acts; onResume and onActivityResult also call it directly to reapply
	 * the current text. It dereferences mAdapter, so setContactsAdapter must have assigned it
	 * first.
	 */
	private TextWatcher searchTextWatcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
			// Ensure we are displaying the correct view
			mAdapter.setFilterStarredContacts(mFilterStarred);
			mAdapter.getFilter().filter(s.toString());
		}
	};

	/**
	 * Shows the search result count only while the adapter reports filtering; with 3 matching
	 * rows, the count comes from the list view's adapter and is formatted into search_count_format
	 * as 3.
	 */
	protected void updateUI() {
		View layout = findViewById(R.id.search_count_layout);
		TextView tv = (TextView) findViewById(R.id.search_count);
		if (mAdapter.isFilteringResults()) {
			layout.setVisibility(View.VISIBLE);
			tv.setText(String.format(getString(R.string.search_count_format),
					mListview.getAdapter().getCount()));
		} else {
			layout.setVisibility(View.GONE);
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, final int pos,
			long id) {
		KeyboardUtil.hideKeyboard(this, mListview);

		showContactInfo(pos, mFilterStarred);
	}

	/**
	 * Shows the contact card for the chosen contact list item.
	 * 
	 * @param pos
	 *            : position of item selected.
	 * @param starred
	 *            : true if contact is starred, false otherwise.
	 */
	protected void showContactInfo(final int pos, final boolean starred) {
		KeyboardUtil.hideKeyboard(this, mListview);

		// Reads the item through the list view's current adapter, so pos indexes the rows as they
		// are shown.
		mClickedContact = (ContactDetail) mListview.getAdapter().getItem(pos);

		TextView mContactName = (TextView) this.findViewById(R.id.contactName);
		ImageView mContactPhoto = (ImageView) this
				.findViewById(R.id.contact_card_photo_img);

		ArrayList<HashMap<String, String>> contactCardNumberList = new ArrayList<HashMap<String, String>>();

		mContactName.setText(mClickedContact.getFullname());
		// Clears any tag from a previously shown contact, so the pick result's photo extra stays
		// null unless a local photo is found below.
		mContactPhoto.setTag(null);

		// Exchange contacts get only the placeholder; no numbers are loaded and no favourite
		// listener is attached, so their card list is empty.
		if (mClickedContact.isExchangeContact()) {
			mContactPhoto.setImageBitmap(mUnknownImage);
		} else {
			VoiceApplication app = (VoiceApplication) getApplicationContext();
			ContactManager cm = ContactManager.getInstance();

			byte[] photo = ContactManager.getLocalContactPhoto(this,
					mClickedContact.getContactId());
			if (photo == null) {
				mContactPhoto.setImageBitmap(mUnknownImage);
			} else {

				// The photo is scaled to 170 by 170; if resizing returns null, the placeholder is
				// shown, yet the tag below is still set to the contact id.
				Bitmap resizedBitmap = VoiceApplication.getResizedBitmap(photo,
						170, 170);
				if (resizedBitmap == null)
					mContactPhoto.setImageBitmap(mUnknownImage);
				else
					mContactPhoto.setImageBitmap(resizedBitmap);

				mContactPhoto.setTag(Long.valueOf(mClickedContact.getContactId()));
			}

			// Each number becomes a map whose "type" and "number" keys match the SimpleAdapter
			// bindings; a type such as "Mobile" is stored as "mobile".
			for (ContactDetail contactDetail : cm.getContactNumbersWithTypes(
					app, mClickedContact.getContactId())) {
				HashMap<String, String> temp = new HashMap<String, String>();
				temp.put("type", contactDetail.getType().toLowerCase());
				temp.put("number", contactDetail.getNumber());
				contactCardNumberList.add(temp);
			}

			boolean isFavorite = cm.isContactAFavorite(
					getApplicationContext(), mClickedContact.getContactId());

			// The contact id travels on the checkbox tag, so the listener reads it from the view.
			// The listener is replaced each time a card is shown.
			CheckBox favoriteCheckbox = (CheckBox) findViewById(R.id.favorites_checkbox);
			favoriteCheckbox.setTag(Long.valueOf(mClickedContact
					.getContactId()));
			favoriteCheckbox.setChecked(isFavorite);

			favoriteCheckbox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View checkbox) {
					CheckBox cbox = (CheckBox) checkbox;

					// Save off current state
					boolean currentState = cbox.isChecked();

					// On click, isChecked already holds the new state, so false means the user
					// unchecked it. On failure, the box is reverted and the method returns before
					// the success toast.
					if (currentState == false) {
						try {
							ContactManager.getInstance().unsetContactAsFavorite(
									getApplicationContext(),
									(Long) cbox.getTag());
						} catch (Exception e) {
							// Reset
							cbox.setChecked(!currentState);

							Toast.makeText(getApplicationContext(),
									R.string.contacts_unable_to_set_favorite_toast,
									Toast.LENGTH_SHORT).show();
							Log.e("BTVoiceApps",
									"Unable to unset favorite", e);

							// Mean while no need to proceed further.
							return;
						}
						Toast.makeText(getApplicationContext(),
								R.string.contacts_removed_from_favorites_toast,
								Toast.LENGTH_SHORT).show();
					} else {
						try {
							ContactManager.getInstance().setContactAsFavorite(
									getApplicationContext(),
									(Long) cbox.getTag());
						} catch (Exception e) {
							// Reset
							cbox.setChecked(currentState ? false : true);

							Toast.makeText(getApplicationContext(),
									R.string.contacts_unable_to_set_favorite_toast,
									Toast.LENGTH_SHORT).show();
							Log.e("BTVoiceApps",
									"Unable to set favorite", e);

							// Mean while no need to proceed further.
							return;
						}
						Toast.makeText(getApplicationContext(),
								R.string.contacts_added_to_favorites_toast,
								Toast.LENGTH_SHORT).show();
					}
				}
			});
		}

		setContactCardListViewAdapter(contactCardNumberList, starred);

		// Hides the list and shows the card; the reverse switch is not done here.
		mContactListLayout.setVisibility(View.GONE);
		mContactCardLayout.setVisibility(View.VISIBLE);

		ImageButton contextual_help = (ImageButton) this
				.findViewById(R.id.details_help_btn);
		// The card's help button is rebound on every card display and routes to the card-specific
		// help hook.
		contextual_help.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showContextualHelpForContactCard(v);
			}
		});

	}

	/**
	 * Adapter for contact detail list in contact-card view.
	 * 
	 * @param contactCardNumberList
	 */
	protected void setContactCardListViewAdapter(
			final ArrayList<HashMap<String, String>> contactCardNumberList,
			final boolean starred) {

		ListView mContactCardListView = (ListView) this
				.findViewById(R.id.show_contact_list);

		// Binds each map's "type" and "number" values to the two text views of
		// show_contact_list_item.
		SimpleAdapter adapter = new SimpleAdapter(getApplicationContext(),
				contactCardNumberList, R.layout.show_contact_list_item,
				new String[] { "type", "number" }, new int[] {
						R.id.contact_details_type,
						R.id.contact_details_number });

		mContactCardListView.setAdapter(adapter);

		// Removes row dividers from the card's number list.
		mContactCardListView.setDivider(null);
		mContactCardListView.setDividerHeight(0);

		mContactCardListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(final AdapterView<?> av, View view,
					int pos, long id) {

				TextView number = (TextView) view
						.findViewById(R.id.contact_details_number);
				TextView name = (TextView) findViewById(R.id.contactName);
				ImageView photo = (ImageView) findViewById(R.id.contact_card_photo_img);

				// In pick mode, the tapped number text becomes the result URI along with the
				// card's name and photo tag, and the activity finishes.
				if (Intent.ACTION_PICK.equals(mState)) {
					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.setData(Uri.parse(number.getText().toString()));
					intent.putExtra(EXTRA_NAME, name.getText());
					intent.putExtra(EXTRA_PHOTO_ID, (Long) photo.getTag());

					setResult(RESULT_OK, intent);
					finish();
				} else {
					// The origin is FAVOURITES when the card was opened from the starred filter,
					// otherwise CONTACTS.
					OmnitureTags.CallOrigins origin = OmnitureTags.CallOrigins.FAVOURITES;
					if (!starred) {
						origin = OmnitureTags.CallOrigins.CONTACTS;
					}
					showLongPressDialog(number.getText().toString(),
							mClickedContact.getContactId(), origin);
				}
			}
		});
	}

	/**
	 * Method to show Long Press Dialog.
	 * 
	 * @param number
	 *            : selected contact number.
	 * @param contactId
	 *            : mClickedContact id.
	 * @param origin
	 *            : origin reported for an outbound call.
	 */
	protected void showLongPressDialog(final String number,
			final long contactId, final OmnitureTags.CallOrigins origin) {

		final String phoneNumber = number;
		final long conId = contactId;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setInverseBackgroundForced(true);
		builder.setTitle(R.string.select_long_press);
		builder.setItems(R.array.select_long_press_items_for_contact_number,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// For a call, the origin is stored under "call-origin" before the call is
						// placed.
						if (which == ContactsActivity.LONG_PRESS_CALL_POS) {
							OmnitureUtils.storeState(
									"call-origin",
									origin.getValue());
							CallHandler.makeOutboundCall(
									ContactsActivity.this, phoneNumber);
						} else if (which == ContactsActivity.LONG_PRESS_SMS_POS) {
							SmsHandler.invoke(ContactsActivity.this,
									phoneNumber);
						} else if (which == ContactsActivity.LONG_PRESS_CONTACTS_POS) {
							// Opens the contact by the id captured when the dialog was built.
							ContactHandler.invoke(ContactsActivity.this, null,
									conId);
						}
					}
				});
		AlertDialog dialog = builder.create();
		// The dialog's list view is available once create() has run, so its background is set
		// before show().
		dialog.getListView().setBackgroundColor(Color.WHITE);
		dialog.show();
	}

	/**
	 * Method to handle click on Add button.
	 */
	protected void handleAddContactButtonClicked() {
		// From the list, this starts adding a new contact, through the parent activity when one
		// exists. From the card, it edits the clicked contact.
		if (mContactListLayout.getVisibility() == View.VISIBLE) {
			if (getParent() != null) {
				ContactHandler.invoke(getParent());
			} else {
				ContactHandler.invoke(this);
			}
		} else {
			ContactHandler
					.invoke(this, null, mClickedContact.getContactId());
		}
	}

	/**
	 * callback for activity result of ContactHandler intent
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// REQUEST_CODE_INSERT_CONTACT follows a change made from the list and only reapplies the search text.
		// REQUEST_CODE_EDIT_CONTACT follows a change made from the card. super is not called for REQUEST_CODE_INSERT_CONTACT.
		if (requestCode == ContactManager.REQUEST_CODE_INSERT_CONTACT && resultCode == RESULT_OK) {
			// Reapply the current search filter to the reloaded list
			searchTextWatcher.afterTextChanged(mSearchValue.getEditableText());
		} else {
			// An edited contact triggers the card refresh hook before the superclass handles the
			// result.
			if (requestCode == ContactManager.REQUEST_CODE_EDIT_CONTACT && resultCode == RESULT_OK) {
				refreshContactCard();
			}

			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * callback for activity result of ContactHandler intent on the contact
	 * card; override in Subclasses
	 */
	protected void refreshContactCard() {
	}

	/**
	 * Reloads the adapter and then reapplies the search text, because a fresh adapter would
	 * otherwise show the unfiltered list.
	 */
	@Override
	protected void onResume() {
		// Force the list to reload
		setContactsAdapter();

		searchTextWatcher.afterTextChanged(mSearchValue.getEditableText());
		// Removing focus on resume
		mSearchValue.clearFocus();

		super.onResume();
	}

	/**
	 * Menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.contacts, menu);
		// Returning true makes the inflated contacts menu show.
		super.onCreateOptionsMenu(menu);
		return true;
	}

	/**
	 * Menu
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The add item is handled here; every other item is delegated to CommonMenuItems, whose
		// result is returned.
		boolean handled = false;

		if (item.getItemId() == R.id.menu_add_contacts) {
			handleAddContactButtonClicked();
			handled = true;
		} else {
			handled = CommonMenuItems.onOptionsItemSelected(this, item);
		}

		return handled;
	}

	/**
	 * Callback from the contextual help dialog; a no-op here for subclasses to replace.
	 */
	@Override
	public void postShowContextualHelp(int resourceId) {
		// Override in Subclasses
	}
}
