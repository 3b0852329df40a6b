/*
 * Lets the user type a number on an on-screen pad and returns it to the calling activity. The pad
 * and the erase button both act on the address field. Each text change enables or disables the
 * return and erase buttons and looks up a local contact to show beside the number. The return
 * button finishes with a result intent carrying the number as its data, the shown contact text as
 * the name and -1 as the photo id.
 */
package com.bt.voiceapps.core.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.bt.voiceapps.core.R;
import com.bt.voiceapps.core.contacts.ContactManager;
import com.bt.voiceapps.core.contacts.LocalAndroidContact;

import org.linphone.ui.AddressAware;
import org.linphone.ui.AddressText;
import org.linphone.ui.EraseButton;

public class NumEntryActivity extends Activity implements TextWatcher
{
	private AddressText mAddress;
	private View mAddNumber;
	private TextView mContactText;
	private EraseButton mEraseButton;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.num_entry);
		mAddress = (AddressText) findViewById(R.id.num_entry_uri);
		
		Typeface newBTFontBold = Typeface.createFromAsset(this.getAssets(), "NewBTBd.ttf");		
		mAddress.setTypeface(newBTFontBold);		
		// Registering this activity as the text watcher makes afterTextChanged drive every button
		// and contact-label update.
		mAddress.addTextChangedListener(this);
		registerForContextMenu(mAddress);
		
		mContactText = (TextView)findViewById(R.id.num_entry_contact_details);
		Typeface newBTFont = Typeface.createFromAsset(this.getAssets(), "NewBT.ttf");		
		mContactText.setTypeface(newBTFont);		
		
		mEraseButton = (EraseButton) findViewById(R.id.num_entry_erase);
		
		mEraseButton.setAddressView(mAddress);
		// Erase starts enabled; the first text change then sets it by whether the field is empty.
		mEraseButton.setEnabled(true);
				
		AddressAware numpad = (AddressAware) findViewById(R.id.num_entry_Dialer);
		
		// The pad is wired only if the layout contains one.
		if (numpad != null) {
			numpad.setAddressWidget(mAddress); 
		}
		mAddNumber = findViewById(R.id.num_entry_return);
		// Return stays disabled until the field holds text.
		mAddNumber.setEnabled(false);
		mAddNumber.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	    		// The result intent is limited to this app's package, and the typed text, parsed
	    		// as a URI, becomes its data.
	    		Intent intent = new Intent( Intent.ACTION_PICK ).setPackage(getPackageName());
	    		intent.setData( Uri.parse( mAddress.getText().toString() ) );
    			intent.putExtra( ContactsActivity.EXTRA_NAME, mContactText.getText());
    			intent.putExtra( ContactsActivity.EXTRA_PHOTO_ID, -1l );
    			setResult( Activity.RESULT_OK, intent);
    			finish();
			}
		});        
	}
	
	@Override
	public void onCreateContextMenu (ContextMenu menu, View view, android.view.ContextMenu.ContextMenuInfo menuInfo) {
		Log.d( "BTVoiceApps", "NumEntryActivity - onCreateContextMenu - " + menu.toString() );
		// For the number field, the input-method switch entry is dropped from the context menu;
		// other views get the default menu.
		if(view.getId() == R.id.num_entry_uri) {			

	    	menu.removeItem( android.R.id.switchInputMethod );
		} else {
			super.onCreateContextMenu(menu, view, menuInfo);
		}

	}


	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}


	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}	
	
	@Override
	public void afterTextChanged(Editable addressText) {
    	// An empty field disables both buttons and clears the contact line. Otherwise the text is
    	// formatted as a phone number for the lookup. The contact line shows the name and
    	// lower-cased type only when a contact with a non-empty type is found; e.g. name Alex with
    	// type Mobile shows "Alex - mobile".
    	String addressString = addressText.toString();
    	mAddNumber.setEnabled(!addressString.equals(""));
		if (!addressString.equals("")) {
			LocalAndroidContact  localContact = ContactManager.getInstance().getAndroidContact(this, PhoneNumberUtils.formatNumber(addressString));
			mEraseButton.setEnabled(true);
			if (localContact != null && !localContact.getType().equals("")) {
				StringBuffer displayText = new StringBuffer();
				displayText.append(localContact.getName() + " - ");
				displayText.append(localContact.getType().toLowerCase());
				mContactText.setText(displayText.toString());

			} else {
				mContactText.setText("");
			}
		} else {
			mContactText.setText("");
			mEraseButton.setEnabled(false);


		}
	
		
	}

}
