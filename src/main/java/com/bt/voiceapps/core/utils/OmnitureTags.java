/*
 * Holds the fixed strings used for usage tracking: key constants for context data and ratings, an
 * enum of error codes, an enum of page and action tags, and two enums of display values for
 * referral channels and call origins. OmnitureUtils.track broadcasts a Tags constant's name,
 * section and action flag. OmnitureUtils.trackError broadcasts the page tag's name and section
 * with an Errors constant's value. These enums therefore fix what callers can send and what any
 * receiver of those broadcasts sees. Each enum sets its strings once, in its constructor, and
 * exposes them only through getters.
 */
package com.bt.voiceapps.core.utils;

/**
 * Class which holds all the Omniture tag definitions.
 */
public class OmnitureTags {

    /**
     * Constant for specific context data.
     */
    public static final String CALL_TYPE = "call-type";
    /**
     * These keys suit the Bundle passed to track. That bundle is added to the intent after the
     * fixed extras, so any bundle key equal to a fixed extra name replaces that extra.
     */
    public static final String LINK_NAME = "link-name";
    public static final String CALL_ORIGIN = "call-origin";

    //Rating tags used for Omniture calls
    public static final String USER_SCORE = "US";
    /**
     * AUTO_SCORE and TELL_A_FRIEND are bare codes like USER_SCORE. Unlike the enums they carry no
     * section or action flag, so a caller must supply any such context itself.
     */
    public static final String AUTO_SCORE = "AS";
    public static final String TELL_A_FRIEND = "TAF";

    /**
     * These values differ from their constant names; for example DI_UKGEO holds DIGEO. When
     * tracing a received code back to its constant, search by value, not by name.
     */
    public static final String DI_NTS = "DINTS";
    public static final String DI_0800 = "DI0800";
    public static final String DI_UKGEO = "DIGEO";

    /**
     * Error tags for use with trackError.
     */
    public static enum Errors {

        //SignUp Error tags
        OMErrorOneIDInUse("CE:CreateOneID:IDinUse"),
        OMErrorOneIDReuseIncorrectPassword("CE:ReuseOneID:IncorrectPassword"),
        OMErrorForgottonOneIDPassword("CE:ForgottenOneIDPassword"),
        OMErrorOneIDPasswordTempLockOut("CE:OneIDPasswordTempLockOut"),
        OMErrorReinstallSameDevice("CE:ReUseOneID:ReinstallSameDevice"),
        OMErrorReinstallDiffDevice("CE:ReUseOneID:ReinstallDiffDevice"),
        OMErrorSMSTrustUserBlocked("CE:SMSTrust:UserBlocked:MobileNumber"),
        OMErrorSMSTrustIncorrectPIN("CE:SMSTrust:IncorrectPIN"),
        OMErrorSMSTrustWaitBeforeResend("CE:SMSTrust:WaitBeforeResend"),
        OMErrorSMSTrustPINExpired("CE:SMSTrust:PINExpired"),
        OMErrorSMSTrust4WrongPins("CE:SMSTrust:4WrongPins"),
        OMErrorSMSTrustUpdateFailed("CE:SMSTrust:UpdateFailed"),
        OMErrorSMSTrustAutoDetectFailed("CE:SMSTrust:AutoDetectFailed"),
        OMErrorSMSTrustTooManyRequests("CE:SMSTrust:TooManyRequests"),
        /**
         * This is the only SMSTrust entry whose value starts with SE rather than CE. The prefix is
         * part of the reported string, so keep it exactly as listed.
         */
        OMErrorSMSTrustGatewayError("SE:SMSTrust:GatewayError"),
        OMErrorIVRTrustIncorrectCode("CE:IVRTrust:IncorrectCode"),
        OMErrorIVRTrustCodeTimeout("CE:IVRTrust:CodeTimeout"),
        OMErrorIVRTrust4WrongCodes("CE:IVRTrust:4WrongCodes"),
        OMErrorIVRTrustWaitBeforeResend("CE:IVRTrust:WaitBeforeResend"),
        OMErrorIVRTrustTooManyCodeRequests("CE:IVRTrust:TooManyRequests"),
        OMErrorIVRTrustUserBlocked("CE:IVRTrust:UserBlocked:Device&OneID"),
        OMErrorIVRTrustNotBTLine("CE:IVRTrust:NotBTLine"),
        OMErrorIVRTrustAlready5Users("CE:IVRTrust:Already5Users"),
        /**
         * This value and OMErrorIVRTrustDeviceAlreadyLinkedToSTAccount have an extra SignUp
         * segment before IVRTrust. Splitting on colons gives four parts here, where most
         * neighbours give three.
         */
        OMErrorIVRTrustDifferentBillingAccount("CE:SignUp:IVRTrust:DifferentBillingAccount"),
        OMErrorIVRTrustNewSignupsBlocked("CE:IVRTrust:NewSignUpsBlocked"),
        OMErrorIVRTrustDeviceAlreadyLinkedToSTAccount("CE:SignUp:IVRTrust:DeviceAlreadyLinkedToSTAccount"),        
        OMErrorIVRTrustCallDivert("CE:IVRTrust:CallDivert"),
        OMErrorIVRTrustIVRFailed("SE:IVRTrust:IVRFailed"),
        OMerrorSignupValidationVolumeStop("CE:SignupValidation:VolumeStop"),
        OMErrorSignupTimedOut("SE:SignUpSetupAC:TimedOut"),
        OMErrorSignupValidationBBTalkNumberUsed("SE:SignupEligibilty:BBTalkNumberUsed"),
        OMErrorSignupValidationIncompatibleProduct("CE:SignUpValidation:IncompatibleProduct"),
        OMErrorSignupValidationBadDebt("CE:SignUpEligibilty:BadDebt"),
        OMErrorSignupValudationPasswordProtectedAccount("CE:SignUpEligibilty:PasswordProtectedAccount"),
        OMErrorSignupValidationOpenRepair("CE:SignUpEligibilty:OpenRepair"),
        OMErrorSignupValidationCallDivert("CE:SignUpEligibilty:CallDivert"),
        OMErrorSignupValidationOpenOrder("CE:SignUpEligibilty:OpenOrder"),
        /**
         * This constant and OMErrorDeviceCeased below hold the same string. Since trackError sends
         * only getValue for the error, the value cannot tell them apart; only the page tag sent
         * beside it can.
         */
        OMErrorSignupValidationDeviceCeased("CE:AppOpened:DeviceCeased"),
        OMErrorReprovisionOpenOrder("CE:Reprovision:OpenOrder"),
        OMErrorSignupNoDevApiConnection("SE:SignUpGenericError:NoDevAPIConnection"),
        OMErrorSignupRenewToken("SE:SignUpGenericError:RenewToken"),
        OMErrorSignupNoDataConnection("CE:SignUpGenericError:NoDataConnection"),
        OMErrorSignupUnknownError("SE:SignUpGenericError:UnknownError"),
        OMErrorSipCredentialsNotLoaded("SE:SIPCredentialsNotLoaded"),
        OMErrorSipClientRegistrationFailure("CE:SIPRegistrationFailure"),
        OMErrorAppOpenedAccountNoLogerExists("SE:AppOpened:AccountNoLongerExists"),
        OMErrorAppOpenedNewSIM("SE:AppOpened:NewSIM"),
        OMErrorDeviceCeased("CE:AppOpened:DeviceCeased"),
        OMErrorAppReConfirmOneID("CE:InLife:Auth:ReConfirmOneID"),
        OMErrorAppAccountClosureError("TE:AccountClosureError:Misc"),
        OMErrorAppAccountClosureErrorOpenOrder("TE:AccountClosureError:OpenOrder"),
        OMErrorCallFailedEngaged("CE:Calling:Engaged"),
        OMErrorCallFailedInvalidNumber("CE:Calling:InvalidNumber"),
        OMErrorCallFailed433Response("CE:Calling:CLIWithheldReject"),
        OMErrorCallFailedSIPError("TE:Calling:NetworkServiceError"),
        OMErrorCallFailedNonConnectionError("TE:Calling:DataConnectionError"),
        OMErrorCallFailedConnectionError("TE:Calling:NoDataConnection"),
        OMErrorCallFailedPersonalNumbersBlocked("CE:Calling:PersonalNumbersBlocked"),
        OMErrorCallFailedNo999Coverage("TE:Calling:No999coverage"),
        OMErrorCallFailedBlockedRange("CE:Calling:BlockedRange"),
        OMErrorCallFailedNoSIPRegistration("TE:Calling:NoSIPRegistration"),
        OMErrorNoDataConnection("CE:InLife:NoDataConnection"),
        OMErrorNoDevApiConnection("SE:InLife:NoDevAPIConnection"),
        OMErrorSystemResponseError("SE:InLife:SystemResponseError"),
        OMErrorWifiAuth("CE:WiFiAuth"),
        OMError3GAuth("CE:3gAuth"),
        OMErrorNoWifiOr3G("CE:NoWifior3G"),
        /**
         * OMErrorSipClientRegistrationFailure and this entry differ only in prefix:
         * CE:SIPRegistrationFailure against SE:SIPRegistrationFailure.
         */
        OMErrorSIPRegistrationFailure("SE:SIPRegistrationFailure"),
        OMErrorSIPServiceIssue("SE:SIPServiceIssue"),
        /**
         * OMErrorNull maps to Unknown and, as the last constant, carries the closing semicolon.
         * Add new constants before it, each followed by a comma.
         */
        OMErrorNull("Unknown");
        
        
        
        

        /**
         * value is assigned only here, so getValue returns the same string for the life of the
         * process.
         */
        private Errors(String value) {
            this.value = value;
        }

        /**
         * trackError sends this string as the error extra, while the page tag goes out as its
         * constant name.
         */
        public String getValue() {
            return value;
        }

        private String value;
    }

    /**
     * Enum of all Omniture tag values
     */
    public static enum Tags {

        /**
         * Arguments are section, basecode, link and action flag, in that order. For example,
         * OMGeneralAppInlife and OMGeneralAppFreshOpen share the Inlife section but differ in
         * basecode.
         */
        OMGeneralAppInlife("Inlife", "Inlife", null, false),
        OMGeneralAppFreshOpen("Inlife", "Startup", null, false),
        OMGeneralAppClosedByCrash("General", "AppClosedByCrash", null, false),
        OMGeneralAbroadAppOpened("General", "Abroad: App opened", null, false),
        OMGeneralAbroadAppOpenFromNotification("General", "Abroad: Open from notification", null, false),
        OMGeneralUsageNotification("General", "Usage reminder:30", null, false),
        OMGeneralAppOpenedUsageThroughNotification("General", "Usage reminder:30:App open", null, false),

        /**
         * In this group the action flag is true for entries such as OMSignUpOneIDCreateInvoked and
         * the help entries, and false for others such as OMSignUpOneIDCreateSucceeded. track
         * forwards the flag unchanged as the action extra.
         */
        OMSignUpStarted("Signup", "I'm at Home", null, false),
        OMSignUpPostponedNotAtHome("Signup", "I'm not at Home", null, false),
        OMSignUpPostponedVolumeControl("Signup", "Volume Control", null, false),
        OMSignUpPostponedRateControl("Signup", "Rate Control", null, false),
        OMSignUpOneIDCreateInvoked("Signup", "OneID:Create", null, true),
        OMSignUpOneIDReuseInvoked("Signup", "OneID:Reuse", null, true),
        OMSignUpOneIDReinstallDiffDeviceStartAgain("Signup", "OneID:ReinstallDiffDevice:Start again", null, false),
        OMSignUpOneIDReinstallDiffDeviceSetup("Signup", "OneID:ReinstallDiffDevice:Set up my device", null, false),
        OMSignUpOneIDCreateSucceeded("Signup", "OneID:Create Process:Succeeded", null, false),
        OMSignUpOneIDReuseSucceeded("Signup", "OneID:Reuse Process:Succeeded", null, false),
        OMSignUpSMSTrustInvoked("Signup", "SMSTrust", null, false),
        OMSignUpIVRTrustInvoked("Signup", "IVRTrust", null, false),
        OMSignUpIVRCodeManualEntry("Signup", "IVRTrust:Manual Entry", null, true),
        OMSignUpClickSetupMyAccount("Signup", "SetUpAC", null, true),
        OMSignUpCredentialsReDownloaded("Signup", "Success:Reprovision", null, false),
        OMSignUpCredentialsDownloaded("Signup", "Succeess:New Provide", null, false),
        OMSignUpSMSPinReRequest("Signup", "SMSTrust:PIN Re-request", null, true),
        OMSignUpSMSPinAutoDetected("Signup", "SMSTrust:Auto Detected", null, false),
        OMSignUpSMSPinManualEntry("Signup", "SMSTrust:Manual Entry", null, true),
        OMSignUpIVRPinReRequest("Signup", "IVRTrust:Code Re-request", null, true),
        OMSignUpFailed("Signup", "Credential Download Fail", null, false),
        OMSignUpOneIDHelp("Signup", "OneID:Help", null, true),
        OMSignUpIVRTrustHelp("Signup", "IVRTrust:Help", null, true),
        OMSignUpSMSTrustHelp("Signup", "SMSTrust:Help", null, true),
        OMSignUpFailedHelp("Signup", "Setupfailed:Help", null, true),
        OMSignUpHelpVideo("Signup", "Help:Video", null, true),

        /**
         * In the Calling group only OMCallingOutboundCall has action true; the success, fail and
         * intercept entries all pass false.
         */
        OMCallingOutboundCall("Calling", "Initiated", null, true),
        OMCallingOutboundCallSuccess("Calling", "Success", null, false),
        OMCallingOutboundCallFailed("Calling", "Fail", null, false),
        OMCalling0800PreCallInterceptYes("Calling", "PreCallIntercept:0800:Yes", null, false),
        OMCalling0800PreCallInterceptNo("Calling", "PreCallIntercept:0800:No", null, false),
        OMCalling08450870PreCallInterceptYes("Calling", "PreCallIntercept:0845/0870:Yes", null, false),
        OMCalling08450870PreCallInterceptNo("Calling", "PreCallIntercept:0845/0870:No", null, false),
        OMCalling0800PostCallInterceptYes("Calling", "PostCallIntercept:0800:Yes", null, false),
        OMCalling0800PostCallInterceptNo("Calling", "PostCallIntercept:0800:No", null, false),
        OMCalling08450870PostCallInterceptYes("Calling", "PostCallIntercept:0845/0870:Yes", null, false),
        OMCalling08450870PostCallInterceptNo("Calling", "PostCallIntercept:0845/0870:No", null, false),

        OMMoreSettingsShowWithholdCLI("Settings", "Settings:Withhold Number", null, true),
        /**
         * getBasecode returns an empty string, not null, for this entry and for
         * OMHelpConnectionTest. Code that tests for null will not treat them as missing.
         */
        OMMoreSettingsTellAFriend("Tell a Friend", "", null, true),
        OMMoreSettingsCloseMyAccount("My Service", "Stop Using Smarttalk", null, true),
        OMMoreSettingsManageOnline("My Service", "Manage Service Online", null, true),
        OMMoreSettingsCallIntercept("Settings", "Dial Intercept", null, true),

        OMHelpIntroSlides("Help", "Intro", null, true),
        OMHelpFAQS("Help", "FAQs", null, true),
        OMHelpVideos("Help", "Videos", null, true),
        OMHelpForum("Help", "Online help:Forum", null, true),
        OMHelpOnlineHelp("Help", "Online help:Online help", null, true),
        OMHelpAbout("Help", "About BT SmartTalk", null, true),
        OMHelpMoreApps("Help", "More apps from BT", null, true),
        OMHelpStatusOServices("Help", "Status of my BT Services", null, true),
        OMHelpFeedbackEmail("Help", "App Feedback:Send log file", null, true),
        OMHelpConnectionTest("Diagnostics","", null, true),
        OMHelpContextual("Help", "Contextual", null, true),
        /**
         * These two MobileUpdate entries sit among the Help entries but report the Settings
         * section. The section comes from the first argument, not from where the constant sits in
         * the list.
         */
        OMMoreSettingsUpdateMobileStarted("Settings", "MobileUpdate:Started", null, true),
        OMMoreSettingsUpdateMobileCompleted("Settings", "MobileUpdate:Completed", null, true),
        
        OMHelpVideoSetup("Help", "How to Setup BT SmartTalk", null, true),
        OMHelpVideoBill("Help", "Understanding your bill", null, true),
        OMHelpAccesibility("Help", "Accessibility help", null, true),
        OMHelpTShootTips("Help", "Troubleshooting tips", null, true),
        OMHelpSoftwareLicenceAgreement("Help", "Software Licence Agreement", null, true),
        OMHelpOpenSourceStatement("Help", "Open Source Statement", null, true),
        /**
         * Every Tags entry passes null as link, so getLink returns null for all of them and any
         * caller reading it must handle null.
         */
        OMHelpTermsConditions("Help", "Terms and Conditions", null, true);

        /**
         * Arguments are matched by position only. Swapping section and basecode in a new entry
         * still compiles but puts each value under the wrong getter.
         */
        private Tags(String section, String basecode, String link, boolean action) {
            this.section = section;
            this.basecode = basecode;
            this.link = link;
            this.action = action;
        }

        /**
         * track and trackError both send this as the section extra, alongside the constant's name.
         */
        public String getSection() {
            return section;
        }

        /**
         * track does not put this value in the intent; it identifies the tag by toString, which
         * here is the constant name. Renaming a constant therefore changes the reported tag even
         * if basecode stays the same.
         */
        public String getBasecode() {
            return basecode;
        }

        public String getLink() {
            return link;
        }

        /**
         * track sends this flag as the action extra for every tag it broadcasts.
         */
        public boolean isAction() {
            return action;
        }

        private String section;
        private String basecode;
        private String link;
        private boolean action;
    }

    /**
     * Types of tell a friend used for call and actions tags.
     */
    public static enum TellAFriendTypes {
        /**
         * Each channel gives a display string through getValue; for example EMAIL yields Email and
         * SMS yields SMS.
         */
        EMAIL("Email"), SMS("SMS"), FACEBOOK("Facebook");

        private TellAFriendTypes(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        private String value;
    }

    /**
     * Origins where the outbound call was launched from.
     */
    public static enum CallOrigins {
        /**
         * Some values contain spaces; for example DIALPAD yields Dial Pad. Compare against
         * getValue results, not constant names.
         */
        DIALPAD("Dial Pad"), CONTACTS("Contacts"), RECENTS("Recents"), FAVOURITES("Favourites"), NATIVE("Native"), VOICEMAIL(
                "Voicemail");

        private CallOrigins(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        private String value;
    }
}
