/*
 * Runs a donation screen that is started for a result with a target id, a donation type and, for
 * funds, a fixed amount. onInitView reads those extras, then either locks the amount field or
 * leaves it editable, and wires the pay button. A click checks the amount, callWechatAppToPay asks
 * a manager for payment keys, and PayCallback passes the keys to WePay.pay. targetId, donateType
 * and bePayingValue are shared by the click handler, the manager call and the callback.
 */
package cn.evledor.gongyi.app.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.evledor.gongyi.R;
import cn.evledor.gongyi.app.base.BaseActivity;
import cn.evledor.gongyi.app.base.RefCallback;
import cn.evledor.gongyi.app.manager.ProjectManager;
import cn.evledor.gongyi.app.manager.WelfareManager;
import cn.evledor.gongyi.app.manager.impl.ProjectManagerImpl;
import cn.evledor.gongyi.app.manager.impl.WelfareManagerImpl;
import cn.evledor.gongyi.app.model.WePayKeys;
import cn.evledor.gongyi.app.utils.InputUtils;
import cn.evledor.gongyi.app.utils.WePay;
import cn.evledor.gongyi.app.widget.Titlebar;

import java.util.Locale;

public class DonateActivity extends BaseActivity<Void>{
  private static final String KEY_INTENT_TARGET_ID = "intent_target_id";
  private static final String KEY_INTENT_DONATE_TYPE = "intent_donate_type";
  private static final String KEY_INTENT_DONATE_VALUE = "intent_donate_value";
  private static final int REQUEST_WECHAT_PAY = 1;

  /**
   * Type 0 with a default of 0, so the user types the amount.
   */
  public static void donateProject(Activity ctx, int projectId, int requestCode){
    donate(ctx, projectId, 0,0,requestCode);
  }

  /**
   * Type 1, and donateVal becomes the locked amount shown on the screen.
   */
  public static void donateFund(Activity ctx, int fundId, int donateVal, int requestCode){
    donate(ctx, fundId, 1, donateVal, requestCode);
  }

  /**
   * The caller gets the outcome in onActivityResult under requestCode, and onInitView reads the
   * three extras back.
   */
  private static void donate(Activity ctx, int targetId, int type, int defaultVal,
                             int requestCode){
    Intent intent = new Intent(ctx, DonateActivity.class);
    intent.putExtra(KEY_INTENT_TARGET_ID, targetId);
    intent.putExtra(KEY_INTENT_DONATE_TYPE,type);
    intent.putExtra(KEY_INTENT_DONATE_VALUE, defaultVal);
    ctx.startActivityForResult(intent, requestCode);
  }
  @Bind(R.id.et_donate_value) EditText etDonateValue;
  @Bind(R.id.btn_wechat_pay) Button btnWechatPay;
  private int targetId;
  private int donateType;
  private int bePayingValue;

  @Override
  protected int onInitLayout() {
    return R.layout.activity_donate;
  }

  @Override
  protected void onInitToolbar(@Nullable Titlebar toolbar) {
    assert toolbar != null;
    toolbar.arrowAsBack(this,R.string.donate);
  }

  @Override
  protected void onInitView(Bundle savedInstanceState) {
    ButterKnife.bind(this);
    Intent intent = getIntent();
    // A value of -1 marks a missing target id, and in that case the screen closes at once.
    targetId = intent.getIntExtra(KEY_INTENT_TARGET_ID, -1);
    if (targetId != -1){
      // 0: project donation, 1: fund donation with a fixed amount
      donateType = intent.getIntExtra(KEY_INTENT_DONATE_TYPE,0);
      if (donateType == 1) {
        int donateValue = intent.getIntExtra(KEY_INTENT_DONATE_VALUE, 1);
        // Shows the preset whole amount with two zero decimals, so 50 becomes 50.00, and disables
        // editing so the fixed value cannot change.
        etDonateValue.setText(String.format(Locale.getDefault(), "%d.00",donateValue));
        etDonateValue.setEnabled(false);
        bePayingValue = donateValue;
      }

      btnWechatPay.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (donateType == 0) {
            String str = etDonateValue.getText().toString();
            try {
              // Only whole numbers parse: 12.5 or an empty field throws and shows the number
              // prompt in the catch, while 0 or -3 parse but fail the positive check.
              bePayingValue = Integer.valueOf(str);
              if (bePayingValue <= 0) {
                toast("金额不正确");
              } else {
                callWechatAppToPay(bePayingValue);
              }
            } catch (Exception e) {
              e.printStackTrace();
              toast("请输入数字");
            }
          }else{
            InputUtils.dismissInputMethod(DonateActivity.this);
            callWechatAppToPay(bePayingValue);
          }
        }
      });
    }else{
      finish();
    }
  }

  private void callWechatAppToPay(int value) {
    showProgress("正在获取支付信息...");
    // The type read in onInitView picks the backend: welfare donateFund for type 1 and the project
    // payment otherwise, and both reply through PayCallback.
    if (donateType == 1){
      WelfareManager mgr = new WelfareManagerImpl();
      mgr.donateFund(targetId,value, new PayCallback(this));
    } else{
      ProjectManager mgr = new ProjectManagerImpl();
      mgr.payForProject(targetId, value, new PayCallback(this));
    }
  }

  /**
   * Being static, it holds no implicit reference to the activity; the sender arrives through
   * RefCallback and may be null.
   */
  private static class PayCallback extends RefCallback<DonateActivity,WePayKeys>{

    public PayCallback(DonateActivity sender) {
      super(sender);
    }

    @Override
    protected void onCall(DonateActivity sender, WePayKeys result, String exception) {
      // Ignores the reply when the activity is gone or closing, so no dialog or payment starts on
      // a dead screen.
      if (sender == null || sender.isFinishing()) return;
      sender.dismissProgress();
      if (exception == null){
        WePay.pay(sender, result);
      }else{
        sender.toast(exception + "，请稍候重试");
      }
    }
  }
}
