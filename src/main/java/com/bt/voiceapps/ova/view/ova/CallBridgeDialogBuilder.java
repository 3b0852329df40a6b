/*
 * Builds an alert dialog for choosing a bridge from a cursor of Bridge objects and passes the
 * choice to the subclass through dialBridge. With zero rows it only shows a notice with an OK
 * button. Otherwise it lists the bridges in a single-choice list, and the dialing button moves the
 * cursor to the checked row, so the cursor must stay open while the dialog is shown.
 */
package com.bt.voiceapps.ova.view.ova;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.bt.voiceapps.core.common.ObjectAdapter;
import com.bt.voiceapps.core.common.ObjectCursor;
import com.bt.voiceapps.core.common.model.Bridge;
import com.bt.voiceapps.ova.R;

public abstract class CallBridgeDialogBuilder extends AlertDialog.Builder {
	private Context mContext;

	private Bridge mBridge;
	
	public CallBridgeDialogBuilder(Context context, final ObjectCursor<Bridge> bridges) {
		super(context);
		mContext = context;
		
		// An empty cursor gets a notice dialog, and any other count builds the picker.
		switch (bridges.getCount()) {
		case 0:
			setTitle(context.getText(R.string.no_bridge_devices_title));
			setMessage(context.getText(R.string.no_bridge_devices_summary));
			setPositiveButton(context.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int pos) {
					dialog.dismiss();
				}				
			});	
			break;
		default:
			final ObjectAdapter<Bridge> deviceAdapter = new ObjectAdapter<Bridge>(context, bridges, 
					android.R.layout.select_dialog_singlechoice, true) {
				@Override
				public void bindView(View view, Context context, Bridge bridge) {
					TextView tv = (TextView)view.findViewById(android.R.id.text1);
					// Name and number share the one standard single-choice text view, on two
					// lines.
					tv.setText(bridge.getBridgeName() + "\n" + bridge.getBridgeNumber());
				}				
			};			

			setTitle("Choose bridge");
			// Row 0 starts checked, so confirming without a tap dials the first bridge. The item
			// listener is empty because the checked position is read only when the dial button is
			// pressed.
			setSingleChoiceItems(deviceAdapter, 0, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
			setPositiveButton(mContext.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int pos) {
					dialog.dismiss();
				}				
			});
			// The button set through setNegativeButton carries the OK text and does the dialing.
			// The one set as positive only dismisses.
			setNegativeButton(mContext.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int pos) {
			        int selected = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
			        bridges.moveToPosition(selected);
			        dialBridge(bridges.getObject());				
				}				
			});
		}
	}
    
	public abstract void dialBridge(Bridge bridge);
}
