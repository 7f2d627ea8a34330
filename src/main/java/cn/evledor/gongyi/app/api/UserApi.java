/*
 * Declares the user calls: own info, another user's profile, a field-map update, a multipart image
 * upload and an upload-token request.
 */
package cn.evledor.gongyi.app.api;

import java.util.Map;

import okhttp3.MultipartBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface UserApi {

    @GET("user/info")
    Call<JSONObject> getMyInfo(@Query("access_token") String accessToken);

    @GET("user/{id}/profile")
    Call<JSONObject> getUserInfo(@Path("id") int id, @Query("access_token") String accessToken);

    /**
     * The whole MultipartBody is the request body, so the caller builds every part, including any
     * credentials.
     */
    @POST("upload/test")
    Call<JSONObject> uploadImage(@Body MultipartBody file);

    /**
     * Retrofit sends each map entry as a form field and rejects null keys or values.
     */
    @FormUrlEncoded
    @POST("user/update")
    Call<JSONObject> updateUser(@FieldMap Map<String, Object> fields);

    /**
     * Takes no parameters, so no access token is sent.
     */
    @GET("upload/token")
    Call<JSONObject> getAvatarUploadToken();
}
