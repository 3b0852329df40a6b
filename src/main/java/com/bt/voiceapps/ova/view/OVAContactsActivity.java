/*
 * Adapts the shared contacts screen with its own layout, add and edit buttons, contextual help
 * images, and a search hint that clears on focus. setContactsAdapter rebuilds the list from the
 * contacts cursor using the starred filter and the search text, and it toggles the empty-state
 * views. When the contact card is open, onResume refreshes its name, photo and numbers, and Back
 * returns from the card to a rebuilt list.
 */
package com.bt.voiceapps.ova.view;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.contacts.ContactDetail;
import com.bt.voiceapps.core.contacts.ContactManager;
import com.bt.voiceapps.core.view.ContactsActivity;
import com.bt.voiceapps.core.view.ContactsAdapter;
import com.bt.voiceapps.core.view.ContextualHelpDialog;
import com.bt.voiceapps.ova.R;
import com.bt.voiceapps.ova.service.OVAFeatureManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OVAContactsActivity extends ContactsActivity
{
	private int[] helpImageResArray;
	private int[] helpImageResArrayForFavourites;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// The layout is set before super.onCreate, so it is already in place when the base class's
		// onCreate runs.
		setContentView(R.layout.contacts);

		super.onCreate(savedInstanceState);

		ImageButton addContact = (ImageButton)findViewById(R.id.add_contact_button);
		addContact.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				handleAddContactButtonClicked();
			}
		});
		
		ImageButton edit_contact = (ImageButton)findViewById(R.id.contact_edit_button);
		// The edit button uses the same handler as the add button.
		edit_contact.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				handleAddContactButtonClicked();
			}
		});

		OVAFeatureManager fm = (OVAFeatureManager)OVAFeatureManager.getFeatureManager(this);
		
		// The voicemail feature selects the OVA2 help images and its absence selects the OVA3
		// ones. The list help shows the contacts and add-favourite images, while the card help
		// shows only the add-favourite image.
		if(fm.isFeatureEnabled(OVAFeatureManager.VOICEMAIL))
    	{
    		helpImageResArray = new int[]{R.drawable.contextual_help_contacts_ova2, R.drawable.contextual_help_addfav_ova2};
    		helpImageResArrayForFavourites = new int[]{R.drawable.contextual_help_addfav_ova2};
    	}
    	else
    	{
    		helpImageResArray = new int[]{R.drawable.contextual_help_contacts_ova3, R.drawable.contextual_help_addfav_ova3};
    		helpImageResArrayForFavourites = new int[]{R.drawable.contextual_help_addfav_ova3};
    	}
		
		// The hint is cleared while the search box has focus and restored when it loses focus.
		mSearchValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
				{
					mSearchValue.setHint("");
				}
				else
				{
					mSearchValue.setHint(getString(R.string.search_hint));
				}
				
			}
		});
	}
    
	@Override
	protected void showContextualHelp(View v) {
		ContextualHelpDialog.showContextualHelp(
				v.getContext(), 
				helpImageResArray);
	}
    
	@Override
	protected void showContextualHelpForContactCard(View v) {
		ContextualHelpDialog.showContextualHelp(
				v.getContext(), 
				helpImageResArrayForFavourites);
	}

	/**
	 * Builds a new adapter on each call, from the contacts cursor with the starred filter, and
	 * applies the current search text before attaching it to the list.
	 */
	protected void setContactsAdapter()
	{
	
		Cursor c = ContactManager.getInstance().getContactsCursor(this,null, mFilterStarred);
		mAdapter = new ContactsAdapter(this, c);
		
		mAdapter.setFilterStarredContacts(mFilterStarred);
		
		mAdapter.getFilter().filter(mSearchValue.getText());
		c.close();
	
		mListview.setAdapter(mAdapter);

        LinearLayout tView = (LinearLayout )findViewById(R.id.no_fav_mess);
        View searchBar = findViewById(R.id.search_bar);

        // In favourites mode with no entries, the search bar and list are hidden and the
        // no-favourites message is shown.
        if(mFilterStarred && (mAdapter.getCount() == 0))
        {
            searchBar.setVisibility(View.GONE);
            tView.setVisibility(View.VISIBLE);
            mListview.setVisibility(View.GONE);
        }
        else
        {
            searchBar.setVisibility(View.VISIBLE);
            tView.setVisibility(View.GONE);
            mListview.setVisibility(View.VISIBLE);
        }
		
        LinearLayout noMessagesView = (LinearLayout )findViewById(R.id.no_contacts_mess);
		// The no-contacts message is used only when not filtering to favourites.
		if(!mFilterStarred && (mAdapter.getCount() == 0))
		{
			noMessagesView.setVisibility(View.VISIBLE);
            mListview.setVisibility(View.GONE);
		}
		else
		{
			noMessagesView.setVisibility(View.GONE);
            mListview.setVisibility(View.VISIBLE);
		}
		
		// Each new adapter gets its own observer, so every data change calls updateUI.
		mAdapter.registerDataSetObserver(new DataSetObserver() 
        {
            @Override
            public void onChanged() 
            {
            		updateUI();
                super.onChanged();
            }
        });
		
		
	}

	@Override
	protected void onResume()
	{	
		// The refresh runs only while the contact card is visible; otherwise only the base
		// onResume runs.
		if (mContactCardLayout.getVisibility() == View.VISIBLE)
		{
			Log.d("BTVoiceApps", "OVAContactsActivity::onResume");
			VoiceApplication app = (VoiceApplication)getApplicationContext();
			ContactManager cm = ContactManager.getInstance();
			
			String displayName = cm.getContactDisplayName(this, mClickedContact.getContactId());
			Log.d("BTVoiceApps", "getContactDisplayName " + displayName);
			// If the lookup returns null, the name already on the contact is kept.
			if (displayName != null)
			{
				mClickedContact.setFullname(displayName);
			}
			
			TextView contactName = (TextView)findViewById(R.id.contactName);
			contactName.setText(mClickedContact.getFullname());
			
			ImageView contactPhoto = (ImageView)findViewById(R.id.contact_card_photo_img);
			// Exchange contacts always get the placeholder image, and their number list is not
			// rebuilt here.
			if (mClickedContact.isExchangeContact()){
				contactPhoto.setImageBitmap(mUnknownImage);
			}
			else
			{
				byte[] photo = ContactManager.getLocalContactPhoto(this, mClickedContact.getContactId());
				if(photo == null)
				{
					contactPhoto.setImageBitmap(mUnknownImage);
				}
				else
				{
					// The photo is scaled to 170 by 170; the placeholder is used when there is no
					// photo or scaling returns null.
					Bitmap resizedBitmap = VoiceApplication.getResizedBitmap(photo, 170, 170);
					if (resizedBitmap == null){
						contactPhoto.setImageBitmap(mUnknownImage);
					}
					else											
						contactPhoto.setImageBitmap(resizedBitmap);

					contactPhoto.setTag(mClickedContact.getContactId() );
				}
				
				List<ContactDetail> contactDetailList = cm.getContactNumbersWithTypes(app,mClickedContact.getContactId());
				
				ArrayList<HashMap<String , String>> contactCardNumberList = new ArrayList<HashMap<String , String>>();
				
			
				// Each number becomes a map with a lowercased type and the number, for example
				// type "Mobile" becomes "mobile".
				for(ContactDetail contactDetail : contactDetailList)
				{
					HashMap<String, String> temp = new HashMap<String, String>();
					
					temp.put("type", contactDetail.getType().toLowerCase());
					temp.put("number",contactDetail.getNumber());
					Log.d("BTVoiceApps", "contactDetail.getNumber() " + contactDetail.getNumber() );
						
					contactCardNumberList.add(temp);
				}
				setContactCardListViewAdapter(contactCardNumberList, mFilterStarred);
			}
		}
	
       super.onResume();
	}

	@Override
	public void onBackPressed() {
		// Back on the card returns to the list and rebuilds the adapter; otherwise it behaves as
		// usual.
		if (mContactCardLayout.getVisibility() == View.VISIBLE)
		{
			mContactListLayout.setVisibility(View.VISIBLE);
			mContactCardLayout.setVisibility(View.GONE);
			setContactsAdapter();
		}
		else
			super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		// super is not called, so any menu items the base class would add in its own override are
		// not added here.
		return true;
	}
}
