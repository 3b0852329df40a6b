package com.bt.voiceapps.core.handlers;

import android.app.Activity;
import android.view.View;

import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.common.model.Message;
import com.bt.voiceapps.core.utils.DialogUtil;

/**
 * A handler used to delete messages after the user confirms.
 */
public class DeleteMessageHandler {

    /**
     * Fires an intent to delete selected message from the database.
     * <p/>
     * The method will popup a dialog asking user to confirm the delete operation.
     *
     * @param activity The activity from which this is being launched
     * @param platformId The platform id of the Message object
     * @param shouldFinishActivity if true, activity.finish() will be called once message is deleted.
     * activity.finish() will not be called if it was decided not to delete the message
     *
     */
    public static void deleteMessage(final Activity activity, final String platformId, final boolean shouldFinishActivity) {
        // The delete happens only in the confirm listener. The null second listener means
        // declining just closes the dialog, and the activity finishes only after a delete. The
        // Message is built from platformId alone.
        DialogUtil.create6_4Dialog(activity, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VoiceApplication app = (VoiceApplication) activity.getApplication();
                app.getPlatform().removeMessage(new Message(platformId));
                if (shouldFinishActivity) {
                    activity.finish();
                }
            }
        }, null);
    }
}
