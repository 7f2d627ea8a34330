/*
 * Defines welfare banners, the tags as one Welfare object, wish and fund details by int id, and
 * fund donation. It also covers creating and listing the host's welfare activities.
 */
package cn.evledor.gongyi.app.manager;

import cn.evledor.gongyi.app.base.Callback;
import cn.evledor.gongyi.app.model.Banner;
import cn.evledor.gongyi.app.model.FundDetail;
import cn.evledor.gongyi.app.model.WePayKeys;
import cn.evledor.gongyi.app.model.Welfare;
import cn.evledor.gongyi.app.model.WelfareActivity;
import cn.evledor.gongyi.app.model.WishDetail;

import java.util.List;

/**
 * Welfare banners, tags, wishes and funds. donateFund returns WePayKeys. Activity durations are
 * Double, unlike the int project goal.
 */
public interface WelfareManager extends Cleanable {

  void getWelfareBanners(Callback<List<Banner>> callback);

  void getWelfareTags(Callback<Welfare> callback);

  void getWishDetail(int wishId, Callback<WishDetail> callback);

  void getFundDetail(int fundId, Callback<FundDetail> callback);

  void donateFund(int fundId, int amount, Callback<WePayKeys> callback);

  /**
   * Completion comes through a Callback<Void>, which carries no created activity.
   */
  void createWelfareActivity(String title, Double duration, String content,
      Callback<Void> callback);

  void getMyWelfareActivities(Callback<List<WelfareActivity>> callback);
}
