/*
 * Binds each Device row from an ObjectCursor into a list item: the description, the address
 * without its tel: prefix, and visibility rules driven by the device's features and priority. It
 * also reads the platform user's features to choose the subheading of a header shown on rows of
 * one priority.
 */
package com.bt.voiceapps.ova.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bt.voiceapps.core.common.ObjectAdapter;
import com.bt.voiceapps.core.common.ObjectCursor;
import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.common.model.Device;
import com.bt.voiceapps.core.common.model.User;
import com.bt.voiceapps.ova.R;

public class DeviceListAdapter extends ObjectAdapter<Device> {
  
    
	Context mContext;
    VoiceApplication mApp;


    public DeviceListAdapter(Context context, ObjectCursor<Device> objectCursor, int layout, boolean flag) {
        super(context, objectCursor, layout, flag);
        // Kept so that bindView can reach the platform for the header priority and the user's
        // features.
        mApp = (VoiceApplication)context.getApplicationContext();
    }

    @Override
    public void bindView(View view, Context context, Device object) {
        TextView deviceLabel = null;
        TextView deviceAddress = null;
        ImageView arrowImage = null;
        RelativeLayout hiddenHeader = null;
        TextView hiddenHeaderSubTextView = null;

        deviceLabel = (TextView) view.findViewById(R.id.device_label);
        deviceAddress = (TextView) view.findViewById(R.id.device_address);
        arrowImage = (ImageView) view.findViewById(R.id.qAndaButton);
        hiddenHeader = (RelativeLayout) view.findViewById(R.id.hidden_header);
        hiddenHeaderSubTextView = (TextView) hiddenHeader.findViewById(R.id.sub_heading);
        
        deviceLabel.setText(object.getDescription());        
        // The tag keeps the full address, prefix included, while the visible text drops the
        // prefix: "tel:+441" shows as "+441".
        deviceAddress.setTag(object.getAddress());
        deviceAddress.setText(object.getAddress().replace("tel:", ""));
        
        // Only deletable devices show the arrow and the address. Both branches set visibility, so
        // the outcome never depends on the view's earlier state.
        if (object.hasFeature(Device.Feature.DELETABLE)) 
        {
            arrowImage.setVisibility(View.VISIBLE);
            deviceAddress.setVisibility(View.VISIBLE);
        } 
        else 
        {
            arrowImage.setVisibility(View.GONE);
            deviceAddress.setVisibility(View.GONE);
        }
        // Every row whose priority equals the platform's value shows the header, not just the
        // first such row.
        if (object.priority == mApp.getPlatform().getDevicePriorityToShowHeader()) {
            hiddenHeader.setVisibility(View.VISIBLE);
        }
        else {
            hiddenHeader.setVisibility(View.GONE);
        }
        // Users with the OVA3 feature see the shorter subheading, without Find Me First.
        if(mApp.getPlatform().getUser().hasFeature(User.Feature.OVA3))
        {
          hiddenHeaderSubTextView.setText("for use with Call Back");
        }
        else 
        {
          hiddenHeaderSubTextView.setText("for use with Call Back or Find Me First");
        }
    }



}
