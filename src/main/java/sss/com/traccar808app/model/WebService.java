/*
 * Declares the Retrofit HTTP endpoints the app calls on the tracking server: a form-encoded login
 * that returns the user, reads of devices, command types, positions and route reports, and writes
 * that create, update or delete users and devices or send a command. Each method returns an
 * unexecuted Retrofit Call, so the caller decides whether to run it synchronously or enqueue it.
 * Because every path starts with a slash, it resolves against the host of the base URL the
 * Retrofit instance was built with.
 */
package sss.com.traccar808app.model;

import com.fasterxml.jackson.databind.node.ObjectNode;

import io.swagger.client.model.Command;
import io.swagger.client.model.CommandType;
import io.swagger.client.model.Device;
import io.swagger.client.model.Position;
import io.swagger.client.model.User;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface WebService {
    @FormUrlEncoded
    @POST("/api/session")
    Call<User> addSession(
            @Field("email") String email,
            @Field("password") String password);

    @GET("/api/devices")
    Call<List<Device>> getDevices();

    @GET("/api/commandtypes")
    Call<List<CommandType>> getCommandTypes(
            @Query("deviceId") long deviceId);

    @GET("/api/positions")
    Call<List<Position>> getPositions(
            @Query("deviceId") int deviceId,
            @Query("from") String from,
            @Query("to") String to);

    @GET("/api/reports/route")
    Call<List<Position>> getReportRoute(
            @Query("deviceId") ArrayList<Integer> ids,
            @Query("from") String from,
            @Query("to") String to);

    @POST("/api/commands")
    Call<Command> sendCommand(
            @Body Command command);

    @POST("/api/users")
    Call<User> createUser(
            @Body User user);

    @POST("/api/devices")
    Call<Device> createDevice(
            @Body Device device);

    /**
     * The reply is read as a raw JSON tree, so no model class is needed for whatever body the
     * server returns.
     */
    @DELETE("/api/devices/{id}")
    Call<ObjectNode> deleteDevice(
            @Path("id") int id);
    @PUT("/api/users/{id}")
    Call<User> updateUser(@Path("id") int userId, @Body User user);
    @PUT("/api/devices/{id}")
    Call<Device> updateDevice(@Path("id") int deviceId, @Body Device device);
}
