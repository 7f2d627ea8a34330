/*
 * Adapts a Retrofit JSONObject callback to the app's two-argument callback. Gson re-reads the body
 * into the given response class, and exactly one call then reports either the data or a
 * user-facing message. An errcode of 401 also starts the kicked-out logout flow.
 */
package cn.evledor.gongyi.app.manager.callback;

import cn.evledor.gongyi.app.manager.impl.AuthenticationManagerImpl;
import cn.evledor.gongyi.app.model.response.BaseResponse;

import com.google.gson.Gson;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 将retrofit返回的JSON解析为指定的响应类型，并把其中的data或错误信息分发给调用者
 *
 * @param <E> data的类型
 * @param <T> 响应的类型
 */
public class MyCallback<E, T extends BaseResponse<E>> implements Callback<JSONObject> {
    private final cn.evledor.gongyi.app.base.Callback<E> callback;
    private final Class<T> clazz;

    public MyCallback(cn.evledor.gongyi.app.base.Callback<E> callback, Class<T> clazz) {
        this.callback = callback;
        this.clazz = clazz;
    }

    @Override
    public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
        if (response.isSuccessful()) {
            T resp;
            try {
                // A null body or JSON that does not fit clazz throws inside this try, so both
                // cases end as the internal-error message and do not crash.
                resp = new Gson().fromJson(response.body().toString(), clazz);
            } catch (Exception e) {
                e.printStackTrace();
                callback.call(null, "内部错误");
                return;
            }
            int errcode = resp.getErrcode();
            if (errcode == 0) {
                callback.call(resp.getData(), null);
            } else if (errcode == 401) {
                callback.call(null, "当前帐号异地登录");
                new AuthenticationManagerImpl().onUserKickedOut();
            } else {
                callback.call(null, "获取数据失败");
            }
        } else {
            callback.call(null, "获取数据失败");
        }
    }

    @Override
    public void onFailure(Call<JSONObject> call, Throwable t) {
        t.printStackTrace();
        callback.call(null, "网络岔气了");
    }
}
