/*
 * Message screen variant that supplies its own contextual help image, clears the search field's
 * hint while it has focus and restores it when focus leaves, and adds no options-menu entries.
 */
package com.bt.voiceapps.ova.view;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.bt.voiceapps.core.view.ContextualHelpDialog;
import com.bt.voiceapps.core.view.MessageActivity;
import com.bt.voiceapps.ova.R;

public class OVAMessageActivity extends MessageActivity {

	/**
	 * Single image passed to the shared contextual help dialog.
	 */
	private final int[] helpImageResArray = { R.drawable.contextual_help_voicemail_ova2 };
	
	protected void showContextualHelp(View v) {

		ContextualHelpDialog.showContextualHelp(v.getContext(), helpImageResArray);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// mSearchValue is inherited and is used only after the superclass has run its onCreate.
		super.onCreate(savedInstanceState);

	   // Toggle search text hint based on search field focus
		mSearchValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if(hasFocus) 
					mSearchValue.setHint("");
				else 
					mSearchValue.setHint(getString(R.string.search_hint));
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	
}
