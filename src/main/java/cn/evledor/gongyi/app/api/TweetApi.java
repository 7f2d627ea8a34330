/*
 * Declares the tweet and comment calls. newTweet sends a whole JSONObject as the request body, so
 * any token must be inside that object and a request converter registered in Api must serialise
 * it. The other calls put ids in the path and pass the token as a query or form field.
 */
package cn.evledor.gongyi.app.api;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface TweetApi {

    @GET("tweets/{id}")
    Call<JSONObject> getTweet(@Path("id") int id, @Query("access_token") String accessToken);

    @POST("tweets")
    Call<JSONObject> newTweet(@Body JSONObject tweet);

    /**
     * page and per-page are sent unchanged under those names; the same pair is used by
     * checkNewNotify.
     */
    @GET("tweets")
    Call<JSONObject> getTweets(@Query("access_token") String accessToken, @Query("page") int page, @Query("per-page") int number);

    @FormUrlEncoded
    @POST("tweets/{id}/comment")
    Call<JSONObject> postComment(@Path("id") int tweetId, @Field("access_token") String accessToken, @Field("content") String content);

    /**
     * Same endpoint as postComment; the extra parent_id field marks the comment as a reply to that
     * comment.
     */
    @FormUrlEncoded
    @POST("tweets/{id}/comment")
    Call<JSONObject> replyComment(@Path("id") int tweetId, @Field("access_token") String accessToken, @Field("content") String content, @Field("parent_id") int parentId);

    @DELETE("tweets/{id}")
    Call<JSONObject> deleteTweet(@Path("id") int id, @Query("access_token") String accessToken);

    /**
     * The path ends in '/comment', unlike deleteTweet, but the {id} placeholder is filled the same
     * way.
     */
    @DELETE("tweets/{id}/comment")
    Call<JSONObject> deleteComment(@Path("id") int id, @Query("access_token") String accessToken);

    /**
     * lastTweet is sent as the 'last_tweet' query value next to the token.
     */
    @GET("tweets/news")
    Call<JSONObject> checkNewTweet(@Query("access_token") String accessToken, @Query("last_tweet") int lastTweet);

    /**
     * readFilter is sent as an int under 'read', together with the same paging pair as getTweets.
     */
    @GET("tweets/notifications")
    Call<JSONObject> checkNewNotify(@Query("access_token") String accessToken,
                                    @Query("read") int readFilter,
                                    @Query("page") int page,
                                    @Query("per-page") int number);
}
