// Stand-in for linphone's org.linphone.ui.AddressAware: a view that types into an AddressText.
package org.linphone.ui;

public interface AddressAware {
	void setAddressWidget(AddressText address);
}
