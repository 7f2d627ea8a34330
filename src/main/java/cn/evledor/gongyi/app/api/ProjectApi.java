/*
 * Declares the project calls: list (optionally by tag), fetch one, create, list tags, list the
 * user's own projects, and request payment parameters for a project. Every call sends the access
 * token, in the query string or the form body.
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

public interface ProjectApi {

    /**
     * getAllProjects hits the same path and simply leaves out the tag parameter.
     */
    @GET("projects")
    Call<JSONObject> getProjects(@Query("access_token") String accessToken,
                             @Query("tag") int tagId);

    @GET("projects")
    Call<JSONObject> getAllProjects(@Query("access_token") String accessToken);

    @GET("projects/{id}")
    Call<JSONObject> getProject(@Path("id") int projectId, @Query("access_token") String accessToken);

    /**
     * pay_method and amount are both ints, so a fractional amount cannot be sent through this
     * call.
     */
    @FormUrlEncoded
    @POST("projects/{id}/pay")
    Call<JSONObject> getWePayKeys(@Path("id") int projectId, @Field("access_token") String accessToken,
                              @Field("pay_method") int payMethod, @Field("amount") int amount);

    /**
     * thumb takes an image URL string, and description takes the rich text. Both are sent as plain
     * form fields.
     */
    @FormUrlEncoded
    @POST("projects")
    Call<JSONObject> createProject(@Field("access_token") String accessToken,
                               @Field("title") String title,
                               @Field("tag_id") int tagId,
                               @Field("target_amount") int targetAmount,
                               @Field("thumb") String thumbUrl,
                               @Field("brief") String briefIntro,
                               @Field("description") String richDescription);

    /**
     * Paging is fixed in the path to page 0 with up to 10000 items. Retrofit appends access_token
     * to that existing query string.
     */
    @POST("user/projects?page=0&per-page=10000")
    Call<JSONObject> getMyProjects(@Query("access_token") String accessToken);

    @GET("projects/tags")
    Call<JSONObject> getAllTags(@Query("access_token") String accessToken);

}
