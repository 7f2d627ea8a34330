/*
 * Declares the friend calls. Sending and listing requests share the path 'friends/requests' and
 * differ only by POST versus GET. The access token goes in the form body for POSTs and in the
 * query string for GETs.
 */
package cn.evledor.gongyi.app.api;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface FriendApi {
    @FormUrlEncoded
    @POST("friends/requests")
    Call<JSONObject> sendFriendRequest(@Field("access_token") String accessToken,
                                  @Field("user_id") int user_id);
    @GET("friends/requests")
    Call<JSONObject> getAllFriendRequests(@Query("access_token") String accessToken);

    @GET("friends")
    Call<JSONObject> getFriendList(@Query("access_token") String accessToken);

    /**
     * Takes the request's own id, not the sender's user id.
     */
    @FormUrlEncoded
    @POST("friends/accept")
    Call<JSONObject> acceptFriendRequest(@Field("access_token") String accessToken,
                                    @Field("request_id") int requestId);

    /**
     * Identifies the other party by user id, unlike accept, which takes a request id.
     */
    @FormUrlEncoded
    @POST("friends/fire")
    Call<JSONObject> fireFriend(@Field("access_token") String accessToken,
                            @Field("user_id") int userId);

    /**
     * The search text is a query parameter, which Retrofit URL-encodes.
     */
    @GET("friends/search")
    Call<JSONObject> searchUsers(@Query("access_token") String accessToken,
                                 @Query("query") String query);


}
