/*
 * Shows the welfare page: a looping banner pager on top and rows of fund and wish items below,
 * each opening a detail screen on tap. After the view is built, onViewDidLoad fires two requests
 * whose callbacks fill the item rows and install the banner adapter. A single runnable advances
 * the pager every three seconds. Touch, hiding and view destruction cancel or reschedule it,
 * always removing it first so only one chain runs. Request results are dropped once the fragment
 * is no longer added.
 */
package cn.evledor.gongyi.app.view.fragment;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.evledor.gongyi.R;
import cn.evledor.gongyi.app.base.BaseFragment;
import cn.evledor.gongyi.app.base.RefCallback;
import cn.evledor.gongyi.app.content.ImageDisplay;
import cn.evledor.gongyi.app.manager.WelfareManager;
import cn.evledor.gongyi.app.manager.impl.WelfareManagerImpl;
import cn.evledor.gongyi.app.model.Banner;
import cn.evledor.gongyi.app.model.Fund;
import cn.evledor.gongyi.app.model.Welfare;
import cn.evledor.gongyi.app.model.Wish;
import cn.evledor.gongyi.app.view.WelfareView;
import cn.evledor.gongyi.app.view.activity.WebViewActivity;
import cn.evledor.gongyi.app.view.activity.WelfareItemDetailActivity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class WelfareFragment extends BaseFragment<Void> implements WelfareView {
    @Bind(R.id.vp_images)
    ViewPager vpImages;

    @Bind(R.id.ll_found1)
    LinearLayout llFound1;

    @Bind(R.id.ll_found2)
    LinearLayout llFound2;

    @Bind(R.id.ll_wish1)
    LinearLayout llWish1;

    @Bind(R.id.ll_wish2)
    LinearLayout llWish2;

    /**
     * Opens the detail screen for one item; onWelfareTagsObtain passes true for fund items and
     * false for wish items.
     */
    private class WelfareItemClickListener implements View.OnClickListener {
        private final int id;
        private final boolean fundOrWish;

        public WelfareItemClickListener(int id, boolean fundOrWish) {
            this.id = id;
            this.fundOrWish = fundOrWish;
        }

        @Override
        public void onClick(View v) {
            WelfareItemDetailActivity.view(getActivity(), id, fundOrWish);
        }
    }

    /**
     * 定时滚动图片
     */
    private void autoScroll() {
        // Moves one page forward with animation; no wrap-around is needed because the adapter
        // reports a huge count.
        vpImages.setCurrentItem(vpImages.getCurrentItem() + 1, true);
    }

    /**
     * One shared instance, so removeCallbacks can find and cancel the pending post by identity.
     */
    private Runnable autoScrollRun = new AutoScrollRun();

    private class AutoScrollRun implements Runnable {
        @Override
        public void run() {
            autoScroll();
            // Reposting itself keeps the loop going every 3000 ms until someone removes it from
            // the pager's queue.
            vpImages.postDelayed(this, 3000);
        }
    }

    /**
     * Endless-looking carousel that maps huge pager positions back onto the banner list and reuses
     * detached ImageViews.
     */
    private class BannerAdapter extends PagerAdapter implements View.OnClickListener {
        // 回收池
        private Queue<View> recycleViews = new LinkedList<>();
        private List<Banner> banners;

        public BannerAdapter(List<Banner> banners) {
            this.banners = banners;
            // A null list becomes empty, so getCount returns 0 instead of failing.
            if (this.banners == null) {
                this.banners = new ArrayList<>(0);
            }
        }

        @Override
        public int getCount() {
            // The huge count lets the pager keep scrolling right. An empty list reports 0, so
            // instantiateItem never runs its modulo with a zero divisor.
            return banners.isEmpty() ? 0 : Integer.MAX_VALUE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            // Views leaving the pager are queued so instantiateItem can reuse them instead of
            // creating new ones.
            recycleViews.add((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Example: with 3 banners, pager position 7 shows banner 7 % 3 = 1.
            int i = position % banners.size();
            View recycled = recycleViews.poll();
            ImageView view;
            // The scale type and click listener are set only on creation, because recycled views
            // already carry them.
            if (recycled == null) {
                view = new ImageView(getContext());
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                view.setOnClickListener(this);
            } else {
                view = (ImageView) recycled;
            }
            Banner banner = banners.get(i);
            // The tag carries the banner, so the one shared onClick knows which URL to open.
            view.setTag(banner);
            ImageDisplay.showUrl(view, banner.getThumb());
            container.addView(view);
            return view;
        }

        @Override
        public void onClick(View v) {
            Banner b = (Banner) v.getTag();
            WebViewActivity.showUrl(v.getContext(), b.getUrl());
        }
    }

    @Override
    protected int onInitLayout() {
        return R.layout.fragment_welfare;
    }

    @Override
    protected void onInitView(View view, Bundle savedInstanceState) {
        ButterKnife.bind(this, view);
        // Pauses auto-scroll while a finger is down and restarts the 3000 ms countdown on release
        // or cancel.
        vpImages.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        vpImages.removeCallbacks(autoScrollRun);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Removing before posting keeps a single scheduled run even if several up
                        // or cancel events arrive.
                        vpImages.removeCallbacks(autoScrollRun);
                        vpImages.postDelayed(autoScrollRun, 3000);
                        break;
                }
                // Returning false leaves the touch to the ViewPager, so manual swiping still
                // works.
                return false;
            }
        });
        vpImages.postDelayed(autoScrollRun, 3000);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The runnable is always cancelled, and restarted only when the fragment becomes visible,
        // so a hidden page does not scroll.
        vpImages.removeCallbacks(autoScrollRun);
        if (!hidden) {
            vpImages.postDelayed(autoScrollRun, 3000);
        }
    }

    @Override
    protected void onViewDidLoad() {
        // The two requests are independent; each callback updates only its own views.
        WelfareManager fMgr = new WelfareManagerImpl();
        // 获取主要启动资金和意愿列表
        fMgr.getWelfareTags(new GetWelfareTagsCallback(this));
        // 获取轮播图
        fMgr.getWelfareBanners(new GetWelfareBannerCallback(this));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // 移除定时轮播
        vpImages.removeCallbacks(autoScrollRun);
        // Must follow removeCallbacks, because unbind sets vpImages to null.
        ButterKnife.unbind(this);
    }

    /**
     * A static nested class holds no implicit reference to the fragment; the fragment goes only to
     * the RefCallback constructor.
     */
    private static class GetWelfareTagsCallback extends RefCallback<WelfareFragment, Welfare> {
        public GetWelfareTagsCallback(WelfareFragment fragment) {
            super(fragment);
        }

        @Override
        protected void onCall(WelfareFragment sender, Welfare result, String exception) {
            // Skips the result when the fragment is null or no longer added, so unbound views are
            // never touched.
            if (sender == null || !sender.isAdded()) return;
            if (exception == null) {
                sender.onWelfareTagsObtain(result);
            } else {
                sender.toast(exception);
            }
        }
    }

    private void onWelfareTagsObtain(Welfare welfare) {
        List<Fund> funds = welfare.getFund();
        // Each row child must be a ViewGroup whose first child is an ImageView and second a
        // TextView. funds needs an entry for every child index used.
        for (int i = 0; i < llFound1.getChildCount(); i++) {
            ViewGroup item = (ViewGroup) llFound1.getChildAt(i);
            ImageView ivIcon = (ImageView) item.getChildAt(0);
            TextView tvName = (TextView) item.getChildAt(1);
            Fund fund = funds.get(i);
            tvName.setText(fund.getName());
            ImageDisplay.showUrl(ivIcon, fund.getIcon());
            item.setOnClickListener(new WelfareItemClickListener(fund.getId(), true));
        }
        for (int i = 0; i < llFound2.getChildCount(); i++) {
            ViewGroup item = (ViewGroup) llFound2.getChildAt(i);
            ImageView ivIcon = (ImageView) item.getChildAt(0);
            TextView tvName = (TextView) item.getChildAt(1);
            // The second fund row reads from index 4 on, so its child 0 shows funds[4] and child 1
            // shows funds[5].
            Fund fund = funds.get(i + 4);
            tvName.setText(fund.getName());
            ImageDisplay.showUrl(ivIcon, fund.getIcon());
            item.setOnClickListener(new WelfareItemClickListener(fund.getId(), true));
        }
        List<Wish> wishes = welfare.getWish();
        for (int i = 0; i < llWish1.getChildCount(); i++) {
            ViewGroup item = (ViewGroup) llWish1.getChildAt(i);
            ImageView ivIcon = (ImageView) item.getChildAt(0);
            TextView tvName = (TextView) item.getChildAt(1);
            Wish wish = wishes.get(i);
            tvName.setText(wish.getName());
            ImageDisplay.showUrl(ivIcon, wish.getIcon());
            item.setOnClickListener(new WelfareItemClickListener(wish.getId(), false));
        }
        for (int i = 0; i < llWish2.getChildCount(); i++) {
            ViewGroup item = (ViewGroup) llWish2.getChildAt(i);
            ImageView ivIcon = (ImageView) item.getChildAt(0);
            TextView tvName = (TextView) item.getChildAt(1);
            // The wish rows follow the same split: the second row's child i shows wishes[i + 4].
            Wish wish = wishes.get(i + 4);
            tvName.setText(wish.getName());
            ImageDisplay.showUrl(ivIcon, wish.getIcon());
            item.setOnClickListener(new WelfareItemClickListener(wish.getId(), false));
        }
    }

    private static class GetWelfareBannerCallback extends RefCallback<WelfareFragment, List<Banner>> {
        public GetWelfareBannerCallback(WelfareFragment fragment) {
            super(fragment);
        }

        @Override
        protected void onCall(WelfareFragment sender, List<Banner> result, String exception) {
            if (sender == null || !sender.isAdded()) return;
            if (exception == null) {
                sender.onWelfareBannersObtain(result);
            } else {
                sender.toast(exception);
            }
        }
    }

    private void onWelfareBannersObtain(List<Banner> banners) {
        // A new adapter replaces any earlier one, so the pager starts over from position 0 with
        // the new banners.
        vpImages.setAdapter(new BannerAdapter(banners));
    }
}
