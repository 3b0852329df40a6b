/*
 * Groups contact rows from a cursor into alphabetical sections and serves them to a sectioned list
 * with pinned headers. Sections are keyed by the first letter of either the full name or the
 * surname. The all list holds the sections in order, and each flat list position is mapped to its
 * section and item by adding up section sizes. Filtering queries a new cursor off the UI thread,
 * regroups it with copyFromCursor, and swaps all in when the results are published. A non-empty
 * constraint sets filteringResults, which hides both the inline and the pinned section headers.
 */
package com.bt.voiceapps.core.view;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bt.voiceapps.core.R;
import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.contacts.ContactDetail;
import com.bt.voiceapps.core.contacts.ContactManager;
import com.foound.widget.AmazingAdapter;

import java.util.ArrayList;
import java.util.List;

public class ContactsAdapter extends AmazingAdapter implements Filterable {

	private final Context mContext;
	/**
	 * Sections in cursor order. Each pair holds an upper-cased first letter, or "" when the name
	 * is missing, plus the contacts under it. The filter replaces the whole list at once.
	 */
	private List<Pair<String, List<ContactDetail>>> all = null;
	private Bitmap unknownImage;
    /**
     * Set by performFiltering to true for a non-empty constraint.
     */
    private boolean filteringResults = false;
    /**
     * True keys sections on the full name, false on the surname. It is read once from the device's
     * contact sort order and reused by every filter run.
     */
    private boolean mSortFirstname = true;
    /**
     * Passed to the contact query when filtering. It also decides whether the detail arrow on each
     * row is visible.
     */
    private boolean filterStarredContacts;
	
	/**
	 * The cursor is read only here and is not kept or closed by the adapter. The placeholder
	 * bitmap is decoded once and shared by every row that has no photo.
	 */
	public ContactsAdapter(Context context, Cursor contactCursor) {
		mContext = context;

		
		mSortFirstname = (ContactManager.getInstance().getAndroidContactSortOrder(context) ==
					ContactManager.SORT_ORDER_FIRST_NAME);
		
		
		this.all = copyFromCursor(contactCursor, false,mSortFirstname);
		
		unknownImage = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.profile_pic);

	}

	@Override
	public int getCount() {
		int res = 0;
        if (all == null)
        {
            res = 0;
        }
        else
        {
            for (int i = 0; i < all.size(); i++) {
                res += all.get(i).second.size();
            }
        }
		return res;
	}

	@Override
	public ContactDetail getItem(int position) {
		int c = 0;
		for (int i = 0; i < all.size(); i++) {
			if (position >= c && position < c + all.get(i).second.size()) {
				return all.get(i).second.get(position - c);
			}
			c += all.get(i).second.size();
		}
		return null;
	}

	@Override
	public long getItemId(int i) {
		// The flat position doubles as the id, so ids change when filtering regroups the list.
		return i;
	}

	@Override
	protected void onNextPageRequested(int page) {
	}

	@Override
	protected void bindSectionHeader(View view, int position,
			boolean displaySectionHeader) {
		// The header is shown only where the base class asks for it, and never while showing
		// filtered results.
		if (displaySectionHeader && !filteringResults) {
			view.findViewById(R.id.contact_list_header).setVisibility(View.VISIBLE);
			TextView lSectionTitle = (TextView) view.findViewById(R.id.contact_list_header);
			lSectionTitle.setText(getSections()[getSectionForPosition(position)]);
		} else {
			view.findViewById(R.id.contact_list_header).setVisibility(View.GONE);
		}
	}

	@Override
	public View getAmazingView(int position, View convertView, ViewGroup parent) {
		View res = convertView;
		if (res == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			res = inflater.inflate(getLayout(), null);
		}

		TextView lName = (TextView) res.findViewById(R.id.name);
		// The position is captured as final so the arrow's click listener can report it later.
		final int pos=position;
		final ContactDetail contactDetail=getItem(pos);
		lName.setText(contactDetail.getFullname());

		ContactManager mManager = ContactManager.getInstance();
		ImageView contactPhoto = (ImageView) res.findViewById(R.id.contact_photo_img);
		// The photo is fetched on every bind and scaled to 72x72. If there is no photo, or it
		// cannot be resized, the placeholder is used.
		byte[] photo = mManager.getLocalContactPhoto(mContext, contactDetail.getContactId());
		if (photo == null) {
            contactPhoto.setImageBitmap(unknownImage);
		} else {
            Bitmap resizedBitmap = VoiceApplication.getResizedBitmap(photo,72,72);
			if(resizedBitmap == null) {
                contactPhoto.setImageBitmap(unknownImage);
			} else {
                contactPhoto.setImageBitmap(resizedBitmap);
			}
		}
		
		ImageView mContactDetailArrow = (ImageView) res.findViewById(R.id.arrow_button);
		if(mContactDetailArrow != null)
		{
			mContactDetailArrow.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Requires the context to be a ContactsActivity. It receives the flat list
					// position, not a contact id.
					ContactsActivity a = (ContactsActivity)mContext; 
					a.showContactInfo(pos,false);
					
				}
			});
			
			if(getFilterStarredContacts())
			{
				mContactDetailArrow.setVisibility(View.VISIBLE);
			}
			else
			{
				mContactDetailArrow.setVisibility(View.GONE);
			}
		}
		return res;
	}

	/**
	 * Subclasses can override this to inflate a different row layout.
	 */
	protected int getLayout() {
		return R.layout.contact_list_item;
	}

	@Override
	public void configurePinnedHeader(View header, int position, int alpha) {
		TextView lSectionHeader = (TextView)header.findViewById(R.id.lsheader);
		String[] sections = getSections();
		int sectionForPosition = getSectionForPosition(position);
		String t = sections[sectionForPosition];
		lSectionHeader.setText(t);

		lSectionHeader.setVisibility(View.VISIBLE);
	}

	@Override
	public int getPositionForSection(int _section) {
		// Out-of-range sections are clamped to the first or last section. For example, with 4
		// sections, section 9 becomes 3, and the result is the combined size of sections 0 to 2.
		if (_section < 0) _section = 0;
		if (_section >= all.size()) _section = all.size() - 1;
		int c = 0;
		for (int i = 0; i < all.size(); i++) {
			if (_section == i) { 
				return c;
			}
			c += all.get(i).second.size();
		}
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Uses the same running-offset walk as getItem and falls back to section 0 past the end.
		int c = 0;
		for (int i = 0; i < all.size(); i++) {
			if (position >= c && position < c + all.get(i).second.size()) {
				return i;
			}
			c += all.get(i).second.size();
		}
		return 0;
	}

	@Override
	public String[] getSections() {
		// Titles are in section order, so an index from getSectionForPosition picks the matching
		// title.
		String[] res = new String[all.size()];
		for (int i = 0; i < all.size(); i++) {
			res[i] = all.get(i).first;
		}
		return res;
	}
    @Override
    public int getPinnedHeaderState(int position) {
        return filteringResults ? PINNED_HEADER_GONE : super.getPinnedHeaderState(position);

    }
	/**
	 * A new section starts whenever a row's letter differs from the previous row's letter. The
	 * cursor must therefore be sorted so equal letters are adjacent; otherwise one letter yields
	 * several sections. For example, rows Anna(1), Anna(1), Ben(2), Bob(3) become [("A",[Anna]),
	 * ("B",[Ben, Bob])]. An empty cursor gives an empty list. The last open section is added after
	 * the loop.
	 */
	public static List<Pair<String, List<ContactDetail>>> copyFromCursor(Cursor cur,boolean isPhoneNumberSearch,boolean sortFirstname) {
		List<Pair<String, List<ContactDetail>>> all = new ArrayList<Pair<String, List<ContactDetail>>>();		
		if (cur.moveToFirst()) {
			long l=System.currentTimeMillis();
			Pair<String, List<ContactDetail>> pair = null;
			String lastSection = null;
            long lastContactId = 0;
			do {
				ContactDetail md = getComposerFromCursor(cur, isPhoneNumberSearch);
                // A missing or empty name puts the contact in the "" section.
                String currentSection = "";
                if(sortFirstname)
                {
                    if(md.getFullname()!=null && !"".equals(md.getFullname())) {
                        currentSection = md.getFullname().substring(0, 1).toUpperCase();
                    }
                }
                else
                {
                    if(md.getSurname()!=null && !"".equals(md.getSurname())) {
                        currentSection = md.getSurname().substring(0, 1).toUpperCase();
                    }
                }
                long currentContactId = md.getContactId();
                // Consecutive rows of the same contact are only added once
                if(currentContactId!=lastContactId) {
                    if (currentSection.equals(lastSection)) {
                        pair.second.add(md);
                    } else {
                        if (pair != null) {
                            all.add(pair);
                        }
                        List<ContactDetail> currentSectionItems = new ArrayList<ContactDetail>();
                        currentSectionItems.add(md);
                        pair = new Pair<String, List<ContactDetail>>(currentSection, currentSectionItems);
                    }
                    lastSection = currentSection;
                    lastContactId = currentContactId;
                }
			} while (cur.moveToNext());
			all.add(pair);
			Log.d("BTVoiceApps", "ContactsAdapter::copyFromCursor time taken to process (mS)=" + (System.currentTimeMillis() - l) + " number of contacts=" + all.size());
		}
		return all;
	}
	
	/**
	 * For phone-number searches the id comes from the CONTACT_ID column. Otherwise column 0 is
	 * taken as the contact id. The surname is read only if a FAMILY_NAME column exists and is null
	 * otherwise. DISPLAY_NAME is passed as the first name.
	 */
	private static ContactDetail getComposerFromCursor(Cursor cur, boolean isPhoneNumberSearch) {
		long id = 0;
		if(isPhoneNumberSearch) {
			id = cur.getLong(cur.getColumnIndex(ContactsContract.Data.CONTACT_ID));
		}
		else {
			id = cur.getLong(0);
		}
		String firstName = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
		String surname = null;

        int surNameColumn = cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);

		if (surNameColumn > -1) {
			surname = cur.getString(surNameColumn);
		}

		return new ContactDetail(id,  firstName, surname);		
	}
	
	public boolean isFilteringResults()
	{
		return filteringResults;
	}
    public void setFilterStarredContacts(boolean b) {
        filterStarredContacts = b;
    }
    public boolean getFilterStarredContacts() {
        return filterStarredContacts;
    }
	

	@Override
	public Filter getFilter()
	{
		
		// A new Filter is created on each call. The framework runs performFiltering on a worker
		// thread and publishResults on the UI thread.
		return new Filter()
				{

					@Override
					protected void publishResults(CharSequence constraint,
							FilterResults results) {
                        // The sections are replaced on the UI thread before the list is told to
                        // redraw.
                        all = (List<Pair<String, List<ContactDetail>>>)results.values;
						notifyDataSetChanged();
					}

					@Override
					protected FilterResults performFiltering(CharSequence constraint) {
						VoiceApplication myAppClass = (VoiceApplication) mContext.getApplicationContext();

                        // The constraint counts as a phone search when it is a lone "+" or digits
                        // with an optional leading "+", such as "+44" or "0207" but not "12a".
                        // This only changes how copyFromCursor reads contact ids.
                        boolean isPhoneNumberSearch = (constraint.toString().matches("\\+|\\+?\\d+")) ? true : false;
						
						Cursor c = ContactManager.getInstance().getContactsCursor(mContext, constraint, getFilterStarredContacts());

                        List<Pair<String, List<ContactDetail>>> filteredResults = copyFromCursor(c,isPhoneNumberSearch, mSortFirstname);

						// The cursor can be closed here because its rows have already been copied
						// into filteredResults.
						if(c != null)
						{
							c.close();
							c = null;
						}
						FilterResults res = new FilterResults();
						res.values = filteredResults;

						// An empty constraint turns the normal section headers back on.
						if(constraint == null || "".equals(constraint))
						{
							filteringResults = false;
						}
						else
						{
							filteringResults = true;
						}

						return res;
					}

				};
	}

}
