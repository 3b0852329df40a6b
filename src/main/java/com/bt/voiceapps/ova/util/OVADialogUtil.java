/*
 * Builds each of the app's dialogs by resolving title, message and button-label string resources
 * through the given Context and handing them to one of three inherited DialogUtil helpers:
 * showCustomDialog, showCustomStackedButtonDialog or showCustomSelectorDialog. Each call also
 * passes a DialogUtil.dialogType severity and the caller's two click listeners, always in
 * negative-then-positive order, so what the buttons do is decided entirely by the caller. The
 * class keeps no state, and every call is independent of the others. Most text comes from
 * resources, but two methods build the message from caller data and one reads it from the
 * application's platform object.
 */
package com.bt.voiceapps.ova.util;

import android.content.Context;
import android.view.View;

import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.utils.DialogUtil;
import com.bt.voiceapps.ova.R;

/**
 * Static methods that display the app's custom dialog boxes.
 */
public class OVADialogUtil extends DialogUtil {

    /**
     * Both label arguments resolve to the same button_ok string, so whatever buttons
     * showCustomDialog draws carry identical text. The negative and positive listeners stay
     * distinct. Severity is WARNING rather than the ERROR used by most methods here.
     */
    public static void createWrongDeviceTimeDialog(Context context, View.OnClickListener negativeButtonListener,
                                                   View.OnClickListener positiveButtonListener) {

        // The argument order is title, message, first label, second label, severity, negative
        // listener, positive listener. The sibling methods below all follow this order, so
        // swapping the two listeners would swap the behaviour of the buttons.
        showCustomDialog(context,
                context.getString(R.string.wrong_device_time_title),
                context.getString(R.string.wrong_device_time_message),
                context.getString(R.string.button_ok),
                context.getString(R.string.button_ok),
                DialogUtil.dialogType.WARNING,
                negativeButtonListener,
                positiveButtonListener);
    }

    /**
     * Passes null as the second label but still forwards the negative listener. Whether that
     * listener can ever fire depends on how showCustomDialog treats a null label. The dialog uses
     * ERROR severity with a single OK label.
     */
    public static void createDuplicateBridgeDialog(Context context, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
        showCustomDialog(context,
                context.getString(R.string.dialog_duplicate_title),
                context.getString(R.string.dialog_duplicate_message),
                context.getString(R.string.button_ok),
                null,
                DialogUtil.dialogType.ERROR,
                negativeButtonListener,
                positiveButtonListener);
    }

    /**
     * Another single-label ERROR dialog: button_ok first and null second, with both listeners
     * forwarded unchanged.
     */
    public static void create2_0aDialog(Context context, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
        showCustomDialog(context,
                context.getString(R.string.dialog_2_0a_title),
                context.getString(R.string.dialog_2_0a_message),
                context.getString(R.string.button_ok),
                null,
                dialogType.ERROR,
                negativeButtonListener,
                positiveButtonListener);

    }

    /**
     * Unlike the single-label error dialogs, this one supplies two labels, button_send first and
     * button_no_thanks second, so the caller should expect both listeners to be meaningful.
     */
    public static void create2_0Dialog(Context context, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
        showCustomDialog(context,
                context.getString(R.string.dialog_2_0_title),
                context.getString(R.string.dialog_2_0_message),
                context.getString(R.string.button_send),
                context.getString(R.string.button_no_thanks),
                dialogType.ERROR,
                negativeButtonListener,
                positiveButtonListener);

    }

    /**
     * Single label button_continue with a null second label, at ERROR severity. The caller's
     * positive listener is the natural one to carry on the flow.
     */
    public static void create2_3Dialog(Context context, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
        showCustomDialog(context,
                context.getString(R.string.dialog_2_3_title),
                context.getString(R.string.dialog_2_3_message),
                context.getString(R.string.button_continue),
                null,
                dialogType.ERROR,
                negativeButtonListener,
                positiveButtonListener);
    }

    /**
     * Same shape as create2_3Dialog, with button_continue and a null second label. Only the title
     * and message resources differ.
     */
    public static void create2_3_1Dialog(Context context, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
        showCustomDialog(context,
                context.getString(R.string.dialog_2_3_1_title),
                context.getString(R.string.dialog_2_3_1_message),
                context.getString(R.string.button_continue),
                null,
                dialogType.ERROR,
                negativeButtonListener,
                positiveButtonListener);

    }

    /**
     * Single OK label, null second label, ERROR severity. It differs from create2_3_1bDialog only
     * in the resource ids it reads.
     */
    public static void create2_3_1aDialog(Context context, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
        showCustomDialog(context,
                context.getString(R.string.dialog_2_3_1a_title),
                context.getString(R.string.dialog_2_3_1a_message),
                context.getString(R.string.button_ok),
                null,
                dialogType.ERROR,
                negativeButtonListener,
                positiveButtonListener);

    }

    /**
     * Single OK label, null second label, ERROR severity. Change the dialog_2_3_1b strings to
     * alter its text without touching code.
     */
    public static void create2_3_1bDialog(Context context, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
        showCustomDialog(context,
                context.getString(R.string.dialog_2_3_1b_title),
                context.getString(R.string.dialog_2_3_1b_message),
                context.getString(R.string.button_ok),
                null,
                dialogType.ERROR,
                negativeButtonListener,
                positiveButtonListener);
    }

    /**
     * Uses ALERT severity with a continue/skip pair, the same pairing used by create2_6Dialog,
     * create2_7Dialog, create2_8_1Dialog and create2_10Dialog. The skip label sits in the second
     * slot, beside the negative listener argument.
     */
    public static void create2_5Dialog(Context context, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
        showCustomDialog(context,
                context.getString(R.string.dialog_2_5_title),
                context.getString(R.string.dialog_2_5_message),
                context.getString(R.string.button_continue),
                context.getString(R.string.button_skip),
                dialogType.ALERT,
                negativeButtonListener,
                positiveButtonListener);
    }

    /**
     * Single-label ERROR dialog with button_ok and null, forwarding both listeners as given.
     */
    public static void create2_5aDialog(Context context, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
        showCustomDialog(context,
                context.getString(R.string.dialog_2_5a_title),
                context.getString(R.string.dialog_2_5a_message),
                context.getString(R.string.button_ok),
                null,
                dialogType.ERROR,
                negativeButtonListener,
                positiveButtonListener);
    }

    /**
     * An ALERT prompt whose labels are button_continue then button_skip. The listeners map to
     * those slots in the order negative, positive.
     */
    public static void create2_6Dialog(Context context, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
        showCustomDialog(context,
                context.getString(R.string.dialog_2_6_title),
                context.getString(R.string.dialog_2_6_message),
                context.getString(R.string.button_continue),
                context.getString(R.string.button_skip),
                dialogType.ALERT,
                negativeButtonListener,
                positiveButtonListener);
    }

    /**
     * Same continue/skip ALERT layout as create2_5Dialog and create2_6Dialog. Only the dialog_2_7
     * text differs.
     */
    public static void create2_7Dialog(Context context, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
        showCustomDialog(context,
                context.getString(R.string.dialog_2_7_title),
                context.getString(R.string.dialog_2_7_message),
                context.getString(R.string.button_continue),
                context.getString(R.string.button_skip),
                dialogType.ALERT,
                negativeButtonListener,
                positiveButtonListener);
    }

    /**
     * ALERT prompt with continue and skip labels, reading its title and message from the
     * dialog_2_8_1 resources.
     */
    public static void create2_8_1Dialog(Context context, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
        showCustomDialog(context,
                context.getString(R.string.dialog_2_8_1_title),
                context.getString(R.string.dialog_2_8_1_message),
                context.getString(R.string.button_continue),
                context.getString(R.string.button_skip),
                dialogType.ALERT,
                negativeButtonListener,
                positiveButtonListener);

    }

    /**
     * The only method here whose message is not a string resource or a caller argument. The body
     * text is fetched at call time from the application's platform object.
     */
    public static void create2_9Dialog(Context context, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
        // The cast requires getApplicationContext() to return a VoiceApplication. Otherwise the
        // language throws ClassCastException before any dialog is shown.
        VoiceApplication app = (VoiceApplication) context.getApplicationContext();

        // The first label is button_continue_recommended rather than plain button_continue. The
        // second is button_skip, and the severity is ALERT.
        showCustomDialog(context,
                context.getString(R.string.dialog_2_9_title),
                app.getPlatform().getFirstTimeSetupDefaultVoicemailUpdateText(),
                context.getString(R.string.button_continue_recommended),
                context.getString(R.string.button_skip),
                dialogType.ALERT,
                negativeButtonListener,
                positiveButtonListener);

    }

    /**
     * Continue/skip ALERT prompt built from the dialog_2_10 resources, with the listeners
     * forwarded unchanged.
     */
    public static void create2_10Dialog(Context context, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
        showCustomDialog(context,
                context.getString(R.string.dialog_2_10_title),
                context.getString(R.string.dialog_2_10_message),
                context.getString(R.string.button_continue),
                context.getString(R.string.button_skip),
                dialogType.ALERT,
                negativeButtonListener,
                positiveButtonListener);

    }

    /**
     * Single OK label and null second label at ERROR severity. Note that the b variant is declared
     * before the a variant, with no dependency between them.
     */
    public static void create3_1_3_2bDialog(Context context, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
        showCustomDialog(context,
                context.getString(R.string.dialog_3_1_3_2b_title),
                context.getString(R.string.dialog_3_1_3_2b_message),
                context.getString(R.string.button_ok),
                null,
                dialogType.ERROR,
                negativeButtonListener,
                positiveButtonListener);
    }

    /**
     * Two labels, button_continue and button_cancel, yet the severity is ERROR rather than ALERT,
     * so it is styled as an error while still offering a choice.
     */
    public static void create3_1_3_2aDialog(Context context, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
        showCustomDialog(context,
                context.getString(R.string.dialog_3_1_3_2a_title),
                context.getString(R.string.dialog_3_1_3_2a_message),
                context.getString(R.string.button_continue),
                context.getString(R.string.button_cancel),
                dialogType.ERROR,
                negativeButtonListener,
                positiveButtonListener);

    }

    /**
     * Routes to showCustomStackedButtonDialog instead of showCustomDialog, with button_call_gsm
     * first and button_cancel second. The argument order still matches the other helpers, so the
     * listeners go negative then positive.
     */
    public static void create3_2_0Dialog(Context context, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
        showCustomStackedButtonDialog(context,
                context.getString(R.string.dialog_3_2_0_title),
                context.getString(R.string.dialog_3_2_0_message),
                context.getString(R.string.button_call_gsm),
                context.getString(R.string.button_cancel),
                dialogType.ERROR,
                negativeButtonListener,
                positiveButtonListener);
    }

    /**
     * ERROR dialog with button_ok and a null second label. The same shape as create3_3_0Dialog,
     * but it reads the dialog_3_3_0a strings.
     */
    public static void create3_3_0aDialog(Context context, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
        showCustomDialog(context,
                context.getString(R.string.dialog_3_3_0a_title),
                context.getString(R.string.dialog_3_3_0a_message),
                context.getString(R.string.button_ok),
                null,
                dialogType.ERROR,
                negativeButtonListener,
                positiveButtonListener);
    }

    /**
     * ERROR dialog with a single OK label, reading the dialog_3_3_0 title and message.
     */
    public static void create3_3_0Dialog(Context context, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
        showCustomDialog(context,
                context.getString(R.string.dialog_3_3_0_title),
                context.getString(R.string.dialog_3_3_0_message),
                context.getString(R.string.button_ok),
                null,
                dialogType.ERROR,
                negativeButtonListener,
                positiveButtonListener);
    }

    /**
     * Hands the caller's CharSequence[] arrayList to showCustomSelectorDialog as the selectable
     * items, placed between the severity and the listeners. The labels are button_ok and
     * button_cancel. How an empty or null array is handled is left to that helper.
     */
    public static void create3_4Dialog(Context context, CharSequence[] arrayList, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
        showCustomSelectorDialog(context,
                context.getString(R.string.dialog_3_4_title),
                context.getString(R.string.dialog_3_4_message),
                context.getString(R.string.button_ok),
                context.getString(R.string.button_cancel),
                dialogType.ERROR,
                arrayList,
                negativeButtonListener,
                positiveButtonListener);

    }

    /**
     * Stacked-button ERROR dialog whose first label is button_call_back and whose second is
     * button_cancel.
     */
    public static void create3_4aDialog(Context context, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
        showCustomStackedButtonDialog(context,
                context.getString(R.string.dialog_3_4a_title),
                context.getString(R.string.dialog_3_4a_message),
                context.getString(R.string.button_call_back),
                context.getString(R.string.button_cancel),
                dialogType.ERROR,
                negativeButtonListener,
                positiveButtonListener);
    }

    /**
     * Selector dialog like create3_4Dialog, but the first label is button_call instead of
     * button_ok. The items come from the caller's arrayList.
     */
    public static void create3_4bDialog(Context context, CharSequence[] arrayList, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {

        showCustomSelectorDialog(context,
                context.getString(R.string.dialog_3_4b_title),
                context.getString(R.string.dialog_3_4b_message),
                context.getString(R.string.button_call),
                context.getString(R.string.button_cancel),
                dialogType.ERROR,
                arrayList,
                negativeButtonListener,
                positiveButtonListener);
    }

    /**
     * Stacked-button ERROR dialog using the same button_call_gsm/button_cancel labels as
     * create3_2_0Dialog, with text from the dialog_3_4c resources.
     */
    public static void create3_4cDialog(Context context, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {

        showCustomStackedButtonDialog(context,
                context.getString(R.string.dialog_3_4c_title),
                context.getString(R.string.dialog_3_4c_message),
                context.getString(R.string.button_call_gsm),
                context.getString(R.string.button_cancel),
                dialogType.ERROR,
                negativeButtonListener,
                positiveButtonListener);
    }

    /**
     * Single OK label, null second label, ERROR severity, with text from dialog_6_1_0a.
     */
    public static void create6_1_0aDialog(Context context, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
        showCustomDialog(context,
                context.getString(R.string.dialog_6_1_0a_title),
                context.getString(R.string.dialog_6_1_0a_message),
                context.getString(R.string.button_ok),
                null,
                dialogType.ERROR,
                negativeButtonListener,
                positiveButtonListener);
    }

    /**
     * ERROR dialog with one OK label. Both listeners are passed as given, even though the second
     * label is null.
     */
    public static void create7_2_5Dialog(Context context, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
        showCustomDialog(context,
                context.getString(R.string.dialog_7_2_5_title),
                context.getString(R.string.dialog_7_2_5_message),
                context.getString(R.string.button_ok),
                null,
                dialogType.ERROR,
                negativeButtonListener,
                positiveButtonListener);
    }

    /**
     * The message is the caller's number, a space, and then the dialog_7_4_2_3_message string. For
     * example, number "555" gives "555 " followed by that text. Because concat is called on
     * number, a null number throws NullPointerException before the dialog appears.
     */
    public static void create7_4_2_3Dialog(Context context, String number, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
        showCustomDialog(context,
                context.getString(R.string.dialog_7_4_2_3_title),
                number.concat(" " + context.getString(R.string.dialog_7_4_2_3_message)),
                context.getString(R.string.button_ok),
                null,
                dialogType.ERROR,
                negativeButtonListener,
                positiveButtonListener);

    }

    /**
     * WARNING dialog that asks a yes/no question: button_yes goes in the first label slot and
     * button_no in the second.
     */
    public static void create7_4_3_1Dialog(Context context, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
        showCustomDialog(context,
                context.getString(R.string.dialog_7_4_3_1_title),
                context.getString(R.string.dialog_7_4_3_1_message),
                context.getString(R.string.button_yes),
                context.getString(R.string.button_no),
                dialogType.WARNING,
                negativeButtonListener,
                positiveButtonListener);
    }

    /**
     * Single-label ERROR dialog with button_ok and null, built from the dialog_7_4_3_2 text.
     */
    public static void create7_4_3_2Dialog(Context context, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
        showCustomDialog(context,
                context.getString(R.string.dialog_7_4_3_2_title),
                context.getString(R.string.dialog_7_4_3_2_message),
                context.getString(R.string.button_ok),
                null,
                dialogType.ERROR,
                negativeButtonListener,
                positiveButtonListener);
    }

    /**
     * WARNING dialog with button_confirm first and button_cancel second, so the caller's positive
     * listener should perform the confirmed action.
     */
    public static void create7_4_6Dialog(Context context, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
        showCustomDialog(context,
                context.getString(R.string.dialog_7_4_6_title),
                context.getString(R.string.dialog_7_4_6_message),
                context.getString(R.string.button_confirm),
                context.getString(R.string.button_cancel),
                dialogType.WARNING,
                negativeButtonListener,
                positiveButtonListener);
    }

    /**
     * ERROR dialog with a single OK label, reading the dialog_7_4_8 resources.
     */
    public static void create7_4_8Dialog(Context context, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
        showCustomDialog(context,
                context.getString(R.string.dialog_7_4_8_title),
                context.getString(R.string.dialog_7_4_8_message),
                context.getString(R.string.button_ok),
                null,
                dialogType.ERROR,
                negativeButtonListener,
                positiveButtonListener);
    }

    /**
     * ERROR dialog with a single OK label. Only the resource ids separate it from
     * create7_4_9aDialog.
     */
    public static void create7_4_9Dialog(Context context, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
        showCustomDialog(context,
                context.getString(R.string.dialog_7_4_9_title),
                context.getString(R.string.dialog_7_4_9_message),
                context.getString(R.string.button_ok),
                null,
                dialogType.ERROR,
                negativeButtonListener,
                positiveButtonListener);

    }

    /**
     * Same layout as create7_4_9Dialog, with button_ok and null at ERROR severity, but using the
     * dialog_7_4_9a text.
     */
    public static void create7_4_9aDialog(Context context, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
        showCustomDialog(context,
                context.getString(R.string.dialog_7_4_9a_title),
                context.getString(R.string.dialog_7_4_9a_message),
                context.getString(R.string.button_ok),
                null,
                dialogType.ERROR,
                negativeButtonListener,
                positiveButtonListener);
    }

    /**
     * Builds nothing itself: it forwards its arguments to create8_1_2Dialog, so both methods show
     * the same dialog. Editing the 8_1_2 resources changes what either one displays.
     */
    public static void create8_1Dialog(Context context, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
        create8_1_2Dialog(context, negativeButtonListener, positiveButtonListener);
    }

    /**
     * WARNING dialog with button_reset first and button_cancel second. The caller's positive
     * listener is the one paired with the reset action's slot order.
     */
    public static void create8_1_1Dialog(Context context, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
        showCustomDialog(context,
                context.getString(R.string.dialog_8_1_1_title),
                context.getString(R.string.dialog_8_1_1_message),
                context.getString(R.string.button_reset),
                context.getString(R.string.button_cancel),
                dialogType.WARNING,
                negativeButtonListener,
                positiveButtonListener);
    }

    /**
     * Single OK label at ERROR severity. create8_1Dialog also reaches this method.
     */
    public static void create8_1_2Dialog(Context context, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
        showCustomDialog(context,
                context.getString(R.string.dialog_8_1_2_title),
                context.getString(R.string.dialog_8_1_2_message),
                context.getString(R.string.button_ok),
                null,
                dialogType.ERROR,
                negativeButtonListener,
                positiveButtonListener);
    }

    /**
     * Declared without static, so unlike the other methods it can only be called on an
     * OVADialogUtil instance. It simply forwards its arguments to create8_2aDialog.
     */
    public void create8_2Dialog(Context context, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
        create8_2aDialog(context, negativeButtonListener, positiveButtonListener);

    }

    /**
     * ERROR dialog with button_ok and a null second label. create8_2Dialog delegates here.
     */
    public static void create8_2aDialog(Context context, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
        showCustomDialog(context,
                context.getString(R.string.dialog_8_2a_title),
                context.getString(R.string.dialog_8_2a_message),
                context.getString(R.string.button_ok),
                null,
                dialogType.ERROR,
                negativeButtonListener,
                positiveButtonListener);
    }

    /**
     * Single-label ERROR dialog reading the dialog_8_3_1_1 title and message.
     */
    public static void create8_3_1_1Dialog(Context context, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
        showCustomDialog(context,
                context.getString(R.string.dialog_8_3_1_1_title),
                context.getString(R.string.dialog_8_3_1_1_message),
                context.getString(R.string.button_ok),
                null,
                dialogType.ERROR,
                negativeButtonListener,
                positiveButtonListener);
    }

    /**
     * Yes/no labels like create7_4_3_1Dialog, but marked ERROR rather than WARNING.
     */
    public static void create8_3_2Dialog(Context context, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
        showCustomDialog(context,
                context.getString(R.string.dialog_8_3_2_title),
                context.getString(R.string.dialog_8_3_2_message),
                context.getString(R.string.button_yes),
                context.getString(R.string.button_no),
                dialogType.ERROR,
                negativeButtonListener,
                positiveButtonListener);
    }

    /**
     * One OK label at ERROR severity, with text from dialog_8_3_3_1.
     */
    public static void create8_3_3_1Dialog(Context context, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
        showCustomDialog(context,
                context.getString(R.string.dialog_8_3_3_1_title),
                context.getString(R.string.dialog_8_3_3_1_message),
                context.getString(R.string.button_ok),
                null,
                dialogType.ERROR,
                negativeButtonListener,
                positiveButtonListener);
    }

    /**
     * One OK label at ERROR severity, with text from dialog_8_3_3_2.
     */
    public static void create8_3_3_2Dialog(Context context, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
        showCustomDialog(context,
                context.getString(R.string.dialog_8_3_3_2_title),
                context.getString(R.string.dialog_8_3_3_2_message),
                context.getString(R.string.button_ok),
                null,
                dialogType.ERROR,
                negativeButtonListener,
                positiveButtonListener);
    }

    /**
     * One OK label at ERROR severity, with text from dialog_8_3_3_3.
     */
    public static void create8_3_3_3Dialog(Context context, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
        showCustomDialog(context,
                context.getString(R.string.dialog_8_3_3_3_title),
                context.getString(R.string.dialog_8_3_3_3_message),
                context.getString(R.string.button_ok),
                null,
                dialogType.ERROR,
                negativeButtonListener,
                positiveButtonListener);
    }

    /**
     * Breaks the OK pattern of the 8_3_3 group by using button_continue as its single label, while
     * keeping a null second label and ERROR severity.
     */
    public static void create8_3_3_4Dialog(Context context, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
        showCustomDialog(context,
                context.getString(R.string.dialog_8_3_3_4_title),
                context.getString(R.string.dialog_8_3_3_4_message),
                context.getString(R.string.button_continue),
                null,
                dialogType.ERROR,
                negativeButtonListener,
                positiveButtonListener);
    }

    /**
     * Single OK label at ERROR severity, built from the dialog_8_5_2 strings.
     */
    public static void create8_5_2Dialog(Context context, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
        showCustomDialog(context,
                context.getString(R.string.dialog_8_5_2_title),
                context.getString(R.string.dialog_8_5_2_message),
                context.getString(R.string.button_ok),
                null,
                dialogType.ERROR,
                negativeButtonListener,
                positiveButtonListener);
    }

    /**
     * Single OK label at ERROR severity, built from the dialog_8_6_1a strings.
     */
    public static void create8_6_1aDialog(Context context, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
        showCustomDialog(context,
                context.getString(R.string.dialog_8_6_1a_title),
                context.getString(R.string.dialog_8_6_1a_message),
                context.getString(R.string.button_ok),
                null,
                dialogType.ERROR,
                negativeButtonListener,
                positiveButtonListener);
    }

    /**
     * Single OK label at ERROR severity, built from the dialog_8_6_2_1 strings.
     */
    public static void create8_6_2_1Dialog(Context context, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
        showCustomDialog(context,
                context.getString(R.string.dialog_8_6_2_1_title),
                context.getString(R.string.dialog_8_6_2_1_message),
                context.getString(R.string.button_ok),
                null,
                dialogType.ERROR,
                negativeButtonListener,
                positiveButtonListener);
    }

    /**
     * WARNING dialog with button_delete first and button_cancel second. The caller decides what
     * deletion happens in the listener for the matching slot.
     */
    public static void create8_6_3_2Dialog(Context context, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
        showCustomDialog(context,
                context.getString(R.string.dialog_8_6_3_2_title),
                context.getString(R.string.dialog_8_6_3_2_message),
                context.getString(R.string.button_delete),
                context.getString(R.string.button_cancel),
                dialogType.WARNING,
                negativeButtonListener,
                positiveButtonListener);
    }

    /**
     * ERROR dialog with button_ok and null, reading the dialog_8_7b resources.
     */
    public static void create8_7bDialog(Context context, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
        showCustomDialog(context,
                context.getString(R.string.dialog_8_7b_title),
                context.getString(R.string.dialog_8_7b_message),
                context.getString(R.string.button_ok),
                null,
                dialogType.ERROR,
                negativeButtonListener,
                positiveButtonListener);
    }

    /**
     * ERROR dialog with a single OK label, reading dialog_8_8_1a.
     */
    public static void create8_8_1aDialog(Context context, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
        showCustomDialog(context,
                context.getString(R.string.dialog_8_8_1a_title),
                context.getString(R.string.dialog_8_8_1a_message),
                context.getString(R.string.button_ok),
                null,
                dialogType.ERROR,
                negativeButtonListener,
                positiveButtonListener);
    }

    /**
     * ERROR dialog with a single OK label, reading dialog_8_8_2a. It is separate from
     * create8_8_2Dialog, which asks yes/no.
     */
    public static void create8_8_2aDialog(Context context, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
        showCustomDialog(context,
                context.getString(R.string.dialog_8_8_2a_title),
                context.getString(R.string.dialog_8_8_2a_message),
                context.getString(R.string.button_ok),
                null,
                dialogType.ERROR,
                negativeButtonListener,
                positiveButtonListener);
    }

    /**
     * ERROR dialog with a single OK label, text from dialog_8_8_3_1.
     */
    public static void create8_8_3_1Dialog(Context context, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
        showCustomDialog(context,
                context.getString(R.string.dialog_8_8_3_1_title),
                context.getString(R.string.dialog_8_8_3_1_message),
                context.getString(R.string.button_ok),
                null,
                dialogType.ERROR,
                negativeButtonListener,
                positiveButtonListener);
    }

    /**
     * ERROR dialog with a single OK label, text from dialog_8_8_3_2.
     */
    public static void create8_8_3_2Dialog(Context context, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
        showCustomDialog(context,
                context.getString(R.string.dialog_8_8_3_2_title),
                context.getString(R.string.dialog_8_8_3_2_message),
                context.getString(R.string.button_ok),
                null,
                dialogType.ERROR,
                negativeButtonListener,
                positiveButtonListener);
    }

    /**
     * ERROR dialog with a single OK label, text from dialog_8_8_3_3.
     */
    public static void create8_8_3_3Dialog(Context context, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
        showCustomDialog(context,
                context.getString(R.string.dialog_8_8_3_3_title),
                context.getString(R.string.dialog_8_8_3_3_message),
                context.getString(R.string.button_ok),
                null,
                dialogType.ERROR,
                negativeButtonListener,
                positiveButtonListener);
    }

    /**
     * WARNING yes/no dialog: button_yes sits in the first slot and button_no in the second, beside
     * the listeners in negative, positive order.
     */
    public static void create8_8_2Dialog(Context context, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
        showCustomDialog(context,
                context.getString(R.string.dialog_8_8_2_title),
                context.getString(R.string.dialog_8_8_2_message),
                context.getString(R.string.button_yes),
                context.getString(R.string.button_no),
                dialogType.WARNING,
                negativeButtonListener,
                positiveButtonListener);
    }

    /**
     * WARNING yes/no dialog with the same labels as create8_8_2Dialog, but with text from
     * dialog_8_9_1.
     */
    public static void create8_9_1Dialog(Context context, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
        showCustomDialog(context,
                context.getString(R.string.dialog_8_9_1_title),
                context.getString(R.string.dialog_8_9_1_message),
                context.getString(R.string.button_yes),
                context.getString(R.string.button_no),
                dialogType.WARNING,
                negativeButtonListener,
                positiveButtonListener);
    }

    /**
     * Uses INFORMATION severity with button_ok and button_cancel. create2_0_2Dialog is the only
     * other method here that uses INFORMATION.
     */
    public static void create9_1Dialog(Context context, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
        showCustomDialog(context,
                context.getString(R.string.dialog_9_1_title),
                context.getString(R.string.dialog_9_1_message),
                context.getString(R.string.button_ok),
                context.getString(R.string.button_cancel),
                dialogType.INFORMATION,
                negativeButtonListener,
                positiveButtonListener);
    }

    /**
     * Single OK label and null second label at ERROR severity, with text from dialog_2_0_1b.
     */
    public static void create2_0_1bDialog(Context context, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
        showCustomDialog(context,
                context.getString(R.string.dialog_2_0_1b_title),
                context.getString(R.string.dialog_2_0_1b_message),
                context.getString(R.string.button_ok),
                null,
                dialogType.ERROR,
                negativeButtonListener,
                positiveButtonListener);
    }

    /**
     * Single OK label and null second label at ERROR severity, with text from dialog_2_0_1a.
     */
    public static void create2_0_1aDialog(Context context, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
        showCustomDialog(context,
                context.getString(R.string.dialog_2_0_1a_title),
                context.getString(R.string.dialog_2_0_1a_message),
                context.getString(R.string.button_ok),
                null,
                dialogType.ERROR,
                negativeButtonListener,
                positiveButtonListener);
    }

    /**
     * The message is whatever string the caller passes, shown unchanged. Only the title and the
     * ok/cancel labels come from resources, and the severity is INFORMATION.
     */
    public static void create2_0_2Dialog(Context context, String message, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {
        showCustomDialog(context,
                context.getString(R.string.dialog_2_0_2_title),
                message,
                context.getString(R.string.button_ok),
                context.getString(R.string.button_cancel),
                DialogUtil.dialogType.INFORMATION,
                negativeButtonListener,
                positiveButtonListener);

    }

    /**
     * Selector dialog with button_call and button_cancel, like create3_4bDialog. The items come
     * from the caller's arrayList and are passed through untouched.
     */
    public static void create3_4dDialog(Context context, CharSequence[] arrayList, View.OnClickListener negativeButtonListener, View.OnClickListener positiveButtonListener) {

        showCustomSelectorDialog(context,
                context.getString(R.string.dialog_3_4d_title),
                context.getString(R.string.dialog_3_4d_message),
                context.getString(R.string.button_call),
                context.getString(R.string.button_cancel),
                dialogType.ERROR,
                arrayList,
                negativeButtonListener,
                positiveButtonListener);
    }
}
