/*
 * Covers the welfare, volunteer-hours and group-buying screens against the same backend as the
 * project tests, reusing tab, open and pay from ProjectJobsTest. Each test registers a new user.
 * The welfare test reads fund and wish cells by position and opens their detail and donate
 * screens. The hours test creates one activity through WelfareManagerImpl and then one through the
 * form. The group-buying test drives the tab's WebView through its Robolectric shadow.
 */
package cn.evledor.gongyi;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import cn.evledor.gongyi.app.base.Callback;
import cn.evledor.gongyi.app.manager.impl.WelfareManagerImpl;
import cn.evledor.gongyi.app.model.WelfareActivity;
import cn.evledor.gongyi.app.view.activity.CreateWelfareActivity;
import cn.evledor.gongyi.app.view.activity.DonateActivity;
import cn.evledor.gongyi.app.view.activity.MainActivity;
import cn.evledor.gongyi.app.view.activity.MyWelfareDurationActivity;
import cn.evledor.gongyi.app.view.activity.ProfileActivity;
import cn.evledor.gongyi.app.view.activity.WebViewActivity;
import cn.evledor.gongyi.app.view.activity.WelfareItemDetailActivity;
import cn.evledor.gongyi.app.view.fragment.GroupbuyingFragment;
import cn.evledor.gongyi.app.view.fragment.WelfareFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static cn.evledor.gongyi.ProjectJobsTest.open;
import static cn.evledor.gongyi.ProjectJobsTest.pay;
import static cn.evledor.gongyi.ProjectJobsTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WelfareJobsTest extends AppTestBase {

    /**
     * Takes child i of the view with id row and returns the text of that child's second view; a
     * change in the layout's nesting makes the casts throw.
     */
    private static String cell(View tab, int row, int i) {
        return ((TextView) ((ViewGroup) ((ViewGroup) tab.findViewById(row)).getChildAt(i)).getChildAt(1)).getText().toString();
    }

    @Test
    public void welfareTabShowsBannersFundsAndWishesAndOpensTheirDetails() throws Exception {
        register(newPhone(), "secret1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) main.findViewById(R.id.ll_tabs)).getChildAt(2).performClick();
        // Tab index 2 of ll_tabs is the one that shows WelfareFragment.
        final View tab = tab(main, WelfareFragment.class);
        final ViewPager banners = (ViewPager) tab.findViewById(R.id.vp_images);
        // A banner page being present and the last wish cell having text together mean that both
        // the banners and the item lists have arrived.
        waitFor(() -> banners.getChildCount() > 0 && cell(tab, R.id.ll_wish2, 3).length() > 0);
        // Cells 0 and 3 of each row, joined with spaces, must match the server's items in this
        // order.
        assertEquals("助学金 医疗救助 灾害救援 动物保护 一本新书 一台电脑 一把吉他", cell(tab, R.id.ll_found1, 0) + " "
                + cell(tab, R.id.ll_found1, 3) + " " + cell(tab, R.id.ll_found2, 0) + " " + cell(tab, R.id.ll_found2, 3)
                + " " + cell(tab, R.id.ll_wish1, 0) + " " + cell(tab, R.id.ll_wish2, 0) + " " + cell(tab, R.id.ll_wish2, 3));

        banners.getChildAt(0).performClick();
        // The banner click starts WebViewActivity, which is built here from that intent so the
        // test can check the URL it loads.
        Intent web = started(WebViewActivity.class);
        WebView page = (WebView) Robolectric.buildActivity(WebViewActivity.class, web).setup().get().findViewById(R.id.web_view);
        assertTrue(shadowOf(page).getLastLoadedUrl().matches("http://127\\.0\\.0\\.1:\\d+/v1/files/banner1\\.html"));

        ((ViewGroup) tab.findViewById(R.id.ll_wish2)).getChildAt(3).performClick();
        // A wish's detail hides both the donate button and the usage text.
        WelfareItemDetailActivity wish = open(WelfareItemDetailActivity.class);
        waitFor(() -> text(wish, R.id.tv_title).equals("心愿：一把吉他"));
        assertEquals(View.GONE, wish.findViewById(R.id.btn_donate).getVisibility());
        assertEquals(View.GONE, wish.findViewById(R.id.tv_usage).getVisibility());

        ((ViewGroup) tab.findViewById(R.id.ll_found1)).getChildAt(1).performClick();
        WelfareItemDetailActivity fund = open(WelfareItemDetailActivity.class);
        final View donateButton = fund.findViewById(R.id.btn_donate);
        // The donate button appears only once the fund's details have loaded.
        waitFor(() -> donateButton.getVisibility() == View.VISIBLE);
        assertEquals("基金：助老", text(fund, R.id.tv_title));
        assertEquals("愿意捐赠100元", text(fund, R.id.btn_donate));
        donateButton.performClick();
        DonateActivity donate = open(DonateActivity.class);
        // The fund's fixed amount of 100 arrives formatted with two decimals, and the field is
        // locked.
        assertEquals("100.00", text(donate, R.id.et_donate_value));
        assertFalse(donate.findViewById(R.id.et_donate_value).isEnabled());
        // As in the project donation test, paying ends unpaid here.
        assertEquals("支付失败", text(pay(donate), R.id.tv_pay_result));
    }

    @Test
    public void volunteerHoursShowTheTotalAndANewCheckedActivityJoinsTheList() throws Exception {
        register(newPhone(), "secret1");
        final boolean[] done = new boolean[1];
        // Created through the manager first, so the list starts with one 2-hour entry.
        new WelfareManagerImpl().createWelfareActivity("敬老院探访", 2.0, "陪老人聊天和打扫房间", new Callback<Void>() {
            @Override
            protected void onCall(Void result, String exception) {
                done[0] = exception == null;
            }
        });
        waitFor(() -> done[0]);
        Robolectric.buildActivity(ProfileActivity.class).setup().get().findViewById(R.id.btn_welfare_duration).performClick();
        final MyWelfareDurationActivity hours = open(MyWelfareDurationActivity.class);
        final ListView list = (ListView) hours.findViewById(R.id.lv_welfare_presences);
        waitFor(() -> list.getAdapter().getCount() == 1 && text(hours, R.id.tv_duration).equals("2小时"));

        hours.findViewById(R.id.btn_record).performClick();
        CreateWelfareActivity create = open(CreateWelfareActivity.class);
        // Each row holds a title, a duration, a content and the expected toast. All three fields
        // are retyped each step, so each step trips one check. A duration of "." counts as empty.
        // The fourth row's content, one character shorter than the content finally accepted, is
        // refused as too short.
        String[][] steps = {{"扫街", "", "", "名称过短"}, {"扫街道", "", "", "时长不能为空"},
                {"扫街道", ".", "清扫社区街道和公园。", "时长不能为空"}, {"扫街道", "1.5", "清扫社区街道和公园", "内容描述过短"}};
        for (String[] s : steps) {
            type(create, R.id.et_title, s[0]);
            type(create, R.id.et_duration, s[1]);
            type(create, R.id.et_content, s[2]);
            create.findViewById(R.id.btn_create_activity).performClick();
            shadowOf(Looper.getMainLooper()).idle(); // ButterKnife takes the next click only then
            assertEquals(s[3], ShadowToast.getTextOfLatestToast());
        }
        // Only the content changes; the title and the 1.5 duration remain from the last step.
        type(create, R.id.et_content, "清扫社区街道和公园。");
        create.findViewById(R.id.btn_create_activity).performClick();
        waitFor(create::isFinishing);
        assertEquals("创建成功", ShadowToast.getTextOfLatestToast());
        // The hours screen that is still open refreshes: it shows a second row and a total of 2 +
        // 1.5 = 3.5 hours.
        waitFor(() -> list.getAdapter().getCount() == 2 && text(hours, R.id.tv_duration).equals("3.5小时"));
        // Item 0 is expected to be the newest entry.
        WelfareActivity newest = (WelfareActivity) list.getAdapter().getItem(0);
        assertEquals("扫街道", newest.getTitle());
    }

    @Test
    public void groupBuyingTabLoadsItsSiteAndBackGoesBackInsideIt() throws Exception {
        register(newPhone(), "secret1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) main.findViewById(R.id.ll_tabs)).getChildAt(3).performClick();
        // Tab index 3 of ll_tabs is the one that shows GroupbuyingFragment.
        View tab = tab(main, GroupbuyingFragment.class);
        WebView web = (WebView) tab.findViewById(R.id.web_view);
        ShadowWebView shadow = shadowOf(web);
        // The tab's first load must be the URL given in the gongyi.groupbuy.url system property.
        String host = shadow.getLastLoadedUrl();
        assertEquals(System.getProperty("gongyi.groupbuy.url"), host);
        // The page body from bytes(host) must contain at least one href; its first link is
        // followed below.
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(new String(bytes(host), "UTF-8"));
        assertTrue(link.find());
        // Finishing the page load removes the loading view from the tab.
        shadow.getWebViewClient().onPageFinished(web, host);
        assertNull(tab.findViewById(R.id.tv_loading));
        // The link is intercepted (returns true) and opened in WebViewActivity, with the URL under
        // intent_url, instead of loading inside the tab.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, link.group(1)));
        assertEquals(link.group(1), started(WebViewActivity.class).getStringExtra("intent_url"));
        assertTrue(new String(bytes(link.group(1)), "UTF-8").contains("助农大米"));

        // With two history entries, the first back press goes back in the WebView. The second
        // finds one entry left and does not go back again, so the count stays at 1.
        shadow.pushEntryToHistory(host);
        shadow.pushEntryToHistory(host + "#list");
        main.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        main.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
    }
}
