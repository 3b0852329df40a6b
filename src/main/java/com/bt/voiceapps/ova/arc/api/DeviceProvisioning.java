/*
 * Retrofit interface for adding, fetching, updating, removing and listing a user's devices; each
 * call blocks the calling thread until the HTTP exchange ends. A device is addressed by its URI,
 * whose string form goes into the {device} path segment, URL-encoded by default.
 */
package com.bt.voiceapps.ova.arc.api;

import com.bt.voiceapps.ova.arc.model.Device;
import com.bt.voiceapps.ova.arc.model.DeviceUpdate;

import java.net.URI;
import java.util.List;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;

public interface DeviceProvisioning {
	
	@Headers("Content-Type: application/json")
    @POST("/user/{username}/device")
    Response addDevice(@Path("username") String username, @Body Device device);
	
	@DELETE("/user/{username}/device/{device}")
	@Headers("Content-Type: application/json")
	public Response removeDevice(@Path("username") String username, @Path("device") URI address);
	
	@GET("/user/{username}/device/{device}")
	public Device getDevice(@Path("username") String username, @Path("device") URI address);
	
	/**
	 * The PUT body is a DeviceUpdate, which carries no address because the path already names the
	 * device.
	 */
	@Headers("Content-Type: application/json")
	@PUT("/user/{username}/device/{device}")
	public Response updateDevice(@Path("username") String username, @Path("device") URI address, @Body DeviceUpdate device);
	
	@GET("/user/{username}/device")
	public List<Device> listDevices(@Path("username") String username);

}
