/*
 * Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.WXAPIFactory (the real SDK and the
 * WeChat app are not available here). Payment is billing, so this stand-in never pays: sendReq
 * answers every PayReq the way the pay app answers a payment that failed (errCode -1), or, after a
 * test's own call of userCancels, one the user cancelled (errCode -2), by opening the caller's
 * <package>.wxapi.WXPayEntryActivity with the result in the intent.
 * handleIntent reads that result and hands it to onResp once; after detach it handles nothing.
 */
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXAPIFactory {

    private static final String EXTRA_COMMAND = "stub_wxapi_command";
    private static final String EXTRA_ERR_CODE = "stub_wxapi_err_code";
    private static final String EXTRA_PREPAY_ID = "stub_wxapi_prepay_id";
    private static final String EXTRA_EXT_DATA = "stub_wxapi_ext_data";
    private static final String COMMAND_PAY = "pay";
    private static final int ERR_COMM = -1;
    private static final int ERR_USER_CANCEL = -2;
    /** The answer: the payment failed, or was cancelled. Never paid. */
    private static int answer = ERR_COMM;

    /** For tests: the user cancels in the pay app instead of the payment failing. */
    public static void userCancels(boolean cancels) {
        answer = cancels ? ERR_USER_CANCEL : ERR_COMM;
    }

    /**
     * appId is ignored here and no link to the WeChat app is made, unlike the SDK.
     */
    public static IWXAPI createWXAPI(Context ctx, String appId) {
        return new StubApi(ctx);
    }

    private static class StubApi implements IWXAPI {

        private Context ctx;

        StubApi(Context ctx) {
            this.ctx = ctx;
        }

        /**
         * This stub succeeds whenever a context is held, unlike the SDK, which returns false when
         * WeChat is not installed.
         */
        @Override
        public boolean registerApp(String appId) {
            return ctx != null;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            // Any request but a PayReq gives false in this stub, whereas the SDK also sends other
            // requests, such as share and login.
            if (ctx == null || !(req instanceof PayReq)) return false;
            PayReq payReq = (PayReq) req;
            String pkg = ctx.getPackageName();
            Intent intent = new Intent();
            intent.setClassName(pkg, pkg + ".wxapi.WXPayEntryActivity");
            if (!(ctx instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(EXTRA_COMMAND, COMMAND_PAY);
            intent.putExtra(EXTRA_ERR_CODE, answer);
            intent.putExtra(EXTRA_PREPAY_ID, payReq.prepayId);
            intent.putExtra(EXTRA_EXT_DATA, payReq.extData);
            ctx.startActivity(intent);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (ctx == null || intent == null || !COMMAND_PAY.equals(intent.getStringExtra(EXTRA_COMMAND))) {
                return false;
            }
            // Taken out so the same intent is delivered only once.
            intent.removeExtra(EXTRA_COMMAND);
            PayResp resp = new PayResp();
            resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, ERR_COMM);
            resp.prepayId = intent.getStringExtra(EXTRA_PREPAY_ID);
            resp.extData = intent.getStringExtra(EXTRA_EXT_DATA);
            handler.onResp(resp);
            return true;
        }

        @Override
        public void detach() {
            ctx = null;
        }
    }
}
