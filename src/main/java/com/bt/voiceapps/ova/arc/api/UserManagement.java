/*
 * Retrofit interface for a user's account: PIN verification, profile read and update, notification
 * addresses, paged call and voicemail history, and media download. Each method blocks the calling
 * thread. Methods that return Response hand back the raw HTTP response, while the others have
 * their body converted to the model type. The username goes into every path except /media, so it
 * must be non-null, because Retrofit rejects null path values.
 */
package com.bt.voiceapps.ova.arc.api;

import com.bt.voiceapps.ova.arc.model.Call;
import com.bt.voiceapps.ova.arc.model.FormattedDate;
import com.bt.voiceapps.ova.arc.model.NotificationAddress;
import com.bt.voiceapps.ova.arc.model.NotificationAddressUpdate;
import com.bt.voiceapps.ova.arc.model.Page;
import com.bt.voiceapps.ova.arc.model.UserRequest;
import com.bt.voiceapps.ova.arc.model.UserResponse;
import com.bt.voiceapps.ova.arc.model.UserVerificationStatusResponse;
import com.bt.voiceapps.ova.arc.model.UserVerifyPINRequest;
import com.bt.voiceapps.ova.arc.model.Voicemail;

import java.util.List;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

public interface UserManagement {

	/**
	 * Starting verification, querying its status and completing it with a PIN all use the same
	 * /verify/{username} resource, with POST, GET and PUT respectively.
	 */
	@Headers("Content-Type: application/json")
	@POST("/verify/{username}")
	Response initiateVerification(@Path("username") String username);

	@GET("/verify/{username}")
	UserVerificationStatusResponse getVerificationStatus(@Path("username") String username);

	@PUT("/verify/{username}/pin")
	Response completeVerification(@Path("username") String username, @Body UserVerifyPINRequest verificationRequest);

	@GET("/user/{username}")
	UserResponse getUser(@Path("username") String username);

	@PUT("/user/{username}")
	Response modifyUser(@Path("username") String username, @Body UserRequest user);

	@POST("/user/{username}/notificationAddress")
	Response addNotificationAddress(@Path("username") String username, @Body NotificationAddress notificationAddress);

	@DELETE("/user/{username}/notificationAddress/{address}")
	@Headers("Content-Type: application/json")
	Response removeNotificationAddress(@Path("username") String username, @Path("address") String address);

	@GET("/user/{username}/notificationAddress/{address}")
	NotificationAddress getNotificationAddress(@Path("username") String username, @Path("address") String address);

	@PUT("/user/{username}/notificationAddress/{address}")
	Response modifyNotificationAddress(@Path("username") String username, @Path("address") String address, @Body NotificationAddressUpdate notificationAddress);

	@GET("/user/{username}/notificationAddress")
	List<NotificationAddress> getAllNotificationAddresses(@Path("username") String username);

	/**
	 * size and page select one page of results, and from limits it to entries since a given time.
	 * The FormattedDate is written through its toString, and a null Integer or date leaves that
	 * query parameter out.
	 */
	@GET("/user/{username}/call")
	Page<Call> getCalls(@Path("username") String username, @Query("size") Integer size, @Query("page") Integer page, @Query("from") FormattedDate addedSince);

	@GET("/user/{username}/voicemail/{voicemailId}")
	Voicemail getVoicemail(@Path("username") String username, @Path("voicemailId") Long mailId);

	@GET("/user/{username}/voicemail")
	Page<Voicemail> getVoicemails(@Path("username") String username, @Query("size") Integer size, @Query("page") Integer page,
			@Query("from")FormattedDate addedSince);

	/**
	 * The whole Voicemail object is sent as the PUT body.
	 */
	@PUT("/user/{username}/voicemail/{voicemailId}")
	Response modifyVoicemail(@Path("username") String username, @Path("voicemailId") Long mailId, @Body Voicemail mail);

	@DELETE("/user/{username}/voicemail/{voicemailId}")
	@Headers("Content-Type: application/json")
	Response removeVoicemail(@Path("username") String username, @Path("voicemailId") Long address);

	/**
	 * The mediaType argument becomes the Accept header, so the caller picks which content type the
	 * server should return for this media id.
	 */
	@GET("/media/{mediaId}")
	Response getMedia(@Path("mediaId") String mediaId, @Header("Accept") String mediaType);

}
