/*
 * Declares calls on 'chat-groups' and its '{id}' sub-paths: list, create, fetch, delete, and block
 * management. The group id is a String in getGroup and deleteGroup but an int in the block calls;
 * Retrofit writes either into the path as text. GET and DELETE carry the token in the query
 * string, and POSTs carry it in the form body.
 */
package cn.evledor.gongyi.app.api;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface GroupApi {

    @GET("chat-groups")
    Call<JSONObject> getGroups(@Query("access_token") String accessToken);

    /**
     * member_ids is one string that the caller must build; nothing here joins a list of ids.
     */
    @FormUrlEncoded
    @POST("chat-groups")
    Call<JSONObject> createGroup(@Field("access_token") String accessToken,
                       @Field("name") String name,
                       @Field("member_ids") String memberIds,
                       @Field("description") String description);

    @GET("chat-groups/{id}")
    Call<JSONObject> getGroup(@Path("id") String id, @Query("access_token") String accessToken);

    /**
     * This DELETE has no body, so the token has to travel as a query parameter.
     */
    @DELETE("chat-groups/{id}")
    Call<JSONObject> deleteGroup(@Path("id") String chatGroupId,
                                 @Query("access_token") String accessToken);

    /**
     * Returns the users blocked in the group given by the int id.
     */
    @GET("chat-groups/{id}/blockers")
    Call<JSONObject> getBlockedUsersOfGroup(@Path("id") int chatGroupId,
                                              @Query("access_token") String accessToken);

    /**
     * Block, unblock and check-block share one shape: group id in the path, token and user id in
     * the form. Only the path suffix differs.
     */
    @FormUrlEncoded
    @POST("chat-groups/{id}/block")
    Call<JSONObject> blockUser(@Path("id") int chatGroupId,
                                            @Field("access_token") String accessToken,
                                            @Field("user_id") int blockUserId);
    @FormUrlEncoded
    @POST("chat-groups/{id}/unblock")
    Call<JSONObject> unblockUser(@Path("id") int chatGroupId,
                               @Field("access_token") String accessToken,
                               @Field("user_id") int blockUserId);

    @FormUrlEncoded
    @POST("chat-groups/{id}/check-block")
    Call<JSONObject> checkUserBlockStateInGroup(@Path("id") int chatGroupId,
                                                 @Field("access_token") String accessToken,
                                                 @Field("user_id") int userId);
}
