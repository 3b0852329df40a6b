// Stand-in for linphone's org.linphone.ui.Numpad: the dial pad layout (id Dialer); it hands its
// AddressText to every key (and nested pad) inside it that is AddressAware.
package org.linphone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class Numpad extends LinearLayout implements AddressAware {
	public Numpad(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAddressWidget(AddressText address) {
		setAddressWidget(this, address);
	}

	private static void setAddressWidget(ViewGroup group, AddressText address) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof AddressAware) {
				((AddressAware) child).setAddressWidget(address);
			} else if (child instanceof ViewGroup) {
				setAddressWidget((ViewGroup) child, address);
			}
		}
	}
}
