/*
 * Lets the user pick one option from a vertical list and confirm or cancel it with two buttons.
 * onCreate builds a RadioButtonStackAdapter, and each row tap only moves the adapter's selected
 * index and redraws the list, so nothing is reported yet. The positive button then reports the
 * selected index to the listener and the negative button reports -1. Neither button closes the
 * dialog, which also ignores touches outside it. Button labels come from the optional buttons
 * array; otherwise the layout's own labels remain.
 */
package com.bt.voiceapps.ova.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bt.voiceapps.ova.R;

/** Dialog class that shows a number of options stacked vertically, each with a radio button showing 
 *  its selection status; only one option is selected at a time.
 * 
 * @item[\c act] the Android activity from which the dialog will be created.  
 * @item[\c title] the title of the dialog box.
 * @item[\c options] a string array of values, one for each option.
 * @item[\c listener] the reference to an instance of RadioButtonStackListener on which the dialogOptionSelected() method is invoked.
 */
public class RadioButtonStackDialog extends Dialog
{
	/**
	 * Receives the confirmed option index, counted from 0, or -1 when the negative button is
	 * pressed.
	 */
	public interface RadioButtonStackListener 
	{ 
		void dialogOptionSelected( Dialog dialog, int optionIndex ); 
	}

	private Activity  					mActivity;
	private RadioButtonStackListener   	mListener;
	private String[]  					mOptions;
	/**
	 * Labels for the two buttons: index 0 for the positive one and index 1 for the negative one;
	 * missing entries keep the layout labels.
	 */
	private String[] 					mButtons;
	private int[]               		mIconResID;
	private boolean[]           		mState;
	private int 				  		mOptionAlignment = Gravity.CENTER;
	private String   				    mTitle;
	private String   				    mMessage;

	/**
	 * Sets empty options, null buttons and a listener that does nothing, so both buttons have no
	 * effect; the positive one would pass 0.
	 */
	public RadioButtonStackDialog( Activity activity )
	{               
		super( activity );
		mActivity = activity;
		mOptions  = new String[0];

		mListener= new RadioButtonStackListener() 
		{
			public void dialogOptionSelected( Dialog dialog, int optionIndex ) {}
		};
	}
	
	public RadioButtonStackDialog( Activity act, 
								   String title, 
								   String message, 
			                       String[] options, 
			                       int[] icon_res_id,
			                       boolean[] state,
			                       int option_alignment,
			                       String[] buttons, 
			                       RadioButtonStackListener listener )
	{               
		super( act );
		mActivity   			= act;
		mListener       		= listener;								
		mTitle         			= title;
		mMessage       			= message;
		mOptions				= options;
		mIconResID      		= icon_res_id;
		mState         			= state;
		mOptionAlignment        = option_alignment;
		mButtons                = buttons;
	}
	
	/**
	 * Leaves icons null and alignment centred; the adapter then shows no icons.
	 */
	public RadioButtonStackDialog( Activity act, 
								   String title,
								   String message, 
			                       String[] options, 
			                       boolean[] state,
			                       String[] buttons, 
			                       RadioButtonStackListener listener )
	{               
		super( act );
		mActivity   = act;
		mListener   = listener;								
		mTitle      = title;
		mMessage    = message;
		mOptions	= options;
		mState      = state;
		mButtons    = buttons;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.radiobutton_stack);
		setCanceledOnTouchOutside(false);
		
		final RadioButtonStackAdapter adapter = new RadioButtonStackAdapter( mActivity, 
				                                                             mOptions,
				                                                             mState,
				                                                             mIconResID,
				                                                             mOptionAlignment);
		
		setTitle(mTitle);
		TextView t = (TextView)findViewById( android.R.id.title );
		t.setSingleLine(false);
		
		TextView msg = (TextView)findViewById(R.id.msg);
		if (mMessage == null)
			msg.setVisibility( View.GONE );
		else
			msg.setText(mMessage);
			       
	    final ListView radioButtonList = (ListView)findViewById(R.id.radioButtonList);
	    radioButtonList.setAdapter(adapter);
	    // Scrolls the list to its first row.
	    radioButtonList.setSelection( 0 );
	    radioButtonList.setOnItemClickListener( new AdapterView.OnItemClickListener()
	    {
			@Override
			public void onItemClick( AdapterView<?> arg0,
					                 View     view,
					                 int      position,
					                 long     id )
			{
				// notifyDataSetChanged makes the list redraw its visible rows, so the old row
				// loses its check and the tapped row gains it.
				adapter.setSeletctedOption( position );
				adapter.notifyDataSetChanged();
			}
		});
	    
	    Button positiveButton = (Button)findViewById(R.id.positiveBtn);
	    positiveButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				// Reports the adapter's index even if no row was tapped, in which case it is 0.
				mListener.dialogOptionSelected( RadioButtonStackDialog.this, adapter.getSelectedOption() );
			}
		});
	    
	    Button negativeButton = (Button)findViewById(R.id.negativeBtn);
	    // Each label is applied only when the array holds it; for example, a one-entry array
	    // renames only the positive button.
	    if (mButtons != null && mButtons.length > 0)
	    	positiveButton.setText(mButtons[0]);
	    if (mButtons != null && mButtons.length > 1)
	    	negativeButton.setText(mButtons[1]);
	    negativeButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				mListener.dialogOptionSelected( RadioButtonStackDialog.this, -1 );
			}
		});
	 }
}
