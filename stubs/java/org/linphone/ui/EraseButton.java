// Stand-in for linphone's org.linphone.ui.EraseButton: deletes the selection, or the character before
// the cursor, of its AddressText; a long press clears it.
package org.linphone.ui;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

public class EraseButton extends ImageButton implements View.OnClickListener, View.OnLongClickListener {
	private AddressText mAddress;

	public EraseButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
		setOnLongClickListener(this);
	}

	public void setAddressView(AddressText view) {
		mAddress = view;
	}

	@Override
	public void onClick(View v) {
		if (mAddress == null) {
			return;
		}
		Editable text = mAddress.getText();
		int start = mAddress.getSelectionStart();
		int end = mAddress.getSelectionEnd();
		if (start < 0) {
			start = end = text.length();
		}
		if (start != end) {
			text.delete(Math.min(start, end), Math.max(start, end));
		} else if (start > 0) {
			text.delete(start - 1, start);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		if (mAddress != null) {
			mAddress.getText().clear();
		}
		return true;
	}
}
