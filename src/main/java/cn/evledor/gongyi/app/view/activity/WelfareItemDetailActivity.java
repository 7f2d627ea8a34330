/*
 * Shows the detail of either a fund or a wish, chosen by the type and id that view() puts into the
 * intent and onInitView reads back. onInitView sets the toolbar title, asks WelfareManagerImpl for
 * the matching detail, and for wishes hides the usage label, the usage text and the donate button.
 * Results come back through static callbacks, and fillFund or fillWish writes them into the bound
 * views. fillFund also keeps the FundDetail that onClick needs to start a donation, so donating
 * only works after a fund has loaded.
 */
package cn.evledor.gongyi.app.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.evledor.gongyi.R;
import cn.evledor.gongyi.app.base.BaseActivity;
import cn.evledor.gongyi.app.base.RefCallback;
import cn.evledor.gongyi.app.manager.WelfareManager;
import cn.evledor.gongyi.app.manager.impl.WelfareManagerImpl;
import cn.evledor.gongyi.app.model.FundDetail;
import cn.evledor.gongyi.app.model.WishDetail;

public class WelfareItemDetailActivity extends BaseActivity<Void> {
  @Bind(R.id.tv_title)       TextView      tvTitle;
  @Bind(R.id.tv_time)        TextView      tvTime;
  @Bind(R.id.tv_brief)       TextView      tvBrief;
  @Bind(R.id.tv_usage)       TextView      tvUsage;
  @Bind(R.id.tv_usage_label) TextView      tvUsageLabel;
  @Bind(R.id.web_description) WebView       webDescription;
  @Bind(R.id.btn_donate)     Button        btnDonate;

  /**
   * Set only in fillFund and null until a fund result arrives. A wish screen never sets it, and
   * its donate button is hidden.
   */
  private FundDetail fundDetail;

  public static void view(Activity ctx, int id, boolean fundOrWish) {
    Intent intent = new Intent(ctx, WelfareItemDetailActivity.class);
    // Type 0 means fund and 1 means wish. onInitView treats any value other than 0 as a wish.
    intent.putExtra("intent_type", fundOrWish ? 0 : 1);
    intent.putExtra("intent_id", id);
    ctx.startActivity(intent);
  }

  @Override
  protected int onInitLayout() {
    return R.layout.activity_fund_detail;
  }

  @Override
  protected void onInitView(Bundle savedInstanceState) {
    ButterKnife.bind(this);

    // Both extras default to 0, so an intent without extras takes the fund path with id 0.
    int type = getIntent().getIntExtra("intent_type", 0);
    int id = getIntent().getIntExtra("intent_id", 0);
    WelfareManager fMgr = new WelfareManagerImpl();
    if (type == 0) {
      getToolbar().arrowAsBack(this, "基金");
      fMgr.getFundDetail(id, new GetFundCallback(this));
    } else {
      getToolbar().arrowAsBack(this, "爱心");
      fMgr.getWishDetail(id, new GetWishCallback(this));
      // A wish has no usage or donation, so these views are hidden before any result arrives.
      tvUsageLabel.setVisibility(View.GONE);
      tvUsage.setVisibility(View.GONE);
      btnDonate.setVisibility(View.GONE);
    }
  }

  @OnClick(R.id.btn_donate)
  public void onClick() {
    Integer money;
    try {
      // The money string is parsed as a whole number. For example, "50" gives 50, while null, ""
      // or "12.5" throw and fall back to 1.
      money = Integer.valueOf(fundDetail.getMoney());
    } catch (Exception e) {
      money = 1;
      e.printStackTrace();
    }
    DonateActivity.donateFund(this, fundDetail.getId(), money, 1);
  }

  private void fillFund(FundDetail fundDetail) {
    tvTitle.setText(fundDetail.getTitle());
    tvTime.setText(fundDetail.getTime());
    tvBrief.setText(fundDetail.getBrief());
    tvUsage.setText(fundDetail.getUsage());
    // With no base URL, the description is rendered as UTF-8 HTML text, not loaded from an
    // address.
    webDescription.loadDataWithBaseURL(null, fundDetail.getDescription(), "text/html", "utf-8", null);
    btnDonate.setVisibility(View.VISIBLE);
    // For example, money "50" produces the label 愿意捐赠50元.
    btnDonate.setText(String.format("愿意捐赠%s元", fundDetail.getMoney()));
    // Stored after the views are filled. From this point onClick can read the id and amount.
    this.fundDetail = fundDetail;
  }

  private void fillWish(WishDetail wishDetail) {
    tvTitle.setText(wishDetail.getTitle());
    tvTime.setText(wishDetail.getTime());
    tvBrief.setText(wishDetail.getBrief());
    webDescription.loadDataWithBaseURL(null, wishDetail.getDescription(), "text/html", "utf-8", null);
  }

  /**
   * A static class, so it holds no hidden reference to the activity. RefCallback receives the
   * activity and passes it back as sender.
   */
  private static class GetFundCallback extends RefCallback<WelfareItemDetailActivity, FundDetail> {
    public GetFundCallback(WelfareItemDetailActivity activity) {
      super(activity);
    }

    @Override
    protected void onCall(WelfareItemDetailActivity sender, FundDetail result, String exception) {
      // The result is dropped if the activity is gone or closing, so no views are touched after it
      // finishes.
      if (sender == null || sender.isFinishing()) return;

      if (exception == null) {
        sender.fillFund(result);
      } else {
        // On failure, the message string is shown with a retry hint appended, and the views keep
        // their previous contents.
        sender.toast(exception + ", 请稍候重试");
      }
    }
  }

  /**
   * Works the same way as GetFundCallback, but fills the wish fields through fillWish.
   */
  private static class GetWishCallback extends RefCallback<WelfareItemDetailActivity, WishDetail> {
    public GetWishCallback(WelfareItemDetailActivity activity) {
      super(activity);
    }

    @Override
    protected void onCall(WelfareItemDetailActivity sender, WishDetail result, String exception) {
      if (sender == null || sender.isFinishing()) return;

      if (exception == null) {
        sender.fillWish(result);
      } else {
        sender.toast(exception + ", 请稍候重试");
      }
    }
  }
}
