/*
 * Works out a ValidationStatus by comparing the identifiers stored in a DeviceInfo profile with
 * the current device's values from DeviceIdUtil. validate checks the stored device ID first and
 * falls back to the stored MAC address when the ID is absent or differs. A matching identifier
 * leads on to validateSIM, which gives OK after an ID match, OK_UPDATE_DEVICEID after a MAC-only
 * match, or SIM_MISMATCH. An unreadable current MAC gives TURN_ON_WIFI. The helpers keep no state
 * and read each current value afresh on every call.
 */
package com.bt.voiceapps.ova.util;

import android.content.Context;
import android.util.Log;

import com.bt.voiceapps.core.common.model.DeviceInfo;
import com.bt.voiceapps.ova.service.DeviceCheckService;
import com.bt.voiceapps.ova.service.DeviceCheckService.ValidationStatus;

public class OVA3UserValidator {

     /**
      * device must be non-null, since its getters are called directly. Every branch assigns
      * status, and validateSIM never returns null, so the result is never null. Example: the
      * stored ID differs from the current one, the stored MAC equals the current MAC and the
      * stored SIM equals the current SIM, which gives OK_UPDATE_DEVICEID.
      */
     public static DeviceCheckService.ValidationStatus validate(Context ctx, DeviceInfo device) {

              DeviceCheckService.ValidationStatus status = null;

              if( hasDeviceIdInProfile( device.getDeviceId()  ) ) { //Device_ID present in profile

                       //Compare current and stored device_ID
                       if( isSameAndroidId( ctx, device.getDeviceId()  ) ) { //Device_Id matched

                      	 // Passes false because the stored ID already equals the current one, so a
                      	 // SIM match yields plain OK.
                      	 status =  validateSIM( ctx, device.getSim() , false); //SIM matched??

                       } else if( hasMacAddressInProfile( device.getMacAddress()  ) ) { //Device Id mismatch. Check MAC address

                                //Compare current and stored MAC address
                                if( isSameMacAddress( ctx,  device.getMacAddress()  ) ) { //Mac Matched

                                        // Passes true because only the MAC matched, so a SIM match
                                        // yields OK_UPDATE_DEVICEID rather than OK.
                                        status = validateSIM( ctx, device.getSim() , true); //SIM matched ??

                                } else if( deviceMacIsNull( ctx ) ) { //MAC address is null


                                        Log.d( "BTVoiceApps","Unable to get wifi mac address. Please turn on WiFi");
                                        // The null-MAC check runs only after the comparison fails,
                                        // so an unreadable MAC reports TURN_ON_WIFI instead of a
                                        // mismatch.
                                        status = ValidationStatus.TURN_ON_WIFI;

                                } else { //MAC does not match

                                        status =  ValidationStatus.OVA3_ANDROID_ID_AND_MAC_MISMATCH;
                                }
                      } else { //Device_Id exists in profile but does not match with current device_Id

                               //MAC address not in profile

                              status = ValidationStatus.OVA3_ANDROID_ID_AND_MAC_MISMATCH;
                      }


              } else { //No device_Id in profile. Check MAC address

                        // With no stored device ID this mirrors the MAC fallback above, and a MAC
                        // match also asks for the ID to be updated.
                        if( hasMacAddressInProfile( device.getMacAddress() ) ) {  //Check whether Mac exists in profile


                                  if( isSameMacAddress( ctx,  device.getMacAddress() ) ) {//Compare current and stored MAC address

                                          //Check SIM
                                          status = validateSIM( ctx, device.getSim(), true ); //SIM Matched?

                                  } else if( deviceMacIsNull( ctx ) ) { //Mac is null

                                           Log.d( "BTVoiceApps","Unable to get wifi mac address. Please turn on WiFi");
                                           status = ValidationStatus.TURN_ON_WIFI;

                                  } else {

                                          status =  ValidationStatus.OVA3_ANDROID_ID_AND_MAC_MISMATCH;
                                 }

                        } else { //MAC address and device ID not present.

                                  // Neither identifier is stored, so the SIM is never checked on
                                  // this path.
                                  status = ValidationStatus.OVA3_ANDROID_ID_AND_MAC_NOT_STORED;
                        }
              }

              return status;
      }



      /**
       * An empty string counts as absent, the same as null.
       */
      public static boolean hasMacAddressInProfile( String mac ) {
              boolean ret = true;

              if( mac == null || mac.equals(  "" ) ) {

                       ret = false;
              }

              return ret;
      }



      /**
       * Same rule as the MAC check: null or empty means not stored.
       */
      public static boolean hasDeviceIdInProfile( String deviceId ) {

              boolean ret = true;

              if( deviceId == null || deviceId.equals(  "" ) ) {

                       ret = false;
              }

              return ret;
      }



      /**
       * A null stored SIM always fails, even when the current SIM is also null; otherwise the
       * strings must match exactly, including case.
       */
      public static boolean isSameSIM( Context ctx, String userSim ) {
              boolean ret = true;

              String currentSim = DeviceIdUtil.getSim( ctx );

              if( userSim!=null && userSim.equals( currentSim  ) ) {

                       ret = true;
              } else {

                       ret = false;
              }

              return ret;
      }



      /**
       * A null stored MAC fails even if the current MAC is null, so that case falls through to
       * deviceMacIsNull in validate.
       */
      public static boolean isSameMacAddress( Context ctx, String userMac ) {
              boolean ret = true;

              String mac = DeviceIdUtil.getMac( ctx );

              if( userMac!=null && userMac.equals( mac  ) ) {

                       ret = true;
              } else {

                       ret = false;
              }

              return ret;
      }



      /**
       * Exact string equality with the current Android ID; a null stored value never matches.
       */
      public static boolean isSameAndroidId( Context ctx, String userDeviceId ) {
              boolean ret = true;

              String androidId = DeviceIdUtil.getAndroidId( ctx );

              if( userDeviceId!=null && userDeviceId.equals( androidId  ) ) {

                       ret = true;
              } else {

                       ret = false;
              }

              return ret;
      }



      /**
       * Only null counts as unreadable; an empty current MAC returns false here.
       */
      public static boolean deviceMacIsNull( Context ctx ) {
              boolean ret;

              String mac = DeviceIdUtil.getMac( ctx );

              if( mac == null  ) {

                       ret = true;
              } else {

                       ret = false;
              }
              return ret;
      }



      /**
       * Returns one of three statuses and never null; updateDeviceId changes only the success
       * value, not the mismatch result.
       */
      public static DeviceCheckService.ValidationStatus validateSIM( Context ctx, String userSim, boolean updateDeviceId ) {

               DeviceCheckService.ValidationStatus ret = null;

               if( isSameSIM( ctx, userSim ) ) {  //Same SIM

                      if(updateDeviceId) {
                      	   ret =  ValidationStatus.OK_UPDATE_DEVICEID;
                      } else {
                      	   ret = ValidationStatus.OK;
                      }

                } else { //SIM Mismatch
                      ret = ValidationStatus.SIM_MISMATCH;
               }

               return ret;

     }




}
