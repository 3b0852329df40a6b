/*
 * A full-screen dialog that shows a series of help images. Tapping the image moves to the next
 * one, wrapping back to the first, and a row of dots marks the current image. It is built and
 * shown through the static showContextualHelp methods, which also send a tracking event. An
 * optional callback is told each time an image is displayed.
 */
package com.bt.voiceapps.core.view;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bt.voiceapps.core.R;
import com.bt.voiceapps.core.utils.OmnitureTags;
import com.bt.voiceapps.core.utils.OmnitureUtils;

public class ContextualHelpDialog  extends Dialog implements View.OnClickListener{

    /**
     * Images are shown in array order, and currentImgIndex indexes into this array.
     */
    int imgResourceIds[] =null;
    int currentImgIndex=0;
    ImageView imgView =null;
    /**
     * One dot per image. The dots are created only when there is more than one image.
     */
    ImageView[] paginationImageViews = null;

    public interface ContextualHelpDialogCallback {
        /**
         * Receives the resource id of each image after it is displayed, including the first one.
         */
        public void postShowContextualHelp(int helpImgResourceId);
    }
    private ContextualHelpDialogCallback callback = null;

    private ContextualHelpDialog(Context context, int[] resourceIdsArray, ContextualHelpDialogCallback cback) {
        super(context, R.style.Dialog_Fullscreen);
        imgResourceIds = resourceIdsArray;
        callback = cback;
        setupLayout();
    }

    /**
     * The dots and tap-to-advance are set up only for two or more images. With an empty array no
     * image is shown, but the close button still works.
     */
    void setupLayout()
    {
        setContentView(R.layout.context_help_dialog);
        imgView = (ImageView) findViewById(R.id.contextual_help_img);
        LinearLayout paginationFrame = (LinearLayout)findViewById(R.id.pagination_img_frame);
        paginationFrame.setVisibility(View.GONE);
        if (imgResourceIds.length>0) {
            currentImgIndex = 0;
            if (imgResourceIds.length> 1) {
                paginationFrame.setVisibility(View.VISIBLE);
                paginationImageViews = new ImageView[imgResourceIds.length];
                for (int i = 0; i < imgResourceIds.length; i++) {
                    paginationImageViews[i] = new ImageView(getContext());
                    LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    paginationImageViews[i].setLayoutParams(lParams);
                    paginationImageViews[i].setImageResource(R.drawable.pagination_active);
                    paginationImageViews[i].setPadding(5,5,5,5);
                    paginationFrame.addView(paginationImageViews[i]);
                }
                paginationImageViews[currentImgIndex].setImageResource(R.drawable.pagination_selected);
                imgView.setOnClickListener(this);
            }
            showHelpImage(currentImgIndex);
        }
        ImageView cancelButton = (ImageView) findViewById(R.id.helpcloseButton);
        cancelButton.setOnClickListener(this);
    }

    /**
     * The argument is an index into imgResourceIds, not a resource id.
     */
    private void showHelpImage(int resourceId)
    {
        imgView.setImageResource(imgResourceIds[resourceId]);
        if (callback !=null)
        {
            callback.postShowContextualHelp(imgResourceIds[resourceId]);
        }
    }

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.helpcloseButton) {
			dismiss();
		} else if (v.getId() == R.id.contextual_help_img) {
            // The old dot is reset before the index moves. With three images, index 2 goes to 3
            // and then wraps to 0.
            if (imgResourceIds.length>=1) {
                paginationImageViews[currentImgIndex].setImageResource(R.drawable.pagination_active);
                currentImgIndex++;
                if (currentImgIndex >= imgResourceIds.length) {
                    currentImgIndex = 0;
                }
                showHelpImage(currentImgIndex);
                paginationImageViews[currentImgIndex].setImageResource(R.drawable.pagination_selected);
            }
        }
	}
	
	/**
	 * The constructor builds the layout before show is called, and the tracking event is sent
	 * after the dialog appears.
	 */
	public static void showContextualHelp(Context context, int[] resourceIdsArray, ContextualHelpDialogCallback cback)
	{
        Log.d("BTVoiceApps","*** Showing ContextualHelp.");
        final ContextualHelpDialog dlgBox = new ContextualHelpDialog(context, resourceIdsArray,cback);
        dlgBox.show();
        OmnitureUtils.track(context,OmnitureTags.Tags.OMHelpContextual,true);

	}

    public static void showContextualHelp(Context context, int[] resourceIdsArray)
    {
        showContextualHelp(context, resourceIdsArray,null);
    }
}
