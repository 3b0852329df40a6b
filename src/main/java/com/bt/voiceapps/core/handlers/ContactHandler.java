package com.bt.voiceapps.core.handlers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import com.bt.voiceapps.core.R;
import com.bt.voiceapps.core.contacts.ContactManager;
import com.bt.voiceapps.core.utils.PhoneFormatterUtil;

/**
 * A handler used to launch an Intent to invoke a addContact UI for a given name and phone number, or for
 * launching an UI/Activity to add a contact manually.
 */
public class ContactHandler {

    private ContactHandler() {
        //For readability of the code, constructor is made private
    }

    /**
     * Fires an intent to add a phone number to contact address book.
     * <p/>
     * If a phone number exists in contact book it will launch the QuickContacts dialog to add a phone number to
     * the contact identified by the name.
     * <p/>
     * If no contact exist, it will display the familiar add contact dialog pre-filled with values name and phone
     * to add a contact with that phone number.
     *
     * @param activity The activity from which this is being launched
     * @param parentForQuickContacts The View in which the quick contact dialog will be anchored to.
     * @param name   The name of the contact to either edit/create
     * @param phone  The phone number to add
     */
    public static void invoke(Activity activity, View parentForQuickContacts, String name, String phone) {
        // The lookup and prefill use the getRawPhone form of the number, not the string passed in;
        // name is passed as given.
        String rawPhoneNumber = PhoneFormatterUtil.getRawPhone(phone);
        ContactManager.getInstance().showOrCreateContact(activity, parentForQuickContacts, name, rawPhoneNumber);
    }


    /**
     * Shows the contact with the given id.
     *
     * @param activity The activity from which this is being launched
     * @param parentForQuickContacts The View in which the quick contact dialog will be anchored to.
     * @param contactId   The contact id.
     */
    public static void invoke(Activity activity, View parentForQuickContacts, long contactId) {
        ContactManager.getInstance().showContact(activity, parentForQuickContacts, contactId);
    }


    /**
     * Shows the contact with the given id in view mode.
     *
     * @param activity The activity from which this is being launched
     * @param parentForQuickContacts The View in which the quick contact dialog will be anchored to.
     * @param contactId   The contact id.
     */
    public static void invokeInViewMode(Activity activity, View parentForQuickContacts, long contactId) {
        ContactManager.getInstance().showContactInViewMode(activity, parentForQuickContacts, contactId);
    }

    /**
     * Fires an intent to add a contact.
     * <p/>
     * No name or phone number is pre-filled.
     *
     * @param activity The activity from which this is being launched
     */
    public static void invoke(Activity activity) {
        // All nulls: no anchor view, name or number, so the create flow starts empty.
        ContactManager.getInstance().showOrCreateContact(activity, null, null, null);
    }


    /**
     * Returns the dialog unshown; the caller must show it. "Save to existing" passes the number as
     * given, while "create new" passes its getRawPhone form.
     */
    public static Dialog insertOrEditDialog(final Activity ctxt, final String phone) {
        final String num = phone;
        AlertDialog.Builder builder = new AlertDialog.Builder(ctxt);
        AlertDialog dialog = builder.setTitle(R.string.add_contact_title)
                .setMessage(phone)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(R.string.save_to_exisiting_contact, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ContactManager.getInstance().insertOrEditContact(ctxt, num);
                    }
                }).setNegativeButton(R.string.create_new_contact, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ContactManager.getInstance().showOrCreateContact(ctxt, null, null, PhoneFormatterUtil.getRawPhone(num));
                    }
                }).create();
        return dialog;
    }
}
