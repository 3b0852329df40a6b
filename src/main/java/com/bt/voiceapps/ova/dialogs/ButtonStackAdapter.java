/*
 * Supplies one row per label for a vertical list of buttons, drawing each row from parallel
 * arrays: the label, an optional left icon, a shared gravity and a disabled flag. The disabled
 * flags feed both the list's tap handling through isEnabled and each row's look in getView, so a
 * greyed row is also one that cannot be tapped.
 */
package com.bt.voiceapps.ova.dialogs;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bt.voiceapps.ova.R;

class ButtonStackAdapter extends ArrayAdapter<String>
{
	Activity       	mActivity;
	String[]       	mItems;
	int 			mButtonAlignment;
	boolean 		mItemsDisabled[];
	int[] 			mIconResID;
	
	public ButtonStackAdapter( Activity activity, 
			                   String[] items,
			                   boolean[] itemsDisabled, 
			                   int[] iconResID, 
			                   int buttonAlignment)
	{
		super(activity, R.layout.dialog_button_item, items);
		mActivity = activity;
		mItems    = items;
		// A null array becomes all false, so every row starts enabled; the same applies to icons
		// below, where all zeros means no icon.
		if (itemsDisabled == null)
			mItemsDisabled = new boolean[mItems.length];
		else
			mItemsDisabled = itemsDisabled;
		
		if (iconResID == null)
			mIconResID = new int[mItems.length];
		else
			mIconResID = iconResID;
		
		mButtonAlignment = buttonAlignment;
	}
	
	@Override
    public boolean areAllItemsEnabled()
    {
        // Returning false makes the list ask isEnabled for each row instead of treating every row
        // as tappable.
        return false;
    }
	
	@Override
    public boolean isEnabled(int pos)
    {
		return !mItemsDisabled[pos];
    }
	
	@Override
	public View getView( int position, 
			             View convertView, 
			             ViewGroup parent)
	{
		LayoutInflater inflater = mActivity.getLayoutInflater();
		View row = convertView;
		
		// A recycled row comes back with its old settings, so every property below is set on each
		// call, including the cleared icon and the transparent background, or a row would keep
		// another item's look.
		if ( row == null )
		{
			row = inflater.inflate(R.layout.dialog_button_item, null);
		}
		
		TextView butText = (TextView) row.findViewById(R.id.title);
		butText.setText(mItems[position]);
		butText.setGravity(mButtonAlignment);
		
		if (mIconResID[position] > 0)
			butText.setCompoundDrawablesWithIntrinsicBounds( mIconResID[position], 0, 0, 0 );
		else
			butText.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0 );
		
		View bg = row.findViewById(R.id.background);
		bg.setBackgroundColor(mItemsDisabled[position] ? Color.LTGRAY : Color.TRANSPARENT);
		butText.setEnabled(!mItemsDisabled[position]);
		
		return(row);
	}
}
