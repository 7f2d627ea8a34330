/*
 * Keeps the logged-in host user in one static field shared by every instance, stores it as JSON in
 * the app prefs, and runs the registration, login, token check, password reset and logout flows
 * against the app's API and the EMClient chat service. Each flow is asynchronous and ends in one
 * call to the caller's Callback. Registration is the exception: it reports before chat login
 * finishes and leaves that outcome to an EventBus event. Login runs in order: API login, fill
 * host, fetch the profile if the nickname is missing, save, then chat login. A failure after the
 * profile fetch starts clears the login state.
 */
package cn.evledor.gongyi.app.manager.impl;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import cn.evledor.gongyi.app.api.Api;
import cn.evledor.gongyi.app.api.AuthenticationApi;
import cn.evledor.gongyi.app.base.Callback;
import cn.evledor.gongyi.app.event.UIUserChatLoginEvent;
import cn.evledor.gongyi.app.event.UIUserKickedOutInSelfPlatformEvent;
import cn.evledor.gongyi.app.manager.AuthenticationManager;
import cn.evledor.gongyi.app.manager.SessionManager;
import cn.evledor.gongyi.app.manager.UserManager;
import cn.evledor.gongyi.app.model.User;
import cn.evledor.gongyi.app.utils.CommonUtils;
import cn.evledor.gongyi.app.utils.PrefsUtils;
import cn.evledor.gongyi.app.utils.SmsCodeUtils;
import cn.evledor.gongyi.app.utils.log.L;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class AuthenticationManagerImpl implements AuthenticationManager {
    private static final String TAG = "AuthenticationManagerImpl";

    /**
     * Static so the host outlives the many short-lived instances other code creates. Null means
     * logged out, which isHostLogined, getHostUserId and getHostAccessToken all rely on.
     */
    private static User _sHostUser;

    public AuthenticationManagerImpl() {
        // 如果单例为null,且本地存储有host,则反序列化出来
        if (_sHostUser == null) {
            SharedPreferences prefs = PrefsUtils.getAppPrefs();
            String hostJsonStr = prefs.getString("key_app_host_user", null);
            if (hostJsonStr != null) {
                User host = new User();
                host.fillNormal(hostJsonStr);
                // User.setHost is kept in step with the static field here, in saveLoginState and
                // in clearLoginState. When nothing is stored, both stay null and the next
                // construction tries prefs again.
                User.setHost(host);
                _sHostUser = host;
            }
        }
    }

    @Override
    public User getHostUser() {
        return _sHostUser;
    }

    @Override
    public boolean isHostLogined() {
        return _sHostUser != null;
    }

    @Override
    public void checkHostAccessTokenExpired(final Callback<Boolean> callback) {
        L.d(TAG, "checkHostAccessTokenExpired");
        // Without a host there is no token to check, so the caller gets false and no request is
        // sent.
        if (!isHostLogined()) {
            callback.call(false, "未登录");
            return;
        }
        AuthenticationApi authApi = Api.createApi(AuthenticationApi.class);
        Call<JSONObject> call = authApi.checkAccessToken(getHostAccessToken());
        call.enqueue(new retrofit2.Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                if (response.isSuccessful()) {
                    try {
                        int errcode = response.body().getInt("errcode");
                        // The caller hears of the expiry before the stored host is removed, so
                        // inside the callback isHostLogined is still true.
                        if (errcode == 401) {
                            callback.call(false, "登录信息已过期，需要重新登录");
                            clearLoginState();
                        } else if (errcode == 0) {
                            callback.call(true, null);
                        } else {
                            callback.call(false, "内部错误");
                        }
                    } catch (JSONException e) {
                        callback.call(false, "内部错误");
                    }
                } else {
                    callback.call(false, "内部错误");
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                // A network failure reports the token as valid. When the server cannot be reached,
                // the stored login therefore stays in use.
                callback.call(true, null);
            }
        });
    }

    /**
     * Reverses saveLoginState and also marks chat as logged out. It runs on token expiry, on a
     * failed profile fetch, on a failed chat login that has a callback, and after chat logout.
     */
    private void clearLoginState() {
        L.d(TAG, "clearLoginState");
        SharedPreferences prefs = PrefsUtils.getAppPrefs();
        prefs.edit().remove("key_app_host_user").apply();
        _sHostUser = null;
        User.setHost(null);
        setEaseMobChatLogined(false);
    }

    void saveLoginState() {
        L.d(TAG, "saveLoginState");
        SharedPreferences prefs = PrefsUtils.getAppPrefs();
        // Requires a non-null host, because normalJson is called on it. Every caller fills the
        // host first.
        prefs.edit().putString("key_app_host_user", _sHostUser.normalJson()).apply();
        User.setHost(_sHostUser);
    }

    @Override
    public boolean isHostInfoFilled() {
        if (!isHostLogined()) { return false; }

        SharedPreferences prefs = PrefsUtils.getHostPrefs();
        // Defaults to true, so a logged-in host with no stored flag counts as filled. Only
        // registration writes false.
        return prefs.getBoolean("key_host_info_filled", true);
    }

    @Override
    public boolean isFirstUseApp() {
        // Logged out always counts as first use, whatever the stored flag says.
        if (!isHostLogined()) return true;

        SharedPreferences prefs = PrefsUtils.getHostPrefs();
        return prefs.getBoolean("key_host_first_use_app", true);
    }

    @Override
    public void setFirstUseApp(boolean isFirstUseApp) {
        L.d(TAG, "setFirstUseApp = " + isFirstUseApp);
        SharedPreferences prefs = PrefsUtils.getHostPrefs();
        // Unlike setHostInfoFilled, this has no login guard. logoutUser calls it while the host is
        // still set.
        prefs.edit().putBoolean("key_host_first_use_app", isFirstUseApp).apply();
    }

    /**
     * 设置host的信息是否已经填充完毕
     *
     * @param isHostInfoFilled 是否已填充
     */
    @Override
    public void setHostInfoFilled(boolean isHostInfoFilled) {
        if (!isHostLogined()) { return; }

        L.d(TAG, "setHostInfoFilled = " + isHostInfoFilled);
        SharedPreferences prefs = PrefsUtils.getHostPrefs();
        prefs.edit().putBoolean("key_host_info_filled", isHostInfoFilled).apply();
    }

    @Override
    public int getHostUserId() {
        // Returns -1 when logged out, so callers never need a null check for the id.
        return _sHostUser != null ? _sHostUser.getUser_id() : -1;
    }

    @Override
    public String getHostAccessToken() {
        return _sHostUser != null ? _sHostUser.getAccess_token() : null;
    }

    private void setEaseMobChatLogined(boolean isChatLogined) {
        L.d(TAG, "setEaseMobChatLogined = " + isChatLogined);
        SharedPreferences prefs = PrefsUtils.getHostPrefs();
        prefs.edit().putBoolean("key_host_ease_mob_chat_logined", isChatLogined).apply();
    }

    /**
     * Defaults to false, so a host restored from prefs with no flag goes through chat login again
     * in loginUser.
     */
    private boolean isEaseMobChatLogined() {
        SharedPreferences prefs = PrefsUtils.getHostPrefs();
        return prefs.getBoolean("key_host_ease_mob_chat_logined", false);
    }

    /**
     * 将当前host登录环信聊天服务器
     *
     * @param host 要登录的用户
     */
    private void doEaseMobChatLogin(final User host, @Nullable final Callback<User> callback) {
        // The chat account is the numeric user id as a string. Its password comes from
        // CommonUtils.md5_32 over the id plus a fixed suffix, so the same host always gets the
        // same chat password.
        String userId = "" + host.getUser_id();
        String password = CommonUtils.md5_32(userId + "YOUR_EMCHAT_APP_SECRET");
        EMClient.getInstance().login(userId, password, new EMCallBack() {
            // EMClient reports through this callback. Each result is posted to the main looper, so
            // prefs writes, session loading and caller or EventBus notices run on the UI thread.
            private final Handler uiHandler = new Handler(Looper.getMainLooper());

            @Override
            public void onSuccess() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 登陆成功后的公共业务逻辑,可以放到这里进行执行
                        SessionManager sessionMgr = new SessionManagerImpl();
                        sessionMgr.loadLocalGroupsAndSessions();

                        L.d(TAG, "登录聊天服务器成功！");
                        setEaseMobChatLogined(true);
                        // The login path passes a callback and gets the host back. The
                        // registration path passes null and gets a UIUserChatLoginEvent instead.
                        if (callback != null) {
                            callback.call(host, null);
                        } else {
                            EventBus.getDefault().post(new UIUserChatLoginEvent(host	, true));
                        }

                    }
                });
            }

            @Override
            public void onProgress(int progress, String status) {

            }

            @Override
            public void onError(int code, String message) {
                // code为200时按登录成功处理
                if (code == 200) {
                    // onSuccess does its own posting to the main looper, so calling it from here
                    // needs no extra Handler step.
                    onSuccess();
                } else {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            L.d(TAG, "登录聊天服务器失败:[code %d] [message %s]", code, message);
                            setEaseMobChatLogined(false);
                            // With a callback, a failed chat login undoes the whole app login.
                            // Without one (registration), the saved host stays and only an event
                            // carrying false is posted.
                            if (callback != null) {
                                clearLoginState();
                                callback.call(null, "登录到聊天服务器失败");
                            } else {
                                EventBus.getDefault().post(new UIUserChatLoginEvent(host	, false));
                            }

                        }
                    });
                }
            }
        });
    }

    @Override
    public void checkPhoneValidation(String phone, final Callback<Boolean> callback) {
        AuthenticationApi api = Api.createApi(AuthenticationApi.class);
        api.checkPhoneValidation(phone).enqueue(new retrofit2.Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                // A non-success response or a missing errcode both become -1 and take the
                // internal-error branch. For example, 422 means the number is already registered.
                int errcode = response.isSuccessful() ? response.body().optInt("errcode", -1) : -1;
                if (errcode == 0) {
                    callback.call(true, null);
                } else if (errcode == 422) {
                    callback.call(false, "此手机号已经是注册过，请直接登录");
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
    public void requestSmsCode(final String phone, final Callback<Boolean> callback) {
        SmsCodeUtils.requestCode(phone, new SmsCodeUtils.RequestListener() {
            @Override
            public void onRequested(String errMsg) {
                // The helper passes a null errMsg on success, so success and message come from the
                // same argument.
                callback.call(errMsg == null, errMsg);
            }
        });
    }

    @Override
    public void verifySmsCode(String phone, String smsCode, final Callback<Boolean> callback) {
        SmsCodeUtils.verifyCode(smsCode, new SmsCodeUtils.VerifyListener() {
            @Override
            public void onVerified(String errMsg) {
                callback.call(errMsg == null, errMsg);
            }
        });
    }

    @Override
    public void registerUser(final String phone, final String password, final Callback<User> callback) {
        AuthenticationApi api = Api.createApi(AuthenticationApi.class);
        Call<JSONObject> regCall = api.register(phone, password);
        regCall.enqueue(new retrofit2.Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                if (response.isSuccessful()) {
                    try {
                        JSONObject resp = response.body();
                        int errcode = resp.getInt("errcode");
                        if (errcode == 0) {
                            // The order matters. fillOrCreateHost sets the static host, so
                            // saveLoginState has something to serialise and setHostInfoFilled
                            // passes its login guard. Saving first would fail on null.
                            User host = fillOrCreateHost(phone, password, resp.getJSONObject("data"));
                            saveLoginState();
                            setHostInfoFilled(false);
                            doEaseMobChatLogin(host, null); // 将host信息填充完后，再开始执行登陆聊天服务器
                            // The caller is told right away, before chat login completes. That
                            // result comes later as an event.
                            callback.call(host, null);
                        } else if (errcode == 422) {
                            callback.call(null, "此手机号已经是注册过，请直接登录");
                            L.d(TAG, "注册失败 %s", resp.toString());
                        } else {
                            L.d(TAG, "注册失败 %s", resp.toString());
                            callback.call(null, "注册失败");
                        }
                    } catch (JSONException e) {
                        callback.call(null, "内部错误");
                        L.d(TAG, "注册失败", e);
                    }
                } else {
                    callback.call(null, "注册失败");
                    L.d(TAG, "注册失败 response failed");
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                callback.call(null, "网络岔气了");
                t.printStackTrace();
                L.d(TAG, "注册失败: 网络岔气了", t);
            }
        });
    }

    /**
     * 填充host的手机号、密码、user_id和access_token，host不存在或不是该用户时先创建
     *
     * @param jsonObject 服务器返回的data
     */
    private User fillOrCreateHost(String phoneNumber, String password, JSONObject jsonObject) throws JSONException {
        // The existing User is reused only for the same user id, so profile fields such as the
        // nickname survive. For example, stored host id 7 and response id 9 give a new User with a
        // null nickname, which makes loginUser fetch the profile.
        if (_sHostUser == null || _sHostUser.getUser_id() != jsonObject.getInt("user_id")) {
            _sHostUser = new User();
        }

        User host = _sHostUser;
        host.setPhone(phoneNumber);
        host.setPassword(password);
        host.setUser_id(jsonObject.getInt("user_id"));
        host.setAccess_token(jsonObject.getString("access_token"));
        return host;
    }

    /**
     * Copies only profile fields. Phone, password, id and token set by fillOrCreateHost stay as
     * they were, and a null profile changes nothing.
     */
    private void fillHostProfileInfo(User profileInfo) {
        if (profileInfo != null) {
            User host = _sHostUser;
            host.setNickname(profileInfo.getNickname());
            host.setSex(profileInfo.getSex());
            host.setAge(profileInfo.getAge());
            host.setAvatar(profileInfo.getAvatar());
            host.setSelf_intro(profileInfo.getSelf_intro());
            host.setHours(profileInfo.getHours());
        }
    }

    @Override
    public void loginUser(final String phone, final String password, final Callback<User> callback) {
        // 内存中的host只在输入的手机号和密码与之相同时直接使用，否则按输入的帐号登录
        if (isHostLogined() && phone.equals(_sHostUser.getPhone()) && password.equals(_sHostUser.getPassword())) {
            if (isEaseMobChatLogined()) {
                callback.call(_sHostUser.copy(), null);
            } else {  // -> 本地已有host，但尚未登录聊天服务器
                doEaseMobChatLogin(_sHostUser.copy(), callback);
            }
        } else {
            AuthenticationApi api = Api.createApi(AuthenticationApi.class);
            Call<JSONObject> call = api.login(phone, password);
            call.enqueue(new retrofit2.Callback<JSONObject>() {
                @Override
                public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                    if (response.isSuccessful()) {
                        JSONObject responseBody = response.body();
                        try {
                            int errcode = responseBody.getInt("errcode");
                            if (errcode == 0) {
                                L.d(TAG, "自有平台登录成功");
                                // The host is now filled in memory but not yet saved. Saving
                                // happens after the profile fetch in
                                // getHostProfileInfoThenLoginEaseMob.
                                fillOrCreateHost(phone, password, responseBody.getJSONObject("data"));
                                if (isHostProfileInfoMissing()) {
                                    getHostProfileInfoThenLoginEaseMob(callback);
                                } else {
                                    // When the host already has a nickname (same user id as
                                    // before), the profile fetch and saveLoginState are skipped
                                    // and chat login starts directly.
                                    doEaseMobChatLogin(_sHostUser, callback);
                                }
                            } else {
                                // Every non-zero errcode is reported as wrong credentials.
                                L.d(TAG, "用户名或密码错误");
                                callback.call(null, "用户名或密码错误，请重试");
                            }
                        } catch (JSONException e) {
                            L.d(TAG, "Json解析出错", e);
                            callback.call(null, "登录失败，请稍候重试");
                        }
                    } else {
                        L.d(TAG, "登录失败");
                        callback.call(null, "登录失败，请稍候重试");
                    }
                }

                @Override
                public void onFailure(Call<JSONObject> call, Throwable t) {
                    L.d(TAG, "Self登录失败", t);
                    callback.call(null, "网络岔气了");
                }
            });
        }
    }

    @Override
    public void resetPassword(String phone, String pwd, final Callback<Boolean> callback) {
        AuthenticationApi api = Api.createApi(AuthenticationApi.class);
        Call<JSONObject> call = api.resetPwd(phone, pwd);
        call.enqueue(new retrofit2.Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                if (response.isSuccessful()) {
                    JSONObject resp = response.body();
                    int errcode = resp.optInt("errcode", -1);
                    if (errcode == 0) {
                        // logoutUser clears the host only inside the asynchronous chat logout
                        // callback, so the caller's true can arrive while the host is still set.
                        if (isHostLogined()) {
                            // 更新密码之后，用户要跳转到登录页重新登录，
                            // 所以，此时需要logout！！
                            logoutUser();
                        }
                        callback.call(true, null);
                    } else {
                        callback.call(false, "更新密码失败");
                    }
                } else {
                    callback.call(false, "更新密码失败");
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                t.printStackTrace();
                callback.call(false, "网络岔气了");
            }
        });
    }

    private boolean isHostProfileInfoMissing() {
        // A null nickname is the only sign of a missing profile. Callers must make sure the host
        // is non-null first.
        return _sHostUser.getNickname() == null;
    }

    private void getHostProfileInfoThenLoginEaseMob(final Callback<User> callback) {
        UserManager userMgr = new UserManagerImpl();
        // The profile request uses the access token that fillOrCreateHost has just stored.
        userMgr.getMyInfo(_sHostUser.getAccess_token(), new Callback<User>() {
            @Override
            protected void onCall(User profileInfo, String errMsg) {
                if (errMsg == null) {
                    fillHostProfileInfo(profileInfo);
                    saveLoginState();
                    doEaseMobChatLogin(_sHostUser, callback);
                } else {
                    // A failed profile fetch drops the half-finished login, so the next loginUser
                    // call takes the network path again.
                    clearLoginState();
                    callback.call(null, errMsg);
                }
            }
        });
    }

    @Override
    public void logoutUser() {
        // EMClient logout is asynchronous. clearLoginState runs on both success and error, so the
        // local host is cleared even if chat logout fails, but only after the steps below have
        // run.
        EMClient.getInstance().logout(false, new EMCallBack() {
            @Override
            public void onSuccess() {
                clearLoginState();
            }

            @Override
            public void onError(int i, String s) {
                clearLoginState();
            }

            @Override
            public void onProgress(int i, String s) {

            }
        });
        // Runs while the host is still set, because clearLoginState happens later inside the chat
        // logout callback.
        setFirstUseApp(true);
        // 清除各Manager中的缓存数据
        new ContactManagerImpl().clear();
        new FriendTweetsManagerImpl().clear();
        new GroupManagerImpl().clear();
        new ChatManagerImpl().clear();
        new SessionManagerImpl().clear();
        new UserManagerImpl().clear();
        new ProjectManagerImpl().clear();
    }

    /**
     * MyCallback calls this on errcode 401. The event is posted right away, without waiting for
     * the chat logout to finish clearing the host.
     */
    public void onUserKickedOut() {
        // 退出环信聊天,并且清除掉本地host数据和各Manager中的缓存数据
        logoutUser();

        // 通知ui当前用户已被踢出
        EventBus.getDefault().post(new UIUserKickedOutInSelfPlatformEvent());
    }


}
