/*
 * Declares the account calls: login, registration, phone check, password reset and token check.
 * Each one POSTs a form-encoded body and returns the reply as a JSONObject.
 */
package cn.evledor.gongyi.app.api;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface AuthenticationApi {

    /**
     * Phone and password travel in the form body, not in the URL.
     */
    @FormUrlEncoded
    @POST("auth/login")
    Call<JSONObject> login(@Field("phone") String phone,
                       @Field("password") String password);

    @FormUrlEncoded
    @POST("auth/register")
    Call<JSONObject> register(@Field("phone") String phone,
                          @Field("password") String password);

    @FormUrlEncoded
    @POST("auth/phone")
    Call<JSONObject> checkPhoneValidation(@Field("phone") String phone);

    @FormUrlEncoded
    @POST("auth/reset-pwd")
    Call<JSONObject> resetPwd(@Field("phone") String phone, @Field("password") String newPwd);

    /**
     * The token is sent as a form field in the POST body, not as a query parameter.
     */
    @FormUrlEncoded
    @POST("auth/query")
    Call<JSONObject> checkAccessToken(@Field("access_token") String accessToken);
}
