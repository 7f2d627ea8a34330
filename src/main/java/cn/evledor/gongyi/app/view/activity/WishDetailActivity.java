/*
 * Declares the intent key for a wish id, and onInitLayout returns layout resource 0.
 */
package cn.evledor.gongyi.app.view.activity;

import cn.evledor.gongyi.app.base.BaseActivity;

public class WishDetailActivity extends BaseActivity<Void> {

  public static final String INTENT_WISH_ID = "intent_wish_id";

  @Override
  protected int onInitLayout() {
    return 0;
  }


}
