// Stand-in for linphone's org.linphone.ui.IncallTimer: the TextView showing the elapsed call time,
// which the in-call screen sets.
package org.linphone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class IncallTimer extends TextView {
	public IncallTimer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
