/*
 * Feeds a single-choice list: one checkable row per option, with an optional left icon, a shared
 * gravity and a disabled flag, plus one selected index that decides which row is drawn checked.
 * The owning dialog writes the index on each tap and reads it back on confirm; the index is only
 * stored here, so rows show a change only after the list redraws them.
 */
package com.bt.voiceapps.ova.dialogs;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.bt.voiceapps.ova.R;

class RadioButtonStackAdapter extends ArrayAdapter<String>
{
	Activity       	mActivity;
	String[]       	mOptions;
	int 			mOptionAligment;
	boolean 		mItemsDisabled[];
	int[] 			mIconResID;
	/**
	 * Starts at 0, so the first option shows as checked before any tap, even if that option is
	 * disabled.
	 */
	int             mSelectedOptionIndex;
	
	public RadioButtonStackAdapter( Activity activity, 
			                        String[] options,
			                        boolean[] items_disabled, 
			                        int[] icon_res_id, 
			                        int option_alignment)
	{
		super(activity, R.layout.dialog_radiobutton_item, options);
		mActivity = activity;
		mOptions    = options;
		// Null flags or icons become zero-filled arrays the length of options, so every option is
		// enabled and none has an icon.
		if (items_disabled == null)
			mItemsDisabled = new boolean[mOptions.length];
		else
			mItemsDisabled = items_disabled;
		
		if (icon_res_id == null)
			mIconResID = new int[mOptions.length];
		else
			mIconResID = icon_res_id;
		
		mOptionAligment = option_alignment;
	}
	
	@Override
	public View getView( int position, 
			             View convertView, 
			             ViewGroup parent   )
	{
		LayoutInflater inflater = mActivity.getLayoutInflater();
		View row = convertView;
		
		// Recycled rows keep their old text, icon, colour and check state, so each of these is
		// reset below for this position.
		if ( row == null )
		{
			row = inflater.inflate(R.layout.dialog_radiobutton_item, null);
		}
		
		CheckedTextView radioButton = (CheckedTextView) row.findViewById(R.id.title);
		radioButton.setText(mOptions[position]);
		radioButton.setGravity(mOptionAligment);
		
		if ( mIconResID[position] > 0 )
		{
			radioButton.setCompoundDrawablesWithIntrinsicBounds( mIconResID[position], 0, 0, 0 );
		}
		else
		{
			radioButton.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0 );
		}
		
		View bg = row.findViewById(R.id.background);
		bg.setBackgroundColor( mItemsDisabled[position] ? Color.LTGRAY : Color.TRANSPARENT );
		radioButton.setEnabled(!mItemsDisabled[position]);
		
		// Only the row equal to the stored index is checked; for example, index 2 checks the third
		// row and unchecks every other row as it is drawn.
		if ( mSelectedOptionIndex == position )
		{
			radioButton.setChecked( true );
		}
		else
		{
			radioButton.setChecked( false );
		}
		
		return(row);
	}
	
	@Override
	public boolean isEnabled( int position )
	{
		// Disabled options take no taps, so they cannot be selected
		return !mItemsDisabled[position];
	}
	
	/**
	 * Any int is stored; an index outside 0 to count-1 leaves every row unchecked.
	 */
	public void setSeletctedOption( int selectedOptionIndex )
	{
		mSelectedOptionIndex = selectedOptionIndex;
	}
	
	public int getSelectedOption()
	{
		return mSelectedOptionIndex;
	}
}
