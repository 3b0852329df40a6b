/*
 * Supplies list rows for bridge devices, one row per BridgeDevice, each showing a name and a
 * formatted phone number. getView reuses a recycled row when it is given one, formats the bridge
 * number and falls back to the number as the label when the bridge has no name.
 */
package com.bt.voiceapps.ova.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bt.voiceapps.ova.R;
import com.bt.voiceapps.ova.zalbera.model.BridgeDevice;
import com.zalbera.pnu.PhoneNumberFormatException;
import com.zalbera.pnu.PhoneNumberFormatter;

import java.util.ArrayList;
import java.util.List;

import org.linphone.core.Log;

public class BridgeDeviceListAdapter extends BaseAdapter {

    /**
     * The caller's list itself is kept, not a copy, so changes the caller makes to it are seen
     * here.
     */
    List<BridgeDevice>        mDevices;
    Context             mContext;

    public BridgeDeviceListAdapter(Context context, ArrayList<BridgeDevice> devices) {
        this.mContext = context;
        this.mDevices = devices;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows rather than an exception.
        return mDevices!=null ? mDevices.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply the position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        // A row is inflated only when there is no recycled view to reuse.
        if(v == null) {
        	LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	v = inflater.inflate(R.layout.device_manager_list_item, null);
        }
        final BridgeDevice currentDevice = mDevices.get(position);

        if(currentDevice != null) {
        	
        	TextView deviceLabel = (TextView) v.findViewById(R.id.device_label);
        	TextView deviceAddress = (TextView)v.findViewById(R.id.device_address);
        	
         	String bName = currentDevice.getBridgeName();
         	String bNumber = currentDevice.getBridgeNumber();
			PhoneNumberFormatter number = new PhoneNumberFormatter( bNumber );
			// If formatting fails, the error is logged and the raw number is used unchanged.
			try {
				bNumber = number.getFormatted();
			} catch (PhoneNumberFormatException e) {
				Log.e("BTVoiceApps", "Bridge Devices exception: " + e);
			}
		
			//some bridges have no name, in which case the number is shown as the label
        	if (!bName.equals("")) {
        		
        		//if there is a name, show it above the number
        		deviceLabel.setText(bName);
        		deviceAddress.setText(bNumber);

        	} else {
        		// For an unnamed bridge the number becomes the label and the address line is
        		// cleared, so a recycled row keeps no stale address.
        		deviceLabel.setText(bNumber);
        		deviceAddress.setText("");
        	}
        	
        	// The tag holds the formatted number whichever label layout was used.
        	deviceAddress.setTag(bNumber);
        	
        	ImageView qAndaButton = (ImageView) v.findViewById(R.id.qAndaButton);
        	
        }

        return v;
    }
}
