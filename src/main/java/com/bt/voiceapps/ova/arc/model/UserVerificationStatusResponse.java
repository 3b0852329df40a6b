/*
 * Response type with no fields, so it carries no data.
 */
package com.bt.voiceapps.ova.arc.model;

public class UserVerificationStatusResponse {
}
