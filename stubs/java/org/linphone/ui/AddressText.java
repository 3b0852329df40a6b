// Stand-in for linphone's org.linphone.ui.AddressText: the EditText holding the number or SIP address
// to call, with the contact name picked for it; editing the text drops that name.
package org.linphone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import org.linphone.LinphoneManager;

public class AddressText extends EditText implements LinphoneManager.AddressType {
	private String mDisplayedName;

	public AddressText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CharSequence getDisplayedName() {
		return mDisplayedName;
	}

	public void setDisplayedName(String displayedName) {
		mDisplayedName = displayedName;
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		mDisplayedName = null;
		super.onTextChanged(text, start, before, after);
	}
}
