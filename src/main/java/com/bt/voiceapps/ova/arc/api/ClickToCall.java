/*
 * Retrofit interface with one blocking call that POSTs a ClickToCallRequest to a user's callback
 * path and returns the parsed ClickToCallResponse.
 */
package com.bt.voiceapps.ova.arc.api;

import com.bt.voiceapps.ova.arc.model.ClickToCallRequest;
import com.bt.voiceapps.ova.arc.model.ClickToCallResponse;

import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.http.Path;

public interface ClickToCall {
	@POST("/callback/{username}")
	public ClickToCallResponse initiate(@Path("username") String username, @Body ClickToCallRequest cTCRequest);
}
