/*
 * Declares the welfare calls: banners, tags, single items, payment parameters, and the user's
 * activity time sheets. The token goes in the query string for GETs and in the form body for
 * POSTs.
 */
package cn.evledor.gongyi.app.api;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface WelfareApi {

    @GET("welfares/banner")
    Call<JSONObject> getWelfareBanners(@Query("access_token") String accessToken);

    /**
     * Activities are read from 'time-sheets' and created by POSTing to the same path.
     */
    @GET("time-sheets")
    Call<JSONObject> getMyWelfareActivities(@Query("access_token") String accessToken, @Query("page") int page,
                                          @Query("per-page") int number);

    @GET("welfares/tags")
    Call<JSONObject> getWelfareTags(@Query("access_token") String accessToken);

    @GET("welfares/{id}")
    Call<JSONObject> getWelfareItem(@Path("id") int id, @Query("access_token") String accessToken);

    /**
     * Same payment request shape as ProjectApi.getWePayKeys, but under 'welfares/{id}/pay'.
     */
    @FormUrlEncoded
    @POST("welfares/{id}/pay")
    Call<JSONObject> getWePayKeys(@Path("id") int welfareId,
                              @Field("access_token") String accessToken,
                              @Field("pay_method") int payMethod,
                              @Field("amount") int payAmount);

    /**
     * duration is a double, so a value such as 1.5 is sent as the form text '1.5'.
     */
    @FormUrlEncoded
    @POST("time-sheets")
    Call<JSONObject> createWelfareActivity(@Field("access_token") String accessToken,
                                       @Field("title") String title,
                                       @Field("duration") double duration,
                                       @Field("content") String content);
}
