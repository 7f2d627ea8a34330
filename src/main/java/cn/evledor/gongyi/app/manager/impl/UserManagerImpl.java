/*
 * Talks to the server's user endpoints through Retrofit calls created per request, and turns each
 * JSON reply into one callback call that carries either a result or an error message. Avatar
 * upload has two stages: uploadAvatar looks for an upload token cached in the host preferences and
 * either posts the file at once or first fetches a token, stores it, then posts. Every non-network
 * failure in either stage removes the cached token, so the next attempt fetches a new one. An
 * errcode of 401 reports an error and then calls onUserKickedOut on a new
 * AuthenticationManagerImpl. After a successful updateUser for the logged-in host, the changed
 * fields are copied into the cached host user and saved.
 */
package cn.evledor.gongyi.app.manager.impl;

import android.content.SharedPreferences;

import cn.evledor.gongyi.app.api.Api;
import cn.evledor.gongyi.app.api.UserApi;
import cn.evledor.gongyi.app.base.Callback;
import cn.evledor.gongyi.app.manager.UserManager;
import cn.evledor.gongyi.app.model.Member;
import cn.evledor.gongyi.app.model.User;
import cn.evledor.gongyi.app.model.response.UserInfoResponse;
import cn.evledor.gongyi.app.utils.PrefsUtils;
import cn.evledor.gongyi.app.utils.log.L;

import com.google.gson.Gson;

import java.io.File;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class UserManagerImpl implements UserManager {

    private static final String TAG = "UserManagerImpl";

    @Override
    public void uploadAvatar(String accessToken, final String localPath, final Callback<String> callback) {
        final SharedPreferences prefs = PrefsUtils.getHostPrefs();
        // Reuse the cached Qiniu upload token if one is stored, otherwise fetch a new one first
        if (prefs.contains("key_qiniu_upload_token")) {
            final String qiNiuUploadToken = prefs.getString("key_qiniu_upload_token", null);
            // A key that exists but reads back as null is handled like a missing key and leads to
            // a fresh token fetch.
            if (qiNiuUploadToken != null) {
                upload(localPath, callback, prefs, qiNiuUploadToken);
            } else {
                getUploadTokenThenUpload(localPath, callback, prefs);
            }
        } else {
            getUploadTokenThenUpload(localPath, callback, prefs);
        }
    }

    /**
     * Runs only when no usable token is cached. The token request is asynchronous, and upload is
     * started from inside its success handler, so the file is never posted before a token exists.
     */
    private void getUploadTokenThenUpload(final String localPath, final Callback<String> callback, final SharedPreferences prefs) {
        UserApi api = Api.createApi(UserApi.class);
        Call<JSONObject> uploadCall = api.getAvatarUploadToken();
        uploadCall.enqueue(new retrofit2.Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                if (response.isSuccessful()) {
                    try {
                        JSONObject body = response.body();
                        // getInt throws if errcode is missing, which lands in the catch block: it
                        // reports an internal error and drops any token.
                        int errcode = body.getInt("errcode");
                        if (errcode == 0) {
                            JSONObject data = body.getJSONObject("data");
                            // optString yields an empty string when token is absent. That value is
                            // still stored and used; if the upload then fails, it is removed.
                            String token = data.optString("token");
                            // apply() updates the in-memory preferences at once, so the token can
                            // be read back right away even though the disk write happens later.
                            prefs.edit().putString("key_qiniu_upload_token", token).apply();
                            upload(localPath, callback, prefs, token);
                        } else if (errcode == 401) {
                            // The callback is told first; only then is the token cleared and the
                            // kicked-out handling started.
                            callback.call(null, "用户异地登录");
                            prefs.edit().remove("key_qiniu_upload_token").apply();
                            new AuthenticationManagerImpl()
                                    .onUserKickedOut();
                        } else {
                            callback.call(null, "上传头像失败");
                            prefs.edit().remove("key_qiniu_upload_token").apply();
                        }
                    } catch (JSONException e) {
                        callback.call(null, "内部错误");
                        prefs.edit().remove("key_qiniu_upload_token").apply();
                    }
                } else {
                    callback.call(null, "内部错误");
                    prefs.edit().remove("key_qiniu_upload_token").apply();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                // No token removal is needed on this path, because it is reached only when none
                // was usable.
                callback.call(null, "网络岔气了");
            }
        });
    }

    private void upload(String localPath, final Callback<String> callback, final SharedPreferences prefs, String qiNiuUploadToken) {
        File file = new File(localPath);
        RequestBody requestBody = RequestBody.create(MediaType.parse("image/*"), file);
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("token", qiNiuUploadToken);
        builder.addFormDataPart("file", file.getName(), requestBody);
        MultipartBody tokenAndFileBody = builder.build();
        final UserApi api = Api.createApi(UserApi.class);
        final Call<JSONObject> uploadCall = api.uploadImage(tokenAndFileBody);
        uploadCall.enqueue(new retrofit2.Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                if (response.isSuccessful()) {
                    try {
                        JSONObject body = response.body();
                        int errcode = body.getInt("errcode");
                        if (errcode == 0) {
                            JSONObject data = body.getJSONObject("data");
                            JSONObject avatar = data.getJSONObject("avatar");
                            final String avatarUrl = avatar.optString("avatar");
                            callback.call(avatarUrl, null);
                        } else {
                            callback.call(null, "上传头像失败");
                            // Any non-zero errcode clears the cached token, so a token the server
                            // rejected is not sent again on the next upload.
                            prefs.edit().remove("key_qiniu_upload_token").apply();
                        }
                    } catch (JSONException e) {
                        callback.call(null, "内部错误");
                        prefs.edit().remove("key_qiniu_upload_token").apply();
                    }
                } else {
                    callback.call(null, "内部错误");
                    prefs.edit().remove("key_qiniu_upload_token").apply();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                t.printStackTrace();
                L.d(TAG, "upload file failed", t);
                callback.call(null, "网络岔气了");
            }
        });
    }

    @Override
    public void updateUser(final String accessToken, final Map<String, Object> updateKeyVals, final Callback<Boolean> callback) {
        // Mutates the caller's map, so the map must accept put; the token then goes out with the
        // other fields in a single request.
        updateKeyVals.put("access_token", accessToken);
        UserApi api = Api.createApi(UserApi.class);
        Call<JSONObject> updateCall = api.updateUser(updateKeyVals);
        updateCall.enqueue(new retrofit2.Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                if (response.isSuccessful()) {
                    try {
                        JSONObject body = response.body();
                        int errcode = body.getInt("errcode");
                        if (errcode == 0) {
                            // The cache is refreshed only when the token used matches the host's
                            // current token. An update made with a different token leaves the
                            // cached host user as it is.
                            if (accessToken.equals(User.getHost().getAccess_token())) {
                                AuthenticationManagerImpl manager = new AuthenticationManagerImpl();
                                // Fields are copied into the host user first, and saveLoginState
                                // runs afterwards so the saved state includes them.
                                updateCacheHost(manager.getHostUser(), updateKeyVals);
                                manager.saveLoginState();
                            }
                            callback.call(true, null);
                        } else if (errcode == 401) {
                            callback.call(false, "当前用户异地登录");
                            new AuthenticationManagerImpl()
                                    .onUserKickedOut();
                        } else {
                            callback.call(false, "更新用户信息失败");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.call(false, "内部错误");
                    }
                } else {
                    callback.call(false, "内部错误");
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                callback.call(false, "网络岔气了");
            }
        });
    }

    @Override
    public void getMyInfo(final String accessToken, final Callback<User> callback) {
        UserApi api = Api.createApi(UserApi.class);
        Call<JSONObject> call = api.getMyInfo(accessToken);
        call.enqueue(new retrofit2.Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                if (response.isSuccessful()) {
                    JSONObject body = response.body();
                    // optInt returns 0 when errcode is missing, so a reply without one is treated
                    // as success and parsed.
                    int errcode = body.optInt("errcode");
                    if (errcode == 0) {
                        JSONObject jUser = body.optJSONObject("data");
                        User user = new User();
                        // The server's "username" field is stored as the nickname; updateCacheHost
                        // applies the same mapping in reverse.
                        user.setUser_id(jUser.optInt("id"));
                        user.setPhone(jUser.optString("phone"));
                        user.setNickname(jUser.optString("username"));
                        JSONObject jProfile = jUser.optJSONObject("profile");
                        // An empty object replaces a missing profile so the optInt and optString
                        // defaults below still apply instead of failing on null.
                        if (jProfile == null) jProfile = new JSONObject();
                        // Profile fields missing from the response, or a missing or null profile,
                        // fall back to sex 1 and age 22.
                        user.setSex(jProfile.optInt("sex", 1));
                        user.setAge(jProfile.optInt("age", 22));
                        user.setAvatar(jProfile.optString("avatar"));
                        user.setSelf_intro(jProfile.optString("self_intro"));
                        user.setHours(jProfile.optString("hours"));
                        callback.call(user, null);
                    } else if (errcode == -1) {
                        callback.call(null, "内部错误");
                    } else if (errcode == 401) {
                        callback.call(null, "当前帐号异地登录");

                        new AuthenticationManagerImpl()
                                .onUserKickedOut();

                    } else {
                        callback.call(null, "获取个人信息失败");
                    }
                } else {
                    callback.call(null, "获取个人信息失败");
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                t.printStackTrace();
                callback.call(null, "网络岔气了");
            }
        });
    }

    @Override
    public void clear() {

    }

    /**
     * Copies only the keys present in the map. username, self_intro and avatar must hold String
     * values, and sex and age must hold Integer values, or the casts throw ClassCastException. For
     * example, a map of {"sex": 2} changes only the sex field.
     */
    private void updateCacheHost(User hostUser, Map<String, Object> updateKeyVals) {
        if (updateKeyVals.containsKey("username")) {
            hostUser.setNickname((String) updateKeyVals.get("username"));
        }
        if (updateKeyVals.containsKey("sex")) {
            hostUser.setSex((Integer) updateKeyVals.get("sex"));
        }
        if (updateKeyVals.containsKey("self_intro")) {
            hostUser.setSelf_intro((String) updateKeyVals.get("self_intro"));
        }
        if (updateKeyVals.containsKey("age")) {
            hostUser.setAge((Integer) updateKeyVals.get("age"));
        }
        if (updateKeyVals.containsKey("avatar")) {
            hostUser.setAvatar((String) updateKeyVals.get("avatar"));
        }
    }

    @Override
    public void getUserInfo(int userId, final Callback<Member> callback) {
        UserApi api = Api.createApi(UserApi.class);
        // Authenticates with the host user's stored token rather than a token passed in by the
        // caller.
        Call<JSONObject> call = api
                .getUserInfo(userId, User.getHost().getAccess_token());
        call.enqueue(new retrofit2.Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                if (response.isSuccessful()) {
                    JSONObject body = response.body();
                    Gson gson = new Gson();
                    // The whole body is re-serialised and parsed by Gson into UserInfoResponse, so
                    // errcode and the Member data are read from one typed object.
                    UserInfoResponse infoResponse = gson.fromJson(body.toString(), UserInfoResponse.class);
                    int errcode = infoResponse.getErrcode();
                    if (errcode == 0) {
                        callback.call(infoResponse.getData(), null);
                    } else if (errcode == 401) {
                        callback.call(null, "当前帐号异地登录");

                        new AuthenticationManagerImpl()
                                .onUserKickedOut();

                    } else if (errcode == 404) {
                        callback.call(null, "用户不存在");
                    } else {
                        callback.call(null, "获取个人信息失败");
                    }
                } else {
                    callback.call(null, "获取个人信息失败");
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                t.printStackTrace();
                callback.call(null, "网络岔气了");
            }
        });
    }
}
