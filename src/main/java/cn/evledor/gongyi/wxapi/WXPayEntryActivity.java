/*
 * Shows the outcome of a WeChat payment. The SDK passes the payment response to this activity,
 * which shows a failure icon and message on error or cancellation. On cancellation it also asks
 * the payment manager to cancel the current trade, and it then releases the shared WePay API. The
 * same handling runs for the launch intent and for any later intent sent to the existing activity.
 */
package cn.evledor.gongyi.wxapi;

import android.content.Intent;
import android.support.annotation.Nullable;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.evledor.gongyi.R;
import cn.evledor.gongyi.app.base.BaseActivity;
import cn.evledor.gongyi.app.manager.PaymentManager;
import cn.evledor.gongyi.app.manager.impl.PaymentManagerImpl;
import cn.evledor.gongyi.app.utils.WePay;
import cn.evledor.gongyi.app.utils.log.L;
import cn.evledor.gongyi.app.widget.Titlebar;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class WXPayEntryActivity extends BaseActivity<Void> implements IWXAPIEventHandler {

    private static final String TAG = "WXPayEntryActivity";

    @Bind(R.id.iv_pay_complete) ImageView ivPayComplete;
    @Bind(R.id.tv_pay_result)   TextView  tvPayResult;

    private IWXAPI api;

    @Override
    protected int onInitLayout() {
        return R.layout.activity_pay_result;
    }

    @Override
    protected void onInitToolbar(@Nullable Titlebar toolbar) {
        assert toolbar != null;
        toolbar.arrowAsBack(this, "支付结果");
    }

    @Override
    protected void onViewDidLoad() {
        // Binding must happen before handleIntent, because onResp writes to the bound views.
        ButterKnife.bind(this);
        api = WePay.currentApi();
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent in step with the response being handled.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp resp) {
        L.d(TAG, "onPayFinish, errCode = " + resp.errCode);
        // Only -1 and -2 change the view, and other codes such as 0 leave the layout's defaults,
        // yet the API is still destroyed below.
        if (resp.errCode == -1) {
            ivPayComplete.setImageResource(R.drawable.ic_fails);
            tvPayResult.setText("支付失败");
        } else if (resp.errCode == -2) {
            ivPayComplete.setImageResource(R.drawable.ic_fails);
            tvPayResult.setText("取消支付");
            PaymentManager mgr = new PaymentManagerImpl();
            mgr.cancelPay(WePay.currTradeNo());
        }
        WePay.destroyApi();
    }
}
