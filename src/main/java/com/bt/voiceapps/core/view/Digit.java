package com.bt.voiceapps.core.view;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.bt.voiceapps.core.R;
import com.bt.voiceapps.core.linphone.LinphoneFacade;

import org.linphone.ui.AddressAware;
import org.linphone.ui.AddressText;

/**
 * A numpad key. Its id names its key: Digit1 to Digit9, Digit00 for 0, DigitStar and DigitHash.
 * A click types the key at the cursor of the AddressText that the numpad hands over, and on the
 * in-call screen also sends it as a DTMF tone.
 */
public class Digit extends ImageButton implements AddressAware, View.OnClickListener {
	private static final String KEYS = "0123456789*#";

	private AddressText mAddress;

	public Digit(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	@Override
	public void setAddressWidget(AddressText address) {
		mAddress = address;
	}

	@Override
	public void onClick(View v) {
		String key = String.valueOf(getKey());
		if (mAddress != null) {
			Editable text = mAddress.getText();
			int start = Math.max(mAddress.getSelectionStart(), 0);
			int end = Math.max(mAddress.getSelectionEnd(), 0);
			text.replace(Math.min(start, end), Math.max(start, end), key);
		}
		if (getContext() instanceof IncallActivity) {
			LinphoneFacade.sendDtmf(key);
		}
	}

	private char getKey() {
		int[] ids = { R.id.Digit00, R.id.Digit1, R.id.Digit2, R.id.Digit3, R.id.Digit4, R.id.Digit5,
				R.id.Digit6, R.id.Digit7, R.id.Digit8, R.id.Digit9, R.id.DigitStar, R.id.DigitHash };
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] == getId()) {
				return KEYS.charAt(i);
			}
		}
		throw new IllegalStateException("Digit has an unknown id " + getId());
	}
}
