package com.bt.voiceapps.ova.util;

import android.content.Context;
import android.util.Log;

import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.common.model.User;
import com.bt.voiceapps.core.handlers.CallHandler;
import com.bt.voiceapps.core.service.FeatureManager;
import com.bt.voiceapps.core.utils.AssetFileUtil;
import com.bt.voiceapps.ova.service.OVAApplication;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class to load and process dialing rules found in json config files.
 */
public class DialingRuleFactory {
        
    /**
     * The five public constants below are plain public statics, so any class can reassign them.
     */
    public static String NO_MATCH_FOUND = "NoMatch";
    public static String E164 = "E164";
    public static String INTERNATION = "International with dialling code";
    /**
     * These fields cache one locale's gateway and IDD at a time. They are shared by getOMAGateway
     * and getIDD.
     */
    private static String mOMAGateway, mLastLocale;
    private static String mIDD;
    private static String OMA_GATEWAY_ATTR = "omaGateway";
    private static String IDD_ATTR = "idd";

    
    
    /**
     * Loads a JSON configuration file and returns the list of dialing rules for the specified locale
     */
    public static List<DialingRule> getDialingRulesForLocale(Context context, String locale) {
        // A null locale throws here. "en-GB" becomes "en_GB", which matches ignoring case and is
        // read as "en_uk.json". Any other locale keeps its case.
        String filename =  locale.replace("-", "_");
        if(filename.equalsIgnoreCase("en_gb")){
        	filename = "en_uk";
        }        
        filename += ".json";

        StringBuffer buffer = readFile(context, filename);
        List<DialingRule> dialingRules = null;
        // A body of one character or less counts as no rules, and the method returns null.
        if (buffer != null && buffer.length() > 1) {
            dialingRules = DialingRule.fromJson( buffer.toString() );
        }
        return dialingRules;
    }


    /**
     * Gets the OMA gateway number for the given locale.
     * 
     * @return OMA gateway number
     */
    public static String getOMAGateway(Context context, String countryCode) {

        // Settings are reloaded when countryCode differs from the last name that parsed. That name
        // is stored with "-" replaced by "_".
        if (mOMAGateway == null || !countryCode.equals(mLastLocale)) {
            getOMASettings(context, countryCode);
        }

        return mOMAGateway;
    }
    
    public static boolean isOMAAvailable( Context context) {

    	// The feature flag is checked first. The locale check only returns true after
    	// LocateServiceUtil has stored a country code.
    	if( !FeatureManager.getFeatureManager(context).isFeatureEnabled("ova3_feature")) {
    		return false;
    	}
    	
    	/* Now check Locale */
        OVAApplication app = (OVAApplication) context.getApplicationContext();

        return LocateServiceUtil.isCurrentLocale( app.getPlatform().getUser().getLocale());

    }


    /**
     * Gets the IDD code for the given locale.
     */
    public static String getIDD(Context context, String countryCode) {

        if (mIDD == null || !countryCode.equals(mLastLocale)) {
            getOMASettings(context, countryCode);
        }

        return mIDD;
    }

    
    /**
     * Loads OMA and IDD settings for the given locale.
     */
    private static void getOMASettings(Context ctx, String locale) {

    	String filename = null;

    	if( locale != null ) {
    		filename = locale.replace("-", "_");
            StringBuffer buffer = readFile(ctx, filename + ".json");
            if (buffer != null && buffer.length() > 1) {
                try {
					JSONObject jsonObject = new JSONObject(buffer.toString());
					// A key missing from the file clears the cached value.
					mOMAGateway = jsonObject.has(OMA_GATEWAY_ATTR) ? jsonObject.getString(OMA_GATEWAY_ATTR) : null;
					mIDD = jsonObject.has(IDD_ATTR) ? jsonObject.getString(IDD_ATTR) : null;
					// This is only recorded after the JSON parses. A parse failure makes the next
					// call try again.
					mLastLocale = filename;
				} catch (JSONException e) {
					Log.e("BTVoiceApps", "No gateway details available for current locale " + filename);
				}
            }
    	}
    }
    
    
    /**
     * Updates the current set of list of emergency numbers. Emergency numbers are predefined.
     * 
     * @param ctx
     *            Application context
     */
    public static void updateEmergencyNumbers(Context ctx) {
    	
        StringBuffer buffer = readFile(ctx, "emergencies.txt");

        if (buffer != null && buffer.length() > 1) {
            // This replaces the whole set. The line end a download adds is trimmed; entries are
            // split on commas only, so "999" and " 999" are different entries.
            CallHandler.mEmergencyNumbers = new HashSet<String>(Arrays.asList(buffer.toString().trim()
                    .split(",")));
        }
    }
    

    /**
     * This never returns null. If nothing could be read, the result is an empty buffer, so callers
     * test its length. Bytes are turned into text one 2048-byte chunk at a time, using the
     * platform default charset.
     */
    private static StringBuffer readFile(Context context, String fileName) {
        Log.d("BTVoiceApps", "Attempting to open " + fileName);

        FileInputStream fileInputStream = null;
        StringBuffer fileContent = new StringBuffer(2048);
        try {

            fileInputStream = context.openFileInput(fileName);
            InputStreamReader reader = new InputStreamReader(new BufferedInputStream(fileInputStream));
            char[] buffer = new char[2048];
            try {
                int len = 0;
                while ((len = reader.read(buffer)) != -1) {
                    fileContent.append(buffer, 0, len);
                }
            } catch (Exception e) {
                Log.e("BTVoiceApps", "Error reading file:" + fileName, e);
            }
        } catch (FileNotFoundException e) {
            // The first open threw, so fileInputStream is still null here. The stream for
            // default.json is the only one the finally block closes.
            Log.e("BTVoiceApps",
                    "DialingRuleFactory:: Dialing rules file not found. Loading default.json", e);
            
            /* Check whether 'default' exists in memory */
            boolean defaultFileExistsInMemory = AssetFileUtil.fileInMemory(context, "default.json");

            /* Copy default file to memory if it does not exist */
            if(!defaultFileExistsInMemory){
            	Log.e("BTVoiceApps", "DialingRuleFactory:: default.json not in memory. Attempting to load it now.", e);
            	AssetFileUtil.copyFileFromAssetsToInternalMemory(context,"default.json");
            }
            
            /* Now try to open the 'default' file */
    	    try {
                fileInputStream = context.openFileInput("default.json");
                InputStreamReader reader = new InputStreamReader(new BufferedInputStream(fileInputStream));
                char[] buffer = new char[2048];
                try {
                    int len = 0;
                    while ((len = reader.read(buffer)) != -1) {
                        fileContent.append(buffer, 0, len);
                    }
                } catch (Exception ex) {
                    Log.e("BTVoiceApps", "Error reading file: default.json", ex);
                }                
    	    } catch(Exception ex){
    	    	Log.e("BTVoiceApps", "Error reading file: default.json", ex);
	    	}
        } catch (Exception e){
	    	Log.e("BTVoiceApps", "Error reading file:" + fileName, e);
	    }
        finally {
        	try{
	            if(null != fileInputStream) {
	                fileInputStream.close();
	            }
            }catch(Throwable t){
            	//ignore
            }
        }
        return fileContent;
    }
    
    
    /**
     * Cycle through the dial rules to find a match to the entered phone number
     * 
     * @param ctx
     *            App context
     * @param phone
     *            The number to apply the dialing rules to
     * @return A formatted number string
     */
    public static String applyDialplan(Context ctx, String phone, StringBuffer matchedRule) {
        Log.d("BTVoiceApps", "DialingRuleFactory::Applying dialplan to " + phone);
        // A caller that passes null never sees which rule fired.
        if(matchedRule == null){
        	matchedRule = new StringBuffer();
        }
        VoiceApplication app = (VoiceApplication) ctx.getApplicationContext();
        User user = app.getPlatform().getUser();
        // Rules are read from file again on every call. The first output rule that matches is the
        // only one applied. If nothing matches, or no rules loaded, the number is returned
        // unchanged.
        List<DialingRule> dialingRules = getDialingRulesForLocale( ctx, user.getLocale());

        if (dialingRules != null) {
            for (DialingRule aRule : dialingRules) {
                if (aRule.isOutputRule() && aRule.matches(phone)) {
                    Log.d("BTVoiceApps", "DialingRuleFactory::Rule fired " + aRule.name);
                    phone = aRule.format(phone);
                    matchedRule.append(aRule.name);
                    break;
                }
            }
            Log.d("BTVoiceApps", "DialingRuleFactory:: after rule: " + phone);
        } else {
            Log.d("BTVoiceApps",
                    "DialingRuleFactory:: Returned null when trying to load dialing rules. Attmepting with unformatted number");
        }

        return phone;
    }
    
    
    public static boolean matchesDialRule(Context ctx, String phone, String dialRule) {
        Log.d("BTVoiceApps", "DialingRuleFactory::matchesDialRule Rule"+dialRule+" to " + phone);
        
        boolean isMatch = false;
        // An empty rule name fails before any file is read.
        if(dialRule == null || dialRule.length() < 1)return isMatch;//if they're trying to match with an empty dial rule - fail 
        VoiceApplication app = (VoiceApplication) ctx.getApplicationContext();
        User user = app.getPlatform().getUser();
        List<DialingRule> dialingRules = getDialingRulesForLocale( ctx, user.getLocale());

        if (dialingRules != null) {
            for (DialingRule aRule : dialingRules) {
                // Only the first output rule with this name is tested. Later rules with the same
                // name are never consulted.
                if (dialRule.equals(aRule.name) && aRule.isOutputRule()) {
                	isMatch = aRule.matches(phone);//is this a match?
                	if(isMatch){//Did the rule fire?
                		Log.d("BTVoiceApps", "DialingRuleFactory::matchesDialRule Rule fired " + aRule.name);
                	}
                	//Only the first output rule with this name is checked
                	break;
                }
            }
        } else {
            Log.d("BTVoiceApps",
                    "DialingRuleFactory::matchesDialRule Returned null when trying to load dialing rules. Attmepting with unformatted number");
        }

        return isMatch;
    }
    
    /**
     * Validates Bridge code
     * @param newChairCode
     * @return true if the code is empty or 1-8 digits followed by '#'
     */
    public static boolean isAcceptableBridgeCode(String newChairCode){

		// "" and "12345678#" match. "#", "12a#" and "123456789#" do not. A null code throws.
		Pattern chairCodePattern = Pattern.compile("^$|^[0-9]{1,8}[#]$");
		return chairCodePattern.matcher(newChairCode).matches();

    }

}
