/*
 * Wraps the Android contacts provider behind a lazily created singleton. It launches the system
 * contacts app to insert, edit, view or quick-view a contact, and reads phone numbers, emails,
 * names, photos and starred state for a contact id. It also builds cursors for name or number
 * search, where the name search follows the system sort-order setting. A number is matched to a
 * contact either through provider lookup URIs or through an in-memory cache of three parallel
 * lists guarded by the instance lock. getAndroidContact fills that cache on first use through
 * getAndroidPersonIdIndexForPhoneNumber, and clearAndroidContactCache drops it so the next lookup
 * reloads it from the provider.
 */
package com.bt.voiceapps.core.contacts;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.View;

import com.bt.voiceapps.core.utils.DialogUtil;
import com.bt.voiceapps.core.utils.EmailWithType;
import com.bt.voiceapps.core.utils.StreamUtil;
import com.zalbera.pnu.PhoneNumberFormatter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ContactManager {
	
	/**
	 * Request codes handed to startActivityForResult: 100 for the insert screens and 101 for both
	 * the edit and the view screens, so callers can match results in onActivityResult.
	 */
	public static final int REQUEST_CODE_INSERT_CONTACT = 100;
    public static final int REQUEST_CODE_EDIT_CONTACT = 101;

    /**
     * Values written to the STARRED column of a Contacts row by toggleFavorite.
     */
    private static final int UNSET_FAVORITE = 0;
    private static final int SET_FAVORITE = 1;
    /**
     * Parallel cache lists: index i in each of the three lists describes the same phone row. All
     * three are replaced together and only under the instance lock.
     */
    private List<Integer>mContactPersonIds;
    private List<String>mContactPhoneNumbers;
    private List<String>mContactNames;
	
	private static ContactManager _instance;
	/**
	 * Creates the instance on the first call and returns that same object afterwards. The
	 * constructor is private, so this is the only way to get one.
	 */
	public static ContactManager getInstance(){
		if (_instance == null) {
			_instance = new ContactManager();

		}
		return _instance;
	}
	
	private ContactManager() {
		
	}
	
	/**
	 * ACTION_INSERT_OR_EDIT lets the user pick an existing contact or start a new one, with the
	 * given number prefilled as its phone.
	 */
	public void insertOrEditContact(final Activity activity, String phoneNumber){
		Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
	    intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
	    intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);
	    // The intent is checked before it is started because starting an intent that no activity
	    // handles throws ActivityNotFoundException. runOnUiThread lets this method be called from
	    // a background thread and still show the error dialog on the UI thread.
	    if (deviceHasNativeContactApp(activity, intent)) {
			activity.startActivityForResult(intent, REQUEST_CODE_INSERT_CONTACT);
		}
		else {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					createDeviceErrorDialog(activity);
				}
			});
		}
	}
	
	/**
	 * Takes one of three branches. A number that matches a local contact, with an anchor view,
	 * opens the quick-contact window. A number with no match, or with no anchor, opens the
	 * show-or-create screen with forced creation. No number at all opens a blank insert screen.
	 */
	public void showOrCreateContact(final Activity activity, View parent, String name, String rawPhoneNumber) {
		
		Log.d("BTVoiceApps", "*** Showing or creating contact: "+name+", tn="+rawPhoneNumber);

		LocalContactKeys localKeys = null;
        if (rawPhoneNumber!=null) {
            // Looking up the local contact can cost up to three provider queries (see
            // getLocalContactKeys), so it runs only when there is a number.
            localKeys = getLocalContactKeys(activity, rawPhoneNumber);
        }

        // QuickContact needs a view to anchor its window to. Without parent, even a known number
        // falls through to the show-or-create branch.
        if (localKeys != null && parent!=null) {
            Uri lookupUri = ContactsContract.Contacts.getLookupUri(localKeys.id, localKeys.lookupKey);
            ContactsContract.QuickContact.showQuickContact(activity, parent, lookupUri, ContactsContract.QuickContact.MODE_MEDIUM, null);
        }else if (rawPhoneNumber!=null){
            Intent intent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT);
            // The raw value becomes the data URI unchanged, so any scheme prefix it carries, such
            // as tel:, is kept. The number is offered with the mobile phone type, and the name is
            // prefilled only when given.
            intent.setData(Uri.parse(rawPhoneNumber));
            intent.putExtra(ContactsContract.Intents.EXTRA_FORCE_CREATE, true);
            if (name!=null){
                intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
            }
            intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            if (deviceHasNativeContactApp(activity, intent)) {
				activity.startActivityForResult(intent, REQUEST_CODE_INSERT_CONTACT);
			}
			else {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						createDeviceErrorDialog(activity);
					}
				});
			}
        }else
        if (rawPhoneNumber==null) {
            // Reached only when no number was given. CONTENT_TYPE with ACTION_INSERT opens an
            // empty new-contact form.
            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
            if (deviceHasNativeContactApp(activity, intent)) {
				activity.startActivityForResult(intent, REQUEST_CODE_INSERT_CONTACT);
			}
			else {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						createDeviceErrorDialog(activity);
					}
				});
			}
        }
	}
	
	/**
	 * Returns true when at least one activity resolves the intent. Flags 0 means no extra
	 * filtering of the matches.
	 */
	private boolean deviceHasNativeContactApp(Activity activity, Intent intent) {
		PackageManager manager = activity.getPackageManager();
		List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);
        if (infos != null && infos.size()>0) {
        	return true;
        }
        return false;
	}
	
	private void createDeviceErrorDialog(final Activity activity) {
    	DialogUtil.createGenericErrorDialog(activity, null, null);
    }
	
    /**
     * Despite the name, this opens the contact editor (ACTION_EDIT) for the URI built from
     * contactId. The parent view is not read.
     */
    public void showContact(Activity activity, View parent, long contactId) {

		Uri localContactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setData(localContactUri);
		activity.startActivityForResult(intent, REQUEST_CODE_EDIT_CONTACT);
    }
    
    /**
     * Opens the contact's view screen. It uses the same request code as showContact, so a caller
     * cannot tell the two results apart by code alone.
     */
    public void showContactInViewMode(Activity activity, View parent, long contactId) {
        Uri localContactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(localContactUri);
		activity.startActivityForResult(intent, REQUEST_CODE_EDIT_CONTACT);
    }

    /**
     * Pairs a contact _ID with its LOOKUP_KEY. getLookupUri needs both to build a URI that
     * QuickContact can resolve.
     */
    private class LocalContactKeys{
        long id;
        String lookupKey;

        public LocalContactKeys(long id, String lookupKey){
            this.id = id;
            this.lookupKey = lookupKey;
        }
    }
    
    /**
     * Strips a scheme and a leading plus before searching, then retries with shorter numbers.
     * Example: "tel:+441234567890" gives ':' at 3, then '+' at 4, so tn is "441234567890". When
     * there is no ':', startIndex stays -1 and indexOf('+', -1) searches from 0. If the string
     * ends at the ':' or '+', tn stays the whole raw string.
     */
    private LocalContactKeys getLocalContactKeys(Context context, String rawPhoneNumber) {
        int startIndex = -1;
        int pos = rawPhoneNumber.indexOf(':');
        if (pos >=0) {
            startIndex = pos; // skip a scheme prefix such as "tel:"
        }

        pos = rawPhoneNumber.indexOf('+', startIndex);
        if (pos >=0) {
            startIndex = pos; // skip numbers with international prefixes
        }

        String tn = rawPhoneNumber;

        if (startIndex+1<rawPhoneNumber.length()){
            tn = rawPhoneNumber.substring(startIndex+1);
        }


        LocalContactKeys keys = null;

        String searchTn = tn;

        // retry up to three times, dropping one leading digit each time
        int tries = 0;
        while (keys==null && tries<3 && tn.length()>tries) {
            Log.d("BTVoiceApps","Searching for contact: " + searchTn);
            keys = queryLocalContacts(context, searchTn);
            if (keys != null) {
                return keys;
            }

            // Each retry drops one more leading digit from the stripped number, not from the
            // previous attempt. Example for "441234567890": "441234567890", then "41234567890",
            // then "1234567890". The length guard keeps short numbers such as "12" to at most two
            // attempts.
            tries++;
            searchTn = tn.substring(tries);
        }

        return null;
    }

    
    /**
     * Asks the phone filter URI for rows whose number matches tn and returns the first row's
     * contact id and lookup key. It returns null on a null cursor or an empty result. The finally
     * block closes the cursor even on the early return.
     */
    private LocalContactKeys queryLocalContacts(Context context, String tn) {

        Log.d("BTVoiceApps", "*** TN LOOKUP: "+tn);

        ContentResolver resolver = context.getContentResolver();

        Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(tn));

        Cursor c = null;

        try {

            c = resolver.query(uri, new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY }, null, null, null);
            if (c != null && c.moveToFirst()) {

                return new LocalContactKeys(c.getLong(0),c.getString(1));
            }
        }finally {
            if (c!=null) {
                c.close();
            }
        }

        return null;
    }
	
	public void registerContentObserver(Context context){
		// new Handler() binds to the calling thread's Looper, so this must be called on a thread
		// that has one, such as the main thread. notifyForDescendants true means changes under any
		// child of the contacts URI also notify the observer.
		Handler contactHandler = new Handler();
		mContactsObserver = new ContactChangeObserver(contactHandler, context);
		context.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mContactsObserver);
	}
	
	
	/**
	 * Removes only the observer held in mContactsObserver. A second registerContentObserver call
	 * replaces that field, so only the latest observer is removed here.
	 */
	public void unregisterContentObserver(Context context){
		context.getContentResolver().unregisterContentObserver(mContactsObserver);
	}
	
	protected ContactChangeObserver mContactsObserver;
	
    /**
     * Opens the contact's thumbnail photo stream. It returns null when the contact has no photo,
     * or when BitmapFactory cannot decode the data.
     */
    public Bitmap getLocalContactPhotoBitmap(Context context, long contactId){

         Bitmap photo = null;

        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                contactId);

        InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(context
                .getContentResolver(),
                contactUri);

        if (is != null) {
            photo = decodeAndClose(is);

        }

        return photo;
    }
    
	@TargetApi(14)
    public Bitmap getLocalContactPhotoBitmap(Context context, long contactId, boolean hiRes){
        Bitmap photo = null;
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                contactId);

        InputStream is = null;
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            is = ContactsContract.Contacts.openContactPhotoInputStream(context
                            .getContentResolver(),
                    contactUri, hiRes);
        }else {
            is = ContactsContract.Contacts.openContactPhotoInputStream(context
                            .getContentResolver(),
                    contactUri);
        }

        if (is != null) {
            photo = decodeAndClose(is);

        }

        return photo;
    }
    
    /**
     * Decodes the photo stream into a bitmap and closes it.
     */
    private static Bitmap decodeAndClose(InputStream is) {
        // The stream is closed in finally, so it is released even if decoding throws. An
        // IOException from close is dropped because the bitmap result is already decided.
        try {
            return BitmapFactory.decodeStream(is);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Returns the raw thumbnail bytes rather than a bitmap. The result is null both when the
     * contact has no photo and when reading fails; the read error is only logged.
     */
    public static byte[] getLocalContactPhoto(Context context, long contactId){

        byte[] photo = null;

        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                contactId);

        InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(context
                .getContentResolver(),
                contactUri);

        if (is != null) {
			try {
				photo = StreamUtil.readBytes(is);
			} catch (IOException e) {
				Log.d("BTVoiceApps","Could not read photo for uri: "+contactUri,e);
				e.printStackTrace();
			} finally {
				try {
					is.close();
				} catch (IOException e) {
				}
			}

        }

        return photo;
    }
    
    /**
     * Picks the search by the constraint's shape. Example: "+44" or "0207" goes to the number
     * search, while "Ann", "12a" or null goes to the display-name search. A null constraint lists
     * every contact the name search allows.
     */
    public Cursor getContactsCursor(Context context, CharSequence constraint, boolean filterStarredContacts){

        Cursor c;
        if (constraint!=null && isPhoneNumberSearch(constraint.toString())){
        	Log.d("BTVoiceApps", "Passed phone number validation. Returning number based on phone number");
        	c = getContactsCursorBasedOnNumber(context, constraint, filterStarredContacts);		
        }else{
        	Log.d("BTVoiceApps", "Failed phone number validation. Returning number based on display name. Constraint was: "+constraint);
        	c = getContactsCursorBasedOnDisplayName(context, constraint, filterStarredContacts);
        	// Only the name-search cursor is returned already on its first row. The number-search
        	// cursor is returned before its first row.
        	c.moveToFirst();
        }
        return c;
    }

	
	/**
	 * In first-name mode, this queries the Contacts table for contacts with a phone number, sorted
	 * by display name. Otherwise it queries structured-name rows in the Data table, sorted by
	 * family name. Those rows carry no phone flag, so a second query supplies the allowed contact
	 * ids.
	 */
	private Cursor getContactsCursorBasedOnDisplayName(Context context, CharSequence constraint, boolean filterStarredContacts){
		
		Cursor cur;

		ContentResolver cr = context.getContentResolver();

		Uri contactUri;
		String SORTORDER; 
		String[] PROJECTION;

		StringBuffer selectionBuffer;

		if(getAndroidContactSortOrder(context) == SORT_ORDER_FIRST_NAME){
			contactUri = ContactsContract.Contacts.CONTENT_URI;
			SORTORDER = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
			PROJECTION = new String[] { ContactsContract.Contacts._ID,
					ContactsContract.Contacts.DISPLAY_NAME,
					ContactsContract.Contacts.HAS_PHONE_NUMBER };
			selectionBuffer = new StringBuffer();
			selectionBuffer.append(ContactsContract.Contacts.HAS_PHONE_NUMBER +" ='1'");


		}else{
			contactUri = ContactsContract.Data.CONTENT_URI;
			SORTORDER = ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME + " COLLATE LOCALIZED ASC";
			PROJECTION = new String[] { ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID,
					ContactsContract.Contacts.DISPLAY_NAME,
					ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME };
			selectionBuffer = new StringBuffer();
			selectionBuffer.append(ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'");
		}




		// The constraint becomes a substring match with single quotes doubled, so the SQL literal
		// stays closed. Example: O'Neil becomes like '%O''Neil%'.
		if (constraint != null && !"".equals(constraint)) {

			if (selectionBuffer.length() > 0)
				selectionBuffer.append(" AND ");

			selectionBuffer.append(ContactsContract.Contacts.DISPLAY_NAME_PRIMARY +
					" like '%" + constraint.toString().replace("'","''") + "%'");

			// With a non-empty constraint, starred filtering is appended directly after the name
			// condition. The else branch adds the same condition for an empty constraint.
			if (filterStarredContacts) {

				selectionBuffer.append(" AND " +
						ContactsContract.Contacts.STARRED +" ='1'");
			}

		}else{

			if (filterStarredContacts) {

				if (selectionBuffer.length() > 0){
					selectionBuffer.append(" AND ");

				}

				selectionBuffer.append(ContactsContract.Contacts.STARRED +
						" ='1'");

			}
		}
		
		// The sort-order setting is read again here, which costs a second settings lookup, and it
		// picks which query to run.
		if(getAndroidContactSortOrder(context) == SORT_ORDER_FIRST_NAME){
		cur = cr.query(contactUri,
				PROJECTION,
				selectionBuffer.toString(),
				null,
				SORTORDER);

		}else{
			// limit the name rows to contacts that have a phone number
			Uri phoneContactsUri = ContactsContract.Contacts.CONTENT_URI;
			String[] phoneContactsProjection = new String[]{ContactsContract.Contacts._ID,
					ContactsContract.Contacts.DISPLAY_NAME,
					ContactsContract.Contacts.HAS_PHONE_NUMBER};
			
			StringBuffer phoneContactsSelection = new StringBuffer();
			phoneContactsSelection.append(ContactsContract.Contacts.HAS_PHONE_NUMBER + " ='1'");
			String phoneContactsSortOrder = ContactsContract.Contacts._ID + " COLLATE LOCALIZED ASC";
			
			// Collects the ids of every contact that has a phone number, in ascending _ID order.
			Cursor resolv = cr.query(phoneContactsUri, phoneContactsProjection, phoneContactsSelection.toString(), null, phoneContactsSortOrder);
			List<Integer> contactIds = new ArrayList<Integer>();
			while(resolv.moveToNext()){
				contactIds.add(resolv.getInt(resolv.getColumnIndex(ContactsContract.Contacts._ID)));
			}
			resolv.close();
			
			// Builds a comma-separated IN list from the collected ids. Example: ids 3, 7 and 9
			// give "AND contact_id IN (3, 7, 9)". The separator is skipped after the last id.
			selectionBuffer.append(" AND "+ ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID + " IN (");
			
			for(int i = 0; i < contactIds.size(); i++){
				
				if(i < contactIds.size()-1){
					selectionBuffer.append(contactIds.get(i) + ", ");
				}else{
					selectionBuffer.append(contactIds.get(i));
				}
			}
			
			selectionBuffer.append(")");
			
			cur = cr.query(contactUri, PROJECTION, selectionBuffer.toString(), null, SORTORDER);
		}
		
		
		

		return cur;


	}
	
	/**
	 * Prefix match on the stored number text, taken literally by LIKE. Example: "+44" matches
	 * numbers stored as "+44…". A number stored with spaces, such as "+44 20…", does not match
	 * "+4420". The cursor has no sort order.
	 */
	private Cursor getContactsCursorBasedOnNumber(Context context, CharSequence constraint, boolean filterStarredContacts){
		
		ContentResolver cr = context.getContentResolver();
		// The constraint is concatenated without escaping. getContactsCursor only routes here
		// after isPhoneNumberSearch, so it holds only digits and '+'. As in the name search, a
		// false filterStarredContacts leaves the starred state unfiltered.
		Cursor cr2 = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
				ContactsContract.Contacts.DISPLAY_NAME }, ContactsContract.CommonDataKinds.Phone.NUMBER + " like '" + constraint +"%'" +
				(filterStarredContacts ? " AND " + ContactsContract.Contacts.STARRED + "='1'" : ""), 
				null, null);

		return cr2;
	}
	

	
	/**
	 * The values 1 and 2 are compared with the system setting read by getAndroidContactSortOrder.
	 * Any value other than 1 selects the family-name path.
	 */
	final public static int SORT_ORDER_FIRST_NAME = 1;
	final public static int SORT_ORDER_SURNAME = 2;
	final public static String SORT_ORDER = "android.contacts.SORT_ORDER";
	/**
	 * Matches either a lone "+" or an optional "+" followed by one or more digits. String.matches
	 * requires the whole string to match. Example: "+" and "+44" pass, while "44 20", "12a" and ""
	 * fail.
	 */
	final public static String PHONE_NUMBER_SEARCH_REGEX = "\\+|\\+?\\d+";

	/**
	 * str must not be null. Both callers in this class check for null before calling.
	 */
	static boolean isPhoneNumberSearch(String str) {
		return str.matches(PHONE_NUMBER_SEARCH_REGEX);
	}
	
	/**
	 * Returns the contact's phone numbers in provider order, unformatted. The list is empty when
	 * the contact has none. The id is passed as a bound "?" argument.
	 */
	public List<String> getContactNumbers(Context context, long contactId){
		
		ContentResolver cr = context.getContentResolver();
		Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER};
		Cursor cursor = null;
		List<String> tns = new ArrayList<String>();
		try{
			cursor = cr.query(uri, projection, ContactsContract.Data.CONTACT_ID + "=?", new String[]{String.valueOf(contactId)}, null);
			while(cursor.moveToNext()){			
				String tn =cursor.getString(0); 
				tns.add(tn);
			}
		}finally{
			if(cursor != null)
				cursor.close();
		}
		
		return tns;
	}
	
	/**
	 * Takes the display name from the contact's first phone row. It returns null when the contact
	 * has no phone rows.
	 */
	public String getContactDisplayName(Context context, long contactId){
		
		ContentResolver cr = context.getContentResolver();
		Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		String where = ContactsContract.Data.CONTACT_ID + "=?";
		String[] whereParams = new String[] { String.valueOf(contactId) };
		Cursor cursor = null;
		String displayName = null;
		try{
			cursor = cr.query(uri, null, where, whereParams, null);
			if(cursor.moveToNext()){			
				displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
				 
			}
		}finally{
			if(cursor != null)
				cursor.close();
		}
		
		return displayName;
	}
	
	/**
	 * Each email row becomes an EmailWithType holding the address and a type label localized
	 * through Email.getTypeLabel. The list is empty when the contact has no email.
	 */
	public List<EmailWithType> getContactEmails(Context context, long contactId){
		
		ContentResolver cr = context.getContentResolver();
		Uri uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
		String[] projection = new String[]{ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.DATA};
		Cursor cursor = null;
		List<EmailWithType> tns = new ArrayList<EmailWithType>();
		try{
			cursor = cr.query(uri, projection, ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?", new String[]{String.valueOf(contactId)}, null);
			while(cursor.moveToNext()){			
				String email = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)); 
				int type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
				String label = null;
				if(type == ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM){
					label = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL));
				}
				String typeString = (String)ContactsContract.CommonDataKinds.Email.getTypeLabel(context.getResources(), type, label);
				tns.add(new EmailWithType(email, typeString));
			}
		}finally{
			if(cursor != null)
				cursor.close();
		}
		
		return tns;
	}
	
	/**
	 * 
	 * get a list of numbers with their types for a specific contact
	 */
	public List<ContactDetail>getContactNumbersWithTypes(Context ctxt, long contactId) {
		// Each phone row becomes a ContactDetail with contact id, phone row id, localized label,
		// raw type and number. The custom label is read only for TYPE_CUSTOM because other types
		// map to a built-in label. Example: TYPE_MOBILE gives the localized "Mobile", while
		// TYPE_CUSTOM with label "Boat" gives "Boat".
		ContentResolver resolver = ctxt.getContentResolver();
		String projection[]		 = {Phone.NUMBER, Phone.TYPE, Phone.STARRED, Phone.LABEL, Phone._ID};
		Cursor cur 				 = null;
		List<ContactDetail> numbersList = new ArrayList<ContactDetail>();
		
		try {
			cur = resolver.query(Phone.CONTENT_URI, projection, Phone.CONTACT_ID+" = ?",
					new String[]{String.valueOf(contactId)}, null);
			
			while(cur.moveToNext()) {
				String number = cur.getString(cur.getColumnIndex(Phone.NUMBER));
				int type      = cur.getInt(cur.getColumnIndex(Phone.TYPE));
				String label  = null;
				if(type == Phone.TYPE_CUSTOM)
					label = cur.getString(cur.getColumnIndex(Phone.LABEL));
				long phoneId  = cur.getLong(cur.getColumnIndex(Phone._ID));
				String typeString = (String)Phone.getTypeLabel(ctxt.getResources(), type, label);
				
				ContactDetail contactDetail = new ContactDetail(contactId, phoneId, typeString, type, number);
				numbersList.add(contactDetail);
			}
		}
		finally{
			if (cur != null) {
				cur.close();
			}
		}
		
		return numbersList;
	}
	
	/**
	 * This will get all of the phone details for a specific 
	 * contact. 
	 */
	public List<ContactDetail> getAllPhoneDetailsForContact(Context ctxt, long contactId){
		
		// Returns the same kind of detail as getContactNumbersWithTypes, but reads the generic
		// Data table. For phone rows DATA1 holds the number, DATA2 the type and DATA3 the custom
		// label. The four-argument ContactDetail used here does not carry the raw type.
		ContentResolver resolver = ctxt.getContentResolver();
		String projection[]      = new String[] {
									ContactsContract.Data._ID,
									ContactsContract.Data.DATA1, 
									ContactsContract.Data.DATA2, 
									ContactsContract.Data.DATA3, 
									ContactsContract.Contacts.DISPLAY_NAME };
		
		Cursor cur               = null;
		List<ContactDetail> numbersList = new ArrayList<ContactDetail>();
		
		try {
			
			cur = resolver.query(ContactsContract.Data.CONTENT_URI, projection, 
								 ContactsContract.Data.CONTACT_ID+"=? AND "+ContactsContract.Data.MIMETYPE+
								 "='"+ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE+"'",
								 new String[]{String.valueOf(contactId)}, null);
			
			while(cur.moveToNext()) {
				long id       = cur.getLong(cur.getColumnIndex(ContactsContract.Data._ID));
				String number = cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA1));
				int type      = cur.getInt(cur.getColumnIndex(ContactsContract.Data.DATA2));
				String label  = null;
				if(type == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
					label = cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA3));
				
				String typeString = (String)ContactsContract.CommonDataKinds.Phone.getTypeLabel(ctxt.getResources(), type, label);
				
				ContactDetail contactDetail = new ContactDetail(contactId, id, typeString, number);
				numbersList.add(contactDetail);
			}
		}
		finally{
			if (cur != null) {
				cur.close();
			}
		}
		
		return numbersList;
	}
	
	/**
	 * This method gets the phone/numbers details that are Home Assist 
	 * favourites, using the constraint to filter by. No number is
	 * currently treated as a favourite, so the returned list is empty.
	 */
	public List<ContactDetail>getPhoneDetailsWhichAreHAFavouritesUsingConstraint(Context ctxt,  
																				 CharSequence constraint) {
		
		ContentResolver resolver = ctxt.getContentResolver();
		Uri contactUri           = ContactsContract.Data.CONTENT_URI;
		String SORTORDER         = ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
		String[] PROJECTION      = {ContactsContract.CommonDataKinds.Phone.CONTACT_ID, 
								    ContactsContract.CommonDataKinds.Phone._ID,
									Phone.NUMBER, Phone.TYPE, Phone.LABEL, 
									ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME};
		// Limiting rows to the phone MIME type means each row is one phone number, joined with its
		// contact's display name.
		StringBuffer selectionBuffer = new StringBuffer(ContactsContract.Data.MIMETYPE)
											.append("='")
											.append(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
											.append("'");
		
		
		// If constraint is further specified append filter
		if (constraint != null && !"".equals(constraint)) {
			
			// Construct your filter criteria based on the type
			if (isPhoneNumberSearch(constraint.toString())) {
				// A number-shaped constraint is a prefix match on the number. Any other constraint
				// is a quote-escaped substring match on the display name, as in
				// getContactsCursorBasedOnDisplayName.
				selectionBuffer.append(" AND ").append(ContactsContract.CommonDataKinds.Phone.NUMBER)
					.append(" like '").append(constraint.toString()).append("%'");
				
			} else {
				selectionBuffer.append(" AND ")
					.append(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME).append(" like '%")
					.append(constraint.toString().replace("'", "''"))
					.append("%'");
			}
		}
		
		
		List<ContactDetail> numbersList = new ArrayList<ContactDetail>();
		Cursor c = null;
	    try {
	    		
	        c = resolver.query(contactUri, PROJECTION, selectionBuffer.toString() , null , SORTORDER);
	         
	        while(c.moveToNext()){
	        	
	        	long phoneId  = c.getLong(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
	        	long contactId = c.getLong(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
	        	
	        	boolean isLocalFav = false;
	        		
	        	// Insert into array
	        	if (isLocalFav) {
	        		
	        		String number = c.getString(c.getColumnIndex(Phone.NUMBER));
	        		int type      = c.getInt(c.getColumnIndex(Phone.TYPE));
	        		String label  = null;
	        		if(type == Phone.TYPE_CUSTOM)
	        			label = c.getString(c.getColumnIndex(Phone.LABEL));
	        		String typeString = (String)Phone.getTypeLabel(ctxt.getResources(), type, label);
	        		
	        		String displayName = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
	        		
	        		ContactDetail contactDetail = new ContactDetail(contactId, phoneId, typeString, number);
	        		contactDetail.setFullname(displayName);
	        		numbersList.add(contactDetail);
	        		
	        		
	        	}
	        	
	        }
	       
	    }finally {
	        if (c != null)  c.close();
	    }
		
		
		return numbersList;
	}
	
	/**
	 * Will get information about the phone number.
	 */
	public ContactDetail getPhoneDetails(Context ctxt, long contactId, long contactPhoneId) {
		
		// The row must match both ids and be a phone row. If nothing matches, the result is null.
		// An IllegalArgumentException from the query or cursor is logged, and null is returned in
		// that case too.
		ContentResolver resolver = ctxt.getContentResolver();
		String projection[] = {ContactsContract.Data.DATA1, 
								 ContactsContract.Data.DATA2, 
								 ContactsContract.Data.DATA3,
								 ContactsContract.Contacts.DISPLAY_NAME };
				
	    Cursor cur = null;
	    ContactDetail contactDetail = null;
	        
			try {
			    	
				cur = resolver.query(ContactsContract.Data.CONTENT_URI, projection,
			    						 ContactsContract.Data.CONTACT_ID+"=? AND "+
			    						 ContactsContract.Data._ID +"=? AND "
			    						 +ContactsContract.Data.MIMETYPE+
			    						 "='"+ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE+"'",
			    						 new String[]{String.valueOf(contactId), String.valueOf(contactPhoneId)},
			    						 null);
				
				if(cur.moveToFirst()) {
					String number = cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA1));
					int type      = cur.getInt(cur.getColumnIndex(ContactsContract.Data.DATA2));
					String label  = null;
					if(type == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
						label = cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA3));
					
					String typeString = (String)ContactsContract.CommonDataKinds.Phone.getTypeLabel(ctxt.getResources(), type, label);
					
					// The display name comes from the joined Contacts columns on the Data row and
					// is stored as the detail's full name.
					String displayName = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
	        		
	        		contactDetail = new ContactDetail(contactId, contactPhoneId, typeString, number);
	        		contactDetail.setFullname(displayName);
				}
		    }  
	    	catch (IllegalArgumentException e) {
		    	Log.e("BTVoiceApps", "ContactsManager:Missing contact details", e);
		    }finally {
		        if (cur != null)  cur.close();
		    }
		
		return contactDetail;
	}
	
	/**
	 * Sets a contact as a favourite
	 */
	public void setContactAsFavorite(Context ctxt, long contactId)  throws Exception{
		// Writes 1 to STARRED. The declared Exception passes through anything thrown by the
		// resolver.
		toggleFavorite(ctxt, contactId, SET_FAVORITE);
	}
	
	/**
	 * Remove a contact as a favourite
	 */
	public void unsetContactAsFavorite(Context ctxt, long contactId) throws Exception {
		// Writes 0 to STARRED.
		toggleFavorite(ctxt, contactId, UNSET_FAVORITE);
	}
	
	/**
	 * Method executes actual DB update statement
	 */
	private void toggleFavorite(Context ctxt, long contactId, int toggle) throws Exception {
		ContentResolver resolver = ctxt.getContentResolver();
		ContentValues values = new ContentValues();
		// Set in database
		values.put(ContactsContract.Contacts.STARRED, toggle);
		// Updates the single Contacts row whose _ID equals contactId. When no row matches, nothing
		// changes and no error is raised, because the update count is not checked.
		resolver.update(ContactsContract.Contacts.CONTENT_URI, values, 
						ContactsContract.Contacts._ID+" = ?", new String[]{String.valueOf(contactId)});
	}
	
	/**
	 * Method checks if a contact is a favourite
	 */
	public boolean isContactAFavorite(Context ctxt, long contactId) {
		// Only a STARRED value of exactly 1 counts as a favourite. An unknown contact id gives
		// false.
		ContentResolver resolver = ctxt.getContentResolver();
		String projection[]     = {ContactsContract.Contacts.STARRED};
	    Cursor cur = null;
	    boolean isFavorite = false;
			try {
			    
				cur = resolver.query(ContactsContract.Contacts.CONTENT_URI, projection,
			    						 ContactsContract.Contacts._ID+" = ?",
			    						 new String[]{String.valueOf(contactId)},
			    						 null);
					
				
				if(cur.moveToFirst()) {
					int starredInt = cur.getInt(0);
					if (starredInt == 1) {
						isFavorite = true;
					} else {
						isFavorite = false;
					}
					
				}
		    } finally {
		        if (cur != null)  cur.close();
		    }
		
		return isFavorite;
	}
	
    /**
     * Rebuilds the cache from every phone row in the provider. It keeps numbers longer than one
     * character and uses the number as the name when the name is blank, so each entry has display
     * text. The lists are filled while the lock is held, so synchronized readers never see them
     * half built. Java monitors are reentrant, so the call from inside
     * getAndroidPersonIdIndexForPhoneNumber's lock does not block.
     */
    public void cacheAndroidContactPhoneNumberLookupInformation2(Context context) {
    	Cursor c = null;
    	try {
    		
    		synchronized(this) {
    			mContactPersonIds = new ArrayList<Integer>();
    			mContactPhoneNumbers = new ArrayList<String>();
    			mContactNames = new ArrayList<String>();
    			
    			String[] projection = new String[] { Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER };
    			c = context.getContentResolver().query(Phone.CONTENT_URI, projection, null, null, null);
    			while (c != null && c.moveToNext()) {
    				String number = c.getString(2);
    				// Threshold example: "12" is cached here, while the legacy variant below needs
    				// at least six characters.
    				if (number != null && !"".equals(number) && number.length()>1) {
    					mContactPersonIds.add(c.getInt(0));
    					String sName = c.getString(1);
    					if (sName == null || sName.equals(""))
    						sName = number;
    					mContactNames.add(sName);
    					mContactPhoneNumbers.add(number);
    				}
    			}
    		}
    	} finally {
    		if (c != null)
    			c.close();
    	}
    }
    
    /**
     * Same rebuild, but through the legacy Contacts.Phones provider. The cached ids are therefore
     * legacy person ids, and numbers need more than five characters.
     */
    public void cacheAndroidContactPhoneNumberLookupInformation(Context context) {
    	Cursor c = null;
    	try {
    		
    		synchronized(this) {
    			mContactPersonIds = new ArrayList<Integer>();
    			mContactPhoneNumbers = new ArrayList<String>();
    			mContactNames = new ArrayList<String>();
    			
    			String[] projection = new String[] { Contacts.Phones.PERSON_ID, Contacts.PeopleColumns.NAME, Contacts.PhonesColumns.NUMBER };
    			c = context.getContentResolver().query(Contacts.Phones.CONTENT_URI, projection, null, null, null);
    			while (c != null && c.moveToNext()) {
    				String number = c.getString(2);
    				if (number != null && !"".equals(number) && number.length()>5) {
    					mContactPersonIds.add(c.getInt(0));
    					String sName = c.getString(1);
    					if (sName == null || sName.equals(""))
    						sName = number;
    					mContactNames.add(sName);
    					mContactPhoneNumbers.add(number);
    				}
    			}
    		}
    	} finally {
    		if (c != null)
    			c.close();
    	}
    }
	
    
    /**
     * Setting the lists to null makes the next getAndroidPersonIdIndexForPhoneNumber call reload
     * them from the provider.
     */
    public void clearAndroidContactCache() {
    	synchronized(this) {
    		mContactPersonIds = null;
    		mContactPhoneNumbers = null;
    		mContactNames = null;
    	}
    }
	
    /**
     * Resolves a number through the cache. The id and name are copied out under the lock, so a
     * concurrent clear or rebuild cannot shift them. The photo and type queries then run without
     * holding the lock.
     */
    public LocalAndroidContact getAndroidContact(Context context, String phone) {
    	Cursor c = null;
    	try {
    		int personIdIndex;
    		int personId = 0;
    		String name = null;
    		synchronized(this) {
    			personIdIndex = getAndroidPersonIdIndexForPhoneNumber(context,phone);
    			if (personIdIndex >= 0) {
    				personId = mContactPersonIds.get(personIdIndex);
    				name = mContactNames.get(personIdIndex);
    			}
    		}
    		if (personIdIndex >= 0) 
    		{
				
				// Takes the photo blob from the contact's first photo row. It stays null when
				// the query returns no row.
				c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] {ContactsContract.CommonDataKinds.Photo.PHOTO}, ContactsContract.Data.CONTACT_ID+"=? AND "+ContactsContract.Data.MIMETYPE+"=?", new String[]{String.valueOf(personId), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE}, null);
				byte[] photo = null;
				if(c.moveToFirst())
					photo = c.getBlob(0);
					
				LocalAndroidContact contact = new LocalAndroidContact(personId, name, photo);
				// getContactPhoneType gives "mobile", "home", "work" or "other" for a matched row.
				// It gives "Other" when its own lookup finds no row.
				contact.setType(getContactPhoneType(context, phone));
				
	    		return contact;
    		} else {
    			// For an unknown number, formatting is attempted with PhoneNumberFormatter. Any
    			// exception leaves the raw number in place, then PhoneNumberUtils.formatNumber
    			// formats the result as the display name. The type is an empty string.
    			LocalAndroidContact mUnknownContact = new LocalAndroidContact();
    			PhoneNumberFormatter pnf = new PhoneNumberFormatter(phone);
    			String formattedPhoneNumber = phone;
    			try {
    				formattedPhoneNumber = pnf.getFormatted();  // didn't want this to stop application.
    			} catch (Exception e) {
    				
    			}
    			mUnknownContact.setName(PhoneNumberUtils.formatNumber(formattedPhoneNumber));
    			mUnknownContact.setType("");
    			return mUnknownContact;
    		}
    	} finally {
    		if (c != null)
    			c.close();
    	}
    }
	
	/**
	 * Method will do a contact lookup based on the phone number passed in. If it is not
	 * found then the contact carries the formatted number as its name.
	 */
	public LocalAndroidContact getAndroidContactBasedOnPhoneNumber(Context context, String phone) {
		// A null or empty phone returns a blank contact without querying. Otherwise the first
		// PhoneLookup match supplies the name, a localized type label and the photo bytes, and
		// PhoneLookup._ID is used as the contact id. With no match, the name is the formatted
		// number and the type is "".
		LocalAndroidContact contact = new LocalAndroidContact();
		
		if(phone == null || phone.length() < 1)
			return contact;
		
		Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
		
		Cursor c = null;
		try{
			c = context.getContentResolver().query(lookupUri, new String[]{PhoneLookup.DISPLAY_NAME, PhoneLookup._ID, PhoneLookup.TYPE}, null, null, null);
			if(c.moveToFirst()){
				contact.setName(c.getString(c.getColumnIndex(PhoneLookup.DISPLAY_NAME)));
				int pType = c.getInt(c.getColumnIndexOrThrow(PhoneLookup.TYPE));
				contact.setType(context.getString(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(pType)));
				contact.photo = getLocalContactPhoto(context, c.getInt(c.getColumnIndex(PhoneLookup._ID)));
				contact.id = c.getInt(c.getColumnIndex(PhoneLookup._ID));
			}else{
				contact.setName(PhoneNumberUtils.formatNumber(phone));
				contact.setType("");
			}
		}finally{
			if(c != null)
				c.close();
		}
		
		return contact;


	}
	
	/**
	 * Reads the system setting named by SORT_ORDER. When it is absent, first-name order is
	 * returned. Example: a stored 2 sends getContactsCursorBasedOnDisplayName to the family-name
	 * path.
	 */
	public int getAndroidContactSortOrder(Context ctx){
		try {
			return Settings.System.getInt(ctx.getContentResolver(), SORT_ORDER);
		} catch (SettingNotFoundException e) {
			return SORT_ORDER_FIRST_NAME;
		}
	}
	

	
	/**
	 * Maps the first PhoneLookup match to a fixed English lowercase word. It returns "Other" with
	 * a capital only when the lookup finds no row.
	 */
	private String getContactPhoneType(Context cont, String phoneNumber){
		String phType = "Other";
		Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
		Cursor c = null;
		try{
			c = cont.getContentResolver().query(lookupUri, new String[]{PhoneLookup.TYPE}, null, null, null);
			if(c.moveToNext()){
				int pType = c.getInt(c.getColumnIndexOrThrow(PhoneLookup.TYPE));
				if(pType == Phone.TYPE_MOBILE)
					phType = "mobile";
				else if	(pType == Phone.TYPE_HOME)
					phType = "home";
				else if	(pType == Phone.TYPE_WORK)
					phType = "work";
				else 
					phType = "other";
			}
		}finally{
			if(c != null)
				c.close();
		}
		
		return phType;
		
	}

    /**
     * Finds the index of the calling number in the cached
     * android contact lookup information
     * @param phone
     * @return the index into the cached lists, or -1 if not found
     */
     protected int getAndroidPersonIdIndexForPhoneNumber(Context context, String phone) {
    	// The null check runs inside the lock and fills the cache lazily with the
    	// ContactsContract variant. The scan returns the first number that
    	// PhoneNumberUtils.compare treats as equal, so for duplicate numbers the earliest cached
    	// contact wins.
    	synchronized(this) {
	    	if (mContactPhoneNumbers == null) {
	    		cacheAndroidContactPhoneNumberLookupInformation2(context);
	    	}
	    	for (int i=0; i<mContactPhoneNumbers.size(); i++ ) {
	    		// PhoneNumberUtils.compare matches loosely, ignoring formatting characters such as
	    		// spaces and dashes, so the cached and the incoming number need not be written the
	    		// same way.
	    		if (PhoneNumberUtils.compare(phone, mContactPhoneNumbers.get(i)))  {
	    			return i;
	    		}
	    	}
	    	return -1;
    	}
    }
	

	
	/**
	 * Static lookup by number that needs no instance. Unlike getAndroidContactBasedOnPhoneNumber,
	 * it maps the type to fixed lowercase words. When the cursor is null or empty, it returns the
	 * contact with no name or type set.
	 */
	public static LocalAndroidContact getContactByNumberNew(Context context, String number){
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        LocalAndroidContact contact = new LocalAndroidContact();

        if(number == null || number.length() < 1)
        	return contact;
        
        ContentResolver contentResolver = context.getContentResolver();
        Cursor c = contentResolver.query(uri, null, null, null, null);

        try {
            // The cursor is left open across the null check so that the finally block always
            // closes it.
            if (c != null && c.getCount() > 0) {
                c.moveToNext();

                // moveToFirst rewinds to the first row after the moveToNext above, so the first
                // match is the one read.
                if(c.moveToFirst()){
    				contact.setName(c.getString(c.getColumnIndex(PhoneLookup.DISPLAY_NAME)));
    				int pType = c.getInt(c.getColumnIndexOrThrow(PhoneLookup.TYPE));
    				if(pType == Phone.TYPE_MOBILE)
    					contact.setType("mobile");
    				else if	(pType == Phone.TYPE_HOME)
    					contact.setType("home");
    				else if	(pType == Phone.TYPE_WORK)
    					contact.setType("work");
    				else 
    					contact.setType("other");
    				contact.photo = getLocalContactPhoto(context, c.getInt(c.getColumnIndex(PhoneLookup._ID)));
    				contact.id = c.getInt(c.getColumnIndex(PhoneLookup._ID));
    				
    			}else{
    				contact.setName(PhoneNumberUtils.formatNumber(number));
    				contact.setType("");
    			}
            }
        } finally {
        	  if (c != null) c.close();
        }

        return contact;
    }
	
	
	
}
