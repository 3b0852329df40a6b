/*
 * Shows a titled dialog with an optional message above a list of button rows, and reports which
 * row was tapped. The constructors only store their arguments; onCreate then builds a
 * ButtonStackAdapter from the labels, disabled flags, icons and alignment, and wires each row tap
 * to the listener with the row's position. The dialog does not close itself on a tap and ignores
 * touches outside it, so closing is left to the listener, which receives the dialog.
 */
package com.bt.voiceapps.ova.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bt.voiceapps.ova.R;

/** Dialog class that shows a number of buttons, each on a row, stacked vertically.
 * 
 * @item[\c act] the Android activity from which the dialog will be created.  
 * @item[\c title] the title of the dialog box.
 * @item[\c buttons] a string array of values, one for each button.
 * @item[\c listener] the reference to an instance of ButtonStackListener on which the dialogOptionSelected() method is invoked.
 */
public class ButtonStackDialog extends Dialog
{
	/**
	 * Callback for a tapped row; optionIndex is the row's position in the buttons array, counted
	 * from 0.
	 */
	public interface ButtonStackListener 
	{ 
		void dialogOptionSelected( Dialog dialog, int optionIndex ); 
	}
	
	private Activity 			mActivity;
	private ButtonStackListener	mListener;
	private String[] 			mButtons;
	private int[] 				mIconResID;
	private boolean[] 			mState;
	private int 				mButtonAlignment = Gravity.CENTER;
	private String 				mTitle;
	private String 				mMessage;
	
	/**
	 * With no labels and a listener that does nothing, this dialog shows an empty list; title and
	 * message stay null, so the message view is hidden.
	 */
	public ButtonStackDialog(Activity act )
	{               
		super(act);
		mActivity = act;
		mButtons  = new String[0];
		
		mListener = new ButtonStackListener() 
		{
			public void dialogOptionSelected( Dialog dialog, int optionIndex ) {}
		};
	}
	
	public ButtonStackDialog( Activity act, 
							  String title, 
							  String message, 
			                  String[] buttons, 
			                  int[] iconResID,
			                  boolean[] state, 
			                  int buttonAlignment,
			                  ButtonStackListener listener )
	{               
		super(act);
		mActivity   		= act;
		mListener     		= listener;
		mTitle        		= title;
		mMessage      		= message;
		mButtons 	      	= buttons;
		mIconResID      	= iconResID;
		mState      		= state;
		mButtonAlignment	= buttonAlignment;
	}
	
	/**
	 * Icons stay null and alignment stays centred; the adapter turns the null icon array into one
	 * with no icons.
	 */
	public ButtonStackDialog( Activity act, 
							  String title, 
							  String message, 
			                  String[] buttons, 
			                  boolean[] state, 
			                  ButtonStackListener listener )
	{               
		super(act);
		mActivity   = act;
		mListener   = listener;
		mTitle      = title;
		mMessage    = message;
		mButtons    = buttons;
		mState      = state;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);		
        
        setContentView(R.layout.button_stack);
        setCanceledOnTouchOutside(false);
        
		ArrayAdapter<String> adapter = new ButtonStackAdapter(  mActivity, 
																mButtons,
																mState,
																mIconResID,
																mButtonAlignment);
			
		setTitle(mTitle);
		TextView t = (TextView)findViewById( android.R.id.title );
		// Lets a long title wrap over several lines instead of being cut to one.
		t.setSingleLine(false);
		       
		TextView msg = (TextView)findViewById(R.id.msg);
		if (mMessage == null)
			msg.setVisibility( View.GONE );
		else
			msg.setText(mMessage);
		
        ListView buttonList = (ListView)findViewById(R.id.buttonList);
        buttonList.setAdapter(adapter);
        
        // Taps on rows marked disabled do not reach here, because the adapter reports those rows
        // as not enabled.
        buttonList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
        	@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id)
	        {
        		mListener.dialogOptionSelected( ButtonStackDialog.this, position );
			}
		}
        );
    }
}
