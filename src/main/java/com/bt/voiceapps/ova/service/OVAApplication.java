package com.bt.voiceapps.ova.service;

import android.content.Context;
import android.util.Log;

import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.common.VoicePlatform;
import com.bt.voiceapps.core.common.model.PlatformConfig;
import com.bt.voiceapps.core.handlers.CallHandlerPreprocessor;
import com.bt.voiceapps.core.view.Preferences;
import com.bt.voiceapps.ova.R;
import com.bt.voiceapps.ova.arc.ARCPlatform;
import com.bt.voiceapps.ova.calabash.CalabashPlatform;
import com.bt.voiceapps.ova.handlers.CrashReportHandler;
import com.bt.voiceapps.ova.handlers.OVACallHandlerPreprocessor;
import com.bt.voiceapps.ova.zalbera.ZalberaPlatform;
import com.bt.voiceapps.ova.view.OVALoginActivity;
import com.bt.voiceapps.ova.view.OVAPreferences;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.Properties;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Voice enabled application class.
 *
 */
@ReportsCrashes(formKey = "", mode = ReportingInteractionMode.SILENT)
public class OVAApplication extends VoiceApplication {

    public static final String ENV_FILE = "aos_settings_live.json";

	@Override
	public void onCreate(){
        // Set up ACRA
        try {
            // ACRA is set up before anything else so that crashes later in onCreate, including
            // super.onCreate, are reported. If setup fails it is logged and rethrown, so the app
            // does not start without it.
            ACRA.init(this);
            final CrashReportHandler crHandler = new CrashReportHandler(this);
            ACRA.getErrorReporter().setReportSender(crHandler);
            ACRA.getConfig();
        } catch (final RuntimeException e) {
            Log.e("PHCA_HAApplication", "I can't init ACRA", e);
            throw e;
        }

        // Controls how verbosely response bodies are logged
        Properties p = new Properties(System.getProperties());
        p.setProperty("log_response_bodies", String.valueOf(getResources().getBoolean(R.bool.log_response_bodies)));
        System.setProperties(p);

		// Runs after the property is installed, so anything the base class starts can already read
		// it.
		super.onCreate();
	}

	@Override
	public void signOff(){

        // Confidential preferences are removed before the base sign-off runs.
        OVAPreferences.removeConfidentialPrefs(this);
		super.signOff();

	}
	
	/** {@inheritDoc} */
	@Override
	public CallHandlerPreprocessor getCallHandlerPreprocessor() {
		return new OVACallHandlerPreprocessor();
	}

    @Override
    public VoicePlatform getPlatform() {

        final VoicePlatform platform;

        // The login below is attempted only when no platform has been set up yet.
        if (mPlatform != null) {
            platform = mPlatform;
        } else {
            platform = super.getPlatform();

            // On a cold start, log in with the last platform configuration that worked
            try {
                // Only a config whose name equals pref_last_good_env is tried, and the loop stops
                // at the first successful login. With no stored name nothing matches. Any
                // exception, including a missing settings file, is logged and the platform is
                // returned without logging in.
                final String platformName = Preferences.getStringPreference(this, "pref_last_good_env", null);
                for (final PlatformConfig config : getPlatformConfigs(this)) {
                    if (config.name.equals(platformName)) {
                        if (platform.login(config, this.getUsername(), this.getPassword())) {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("BTVoiceApps", "Could not log in to platform.", e);
            }
        }
        return platform;
    }

    @Override
    public VoicePlatform setPlatform(String name) {

        // For an unrecognised name an already set platform is returned unchanged. Only when none
        // exists does the base class handle the name.
        if (name != null) {
            if (name.equals("Zalbera")) {
                mPlatform = new ZalberaPlatform(getApplicationContext());
            } else if (name.equals("ARC")) {
                mPlatform = new ARCPlatform(getApplicationContext());
            } else if (name.equals("Calabash")) {
                mPlatform = new CalabashPlatform(getApplicationContext());
            }

            if (mPlatform != null) {
                return mPlatform;
            }
        }

        return super.setPlatform(name);
    }

    @Override
    public String getDefaultSipServer(){
		// With repatriation the SIP server is pref_domain_key, as written by
		// setupEncryptedService, or "" if it is unset.
		final boolean useRepatriation;
		useRepatriation = this.getResources().getBoolean(R.bool.use_sip_repatriation);

		return useRepatriation ? Preferences.getStringPreference(this, "pref_domain_key", "")
				: super.getDefaultSipServer();
	}

    /**
     * Based on the user settings and the passed in parameters, this utility routine sets
     * the TLS_AND_SRTP preference and the SIP domain name preferences appropriately for
     * this user.
     * @param ctx is the context for preferences
     * @param inhibitEncryption is true to force an unencrypted service
     */
    public static void setupEncryptedService(final Context ctx, final boolean inhibitEncryption) {
        String domain = Preferences.getStringPreference(ctx, "pref_good_env_sbc", "");
        String enc = Preferences.getStringPreference(ctx, "pref_good_env_sbc_encrypt", "");
        boolean turnOff = Preferences.getBooleanPreference(ctx, "pref_block_voip_encryption", false);

        // The encrypted SBC is used only if the user has not blocked encryption, the caller has
        // not inhibited it and an encrypted address is stored. The domain and TLS_AND_SRTP are
        // always written together so they stay consistent.
        if (!turnOff && !inhibitEncryption && (enc.length() > 0)) {
            Preferences.setStringPreference(ctx, "pref_domain_key", enc);
            Preferences.setBooleanPreference(ctx, "com.bt.voiceapps.core.linphone.TLS_AND_SRTP", true);
        } else {
            Preferences.setStringPreference(ctx, "pref_domain_key", domain);
            Preferences.setBooleanPreference(ctx, "com.bt.voiceapps.core.linphone.TLS_AND_SRTP", false);
        }
    }

    /**
     * Get the list of {@link PlatformConfig}s from disk, installing the defaults first if the file is missing.
     *
     * @param context the context to use.
     * @return the platform config list.
     * @throws FileNotFoundException unable to find the file even after installing the defaults
     */
    public static List<PlatformConfig> getPlatformConfigs(Context context) throws FileNotFoundException {
        List<PlatformConfig> ret;

        // Retrieve platform settings. Substitute with default if lacking.
        try {
            // If the file is missing the defaults are copied in and the file is read once more. A
            // second FileNotFoundException reaches the caller.
            ret = PlatformConfig.fromFile(context, ENV_FILE);
        } catch (FileNotFoundException e) {
            // Install default into internal storage
            OVALoginActivity.copyDialingDefaults(context);

            // Try to retrieve again
            ret = PlatformConfig.fromFile(context, ENV_FILE);
        }
        return ret;
    }

}
