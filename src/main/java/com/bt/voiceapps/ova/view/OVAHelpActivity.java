/*
 * Supplies the help screen with two entries, FAQs and troubleshooting, each opening
 * OnlineFaqActivity with a title and a content file name. Each entry picks its file name by
 * whether the current platform user has the OVA3 feature, and both carry the same Omniture tag.
 */
package com.bt.voiceapps.ova.view;

import android.content.Intent;

import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.common.model.User;
import com.bt.voiceapps.core.utils.OmnitureTags;
import com.bt.voiceapps.core.view.HelpActivity;
import com.bt.voiceapps.core.view.OnlineFaqActivity;
import com.bt.voiceapps.ova.R;

public class OVAHelpActivity extends HelpActivity
{

    @Override
    protected HelpItem[] getHelpSections()
    {
        // The application cast gives access to the platform user, whose OVA3 feature flag is
        // checked separately for each entry below.
        VoiceApplication mApp = (VoiceApplication) getApplication();
        // The title extra reuses the entry's own label, so the opened page is headed with the same
        // text shown in the help list.
        HelpItem faqs = new HelpItem(
                getString(R.string.help_FAQ),
                new Intent(this, OnlineFaqActivity.class)
                        .putExtra(OnlineFaqActivity.FAQ_TITLE_EXTRA, getString(R.string.help_FAQ))
                        .putExtra(
                                OnlineFaqActivity.FAQ_FILENAME_EXTRA,
                                mApp.getPlatform().getUser()
                                        .hasFeature(User.Feature.OVA3) ? getString(R.string.faq_filename_ova3)
                                        : getString(R.string.faq_filename_ova2)),
                OmnitureTags.Tags.OMGeneralAppInlife);

        HelpItem troubleshooting =
                new HelpItem(
                        getString(R.string.help_Troubleshooting),
                        new Intent(this, OnlineFaqActivity.class)
                                .putExtra(OnlineFaqActivity.FAQ_TITLE_EXTRA,
                                        getString(R.string.help_Troubleshooting))
                                .putExtra(
                                        OnlineFaqActivity.FAQ_FILENAME_EXTRA,
                                        mApp.getPlatform().getUser()
                                                .hasFeature(User.Feature.OVA3)
                                                ? getString(R.string.troubleshooting_filename_ova3)
                                                : getString(R.string.troubleshooting_filename_ova2)),
                        OmnitureTags.Tags.OMGeneralAppInlife);

        // Array order sets display order: FAQs first, then troubleshooting.
        return new HelpItem[]
                {
                        faqs, troubleshooting
                };
    }
}
