/*
 * Starts a WeChat Pay request from server-issued keys and keeps the API handle and trade number in
 * static fields until destroyApi clears them. Each pay call first detaches any earlier handle, so
 * only the latest request's handle and trade number are exposed.
 */
package cn.evledor.gongyi.app.utils;

import android.content.Context;

import cn.evledor.gongyi.app.model.WePayKeys;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WePay {
    private static final String WX_APP_ID = "YOUR_WX_APP_ID";

    private static IWXAPI api;
    private static String tradeNo;

    public static void pay(Context ctx, WePayKeys keys) {
        if (api != null) {
            destroyApi();
        }

        api = WXAPIFactory.createWXAPI(ctx, WX_APP_ID);
        api.registerApp(WX_APP_ID);

        PayReq req = new PayReq();
        req.appId = keys.getAppid();
        req.partnerId = keys.getPartnerid();
        req.prepayId = keys.getPrepayid();
        req.nonceStr = keys.getNoncestr();
        req.timeStamp = keys.getTimestamp() + "";
        req.packageValue = keys.getPackage();
        req.sign = keys.getSign();
        // The trade number is sent in extData and also kept for currTradeNo.
        req.extData = tradeNo = keys.getTrade_no();

        api.sendReq(req);
    }

    public static IWXAPI currentApi() {
        return api;
    }

    public static String currTradeNo() {
        return tradeNo;
    }

    /**
     * Call only after pay has created a handle, because api is used directly here.
     */
    public static void destroyApi() {
        api.detach();
        api = null;
        tradeNo = null;
    }
}
