/*
 * Wraps the welfare endpoints: each method builds a WelfareApi, sends the host user's access
 * token, and enqueues the call asynchronously. Most methods hand the reply to a MyCallback
 * together with a response class that fixes how the JSON is parsed for the caller's result type.
 * The two activity methods handle replies inline instead, using the same pattern of success, a 401
 * kick-out, and otherwise a fixed error message.
 */
package cn.evledor.gongyi.app.manager.impl;

import cn.evledor.gongyi.app.api.Api;
import cn.evledor.gongyi.app.api.WelfareApi;
import cn.evledor.gongyi.app.base.Callback;
import cn.evledor.gongyi.app.manager.WelfareManager;
import cn.evledor.gongyi.app.manager.callback.MyCallback;
import cn.evledor.gongyi.app.model.Banner;
import cn.evledor.gongyi.app.model.FundDetail;
import cn.evledor.gongyi.app.model.User;
import cn.evledor.gongyi.app.model.WePayKeys;
import cn.evledor.gongyi.app.model.Welfare;
import cn.evledor.gongyi.app.model.WelfareActivity;
import cn.evledor.gongyi.app.model.WishDetail;
import cn.evledor.gongyi.app.model.response.FundDetailResponse;
import cn.evledor.gongyi.app.model.response.WePayResponse;
import cn.evledor.gongyi.app.model.response.WelfareActivitysResponse;
import cn.evledor.gongyi.app.model.response.WelfareBannerResponse;
import cn.evledor.gongyi.app.model.response.WelfareTagsResponse;
import cn.evledor.gongyi.app.model.response.WishDetailResponse;

import com.google.gson.Gson;

import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class WelfareManagerImpl implements WelfareManager {

    @Override
    public void getWelfareTags(Callback<Welfare> callback) {
        WelfareApi api = Api.createApi(WelfareApi.class);
        Call<JSONObject> call = api.getWelfareTags(User.getHost().getAccess_token());
        call.enqueue(new MyCallback<>(callback, WelfareTagsResponse.class));
    }

    @Override
    public void getWelfareBanners(Callback<List<Banner>> callback) {
        WelfareApi api = Api.createApi(WelfareApi.class);
        Call<JSONObject> call = api.getWelfareBanners(User.getHost().getAccess_token());
        call.enqueue(new MyCallback<>(callback, WelfareBannerResponse.class));
    }

    @Override
    public void getFundDetail(int fundId, Callback<FundDetail> callback) {
        WelfareApi api = Api.createApi(WelfareApi.class);
        // Fund and wish details use the same getWelfareItem endpoint with an id; only the response
        // class passed to MyCallback differs.
        Call<JSONObject> call = api
                .getWelfareItem(fundId, User.getHost().getAccess_token());
        call.enqueue(new MyCallback<>(callback, FundDetailResponse.class));
    }

    @Override
    public void getWishDetail(int wishId, Callback<WishDetail> callback) {
        WelfareApi api = Api.createApi(WelfareApi.class);
        Call<JSONObject> call = api
                .getWelfareItem(wishId, User.getHost().getAccess_token());
        call.enqueue(new MyCallback<>(callback, WishDetailResponse.class));
    }

    @Override
    public void donateFund(int fundId, int amount, Callback<WePayKeys> callback) {
        WelfareApi api = Api.createApi(WelfareApi.class);
        // The call asks for payment keys for the donation, and the reply is parsed as
        // WePayResponse. The constant 1 is sent before the amount exactly as shown.
        Call<JSONObject> call = api
                .getWePayKeys(fundId, User.getHost().getAccess_token(), 1, amount);
        call.enqueue(new MyCallback<>(callback, WePayResponse.class));
    }

    @Override
    public void getMyWelfareActivities(final Callback<List<WelfareActivity>> callback) {
        WelfareApi api = Api.createApi(WelfareApi.class);
        Call<JSONObject> call = api
                .getMyWelfareActivities(User.getHost().getAccess_token(), 1, 10000);
        call.enqueue(new retrofit2.Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                if (response.isSuccessful()) {
                    JSONObject body = response.body();
                    Gson gson = new Gson();
                    // Gson parses the re-serialised body into a typed response, so errcode and the
                    // activity list are read from one object.
                    WelfareActivitysResponse welfareActivitysResponse = gson.fromJson(body.toString(), WelfareActivitysResponse.class);
                    int errcode = welfareActivitysResponse.getErrcode();
                    if (errcode == 0) {
                        callback.call(welfareActivitysResponse.getData(), null);
                    } else if (errcode == 401) {
                        callback.call(null, "当前用户异地登录");

                        new AuthenticationManagerImpl()
                                .onUserKickedOut();

                    } else {
                        callback.call(null, "获取历史公益活动失败");
                    }
                } else {
                    callback.call(null, "获取历史公益活动失败");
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
    public void createWelfareActivity(String title, Double duration, String content, final Callback<Void> callback) {
        WelfareApi api = Api.createApi(WelfareApi.class);
        Call<JSONObject> call = api
                .createWelfareActivity(User.getHost().getAccess_token(), title, duration, content);
        call.enqueue(new retrofit2.Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                if (response.isSuccessful()) {
                    JSONObject body = response.body();
                    // A missing errcode defaults to -1 and falls into the generic failure branch.
                    // This differs from getMyInfo, where a missing errcode counts as success.
                    int errcode = body.optInt("errcode", -1);
                    if (errcode == 0) {
                        // Success carries no result, so callers must treat a null error message as
                        // success.
                        callback.call(null, null);
                    } else if (errcode == 401) {
                        callback.call(null, "当前用户异地登录");

                        new AuthenticationManagerImpl()
                                .onUserKickedOut();

                    } else {
                        callback.call(null, "创建公益活动失败");
                    }
                } else {
                    callback.call(null, "创建公益活动失败");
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
}
