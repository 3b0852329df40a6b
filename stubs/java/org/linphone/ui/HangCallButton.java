// Stand-in for linphone's org.linphone.ui.HangCallButton: ends the current call when clicked.
package org.linphone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneCore;

public class HangCallButton extends ImageButton implements View.OnClickListener {
	public HangCallButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (lc != null) {
			lc.terminateCall(lc.getCurrentCall());
		}
	}
}
