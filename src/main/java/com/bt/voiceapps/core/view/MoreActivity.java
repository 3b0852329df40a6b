/*
 * Shows the more_tab layout without a title bar. The nested MoreListItem holds a label, an image
 * resource id and an id that its constructor sets equal to the label.
 */
package com.bt.voiceapps.core.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.bt.voiceapps.core.R;

public class MoreActivity extends Activity {
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView; requesting it afterwards
        // throws.
        getWindow().requestFeature( Window.FEATURE_NO_TITLE );
        
        setContentView(R.layout.more_tab);

    }



    public class MoreListItem {
    	
    	  String label;
    	  int normalImage;
    	    String id;
    	    
    	    public MoreListItem( String l,  int nI ) {
    	        label = l;
    	        normalImage = nI;
    	        id = l;
    	    }

    	    public String getLabel() {
    	        return label;
    	    }
    	 

            public int getImage() {
                return normalImage;
            }
    	 
    	    public String getId() {
    	        return id;
    	    }
    	    
    	}    

    }
