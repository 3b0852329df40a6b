/*
 * History list screen that chooses a contextual-help image by feature state and hides the search
 * field's hint while the field has focus.
 */
package com.bt.voiceapps.ova.view;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.bt.voiceapps.core.view.ContextualHelpDialog;
import com.bt.voiceapps.core.view.HistoryListActivity;
import com.bt.voiceapps.ova.R;
import com.bt.voiceapps.ova.service.OVAFeatureManager;

public class OVAHistoryListActivity extends HistoryListActivity {

    private int[] helpImageResArray;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        OVAFeatureManager fm = (OVAFeatureManager) OVAFeatureManager.getFeatureManager(this);
        // With VOICEMAIL enabled the ova2 recent-help image is used, otherwise the ova3 one;
        // either way the array holds exactly one image.
        if (fm.isFeatureEnabled(OVAFeatureManager.VOICEMAIL))
            helpImageResArray = new int[]{R.drawable.contextual_helprecent_ova2};
        else
            helpImageResArray = new int[]{R.drawable.contextual_helprecent_ova3};
        // The hint is cleared on focus and set back to search_hint when focus leaves, so
        // placeholder text never sits behind typed input.
        mSearchValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mSearchValue.setHint("");
                } else {
                    mSearchValue.setHint(getString(R.string.search_hint));
                }
            }
        });
    }

    @Override
    protected void showContextualHelp(View v) {
        ContextualHelpDialog.showContextualHelp(v.getContext(), helpImageResArray);
    }


    /**
     * Returns true without adding items or calling super, so this screen adds no options menu
     * entries of its own.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

}
