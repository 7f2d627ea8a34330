/*
 * Drives the project and donation screens end to end against the backend the app is configured
 * with: each test registers a new user, then builds activities, clicks and types into them, and
 * waits for the server's answers. The helpers projects and createAsHost call ProjectManagerImpl
 * directly to read or create projects as the logged-in user. tab, open and pay are static so
 * WelfareJobsTest can reuse them. Activities the app starts are not launched by Robolectric, so
 * open and pay build the target themselves from the intent started() returns. Payments go through
 * WePay and the WXPayEntryActivity result screen, which in these tests ends unpaid or cancelled.
 */
package cn.evledor.gongyi;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.evledor.gongyi.app.base.Callback;
import cn.evledor.gongyi.app.content.imagepicker.ImagePickerActivity;
import cn.evledor.gongyi.app.manager.impl.ProjectManagerImpl;
import cn.evledor.gongyi.app.model.Project;
import cn.evledor.gongyi.app.utils.WePay;
import cn.evledor.gongyi.app.view.activity.CreateProjectActivity;
import cn.evledor.gongyi.app.view.activity.DonateActivity;
import cn.evledor.gongyi.app.view.activity.MainActivity;
import cn.evledor.gongyi.app.view.activity.MyProjectsActivity;
import cn.evledor.gongyi.app.view.activity.ProfileActivity;
import cn.evledor.gongyi.app.view.activity.ProjectDetailActivity;
import cn.evledor.gongyi.app.view.adapter.ProjectAdapter;
import cn.evledor.gongyi.app.view.fragment.ProjectsFragment;
import cn.evledor.gongyi.wxapi.WXPayEntryActivity;

import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProjectJobsTest extends AppTestBase {

    /** The view of the main screen's tab fragment of this class, once shown. */
    static View tab(MainActivity main, final Class<?> fragment) throws Exception {
        // A one-element array lets the lambda store the view, since captured locals must be
        // effectively final.
        final View[] view = new View[1];
        waitFor(() -> {
            // The last visible fragment of that class wins; a fragment whose view is still null
            // keeps the wait going.
            for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (fragment.isInstance(f) && f.isVisible()) view[0] = f.getView();
            }
            return view[0] != null;
        });
        return view[0];
    }

    static <T extends Activity> T open(Class<T> target) throws Exception {
        // The activity is built with the intent the app started for it, so it sees the same
        // extras.
        return Robolectric.buildActivity(target, started(target)).setup().get();
    }

    /** Taps pay: the pay stand-in opens the result screen, launched here while the payment is pending. */
    static WXPayEntryActivity pay(DonateActivity donate) throws Exception {
        donate.findViewById(R.id.btn_wechat_pay).performClick();
        Intent result = started(WXPayEntryActivity.class);
        // WePay must hold an API object while the payment is pending; the donation tests later
        // check that the result screen clears it.
        assertTrue(WePay.currentApi() != null);
        return Robolectric.buildActivity(WXPayEntryActivity.class, result).setup().get();
    }

    /**
     * Collects the first callback answer; a null result becomes an empty list, so callers get no
     * projects rather than a null.
     */
    private static List<Project> projects(final boolean mine) throws Exception {
        final List<List<Project>> out = new ArrayList<>();
        Callback<List<Project>> cb = new Callback<List<Project>>() {
            @Override
            protected void onCall(List<Project> result, String exception) {
                out.add(result == null ? new ArrayList<Project>() : result);
            }
        };
        if (mine) {
            new ProjectManagerImpl().getMyProjects(cb);
        } else {
            new ProjectManagerImpl().getAllProjects(cb);
        }
        // Reading out.get(0) is only valid once this condition holds, because the callback fills
        // the list later.
        waitFor(() -> !out.isEmpty());
        return out.get(0);
    }

    /**
     * A linear search by exact title; it returns null when nothing matches, so a missing project
     * surfaces as a NullPointerException in the caller.
     */
    private static Project project(List<Project> list, String title) {
        for (Project p : list) {
            if (p.title.equals(title)) return p;
        }
        return null;
    }

    /**
     * Creates a project with a target of 800 and no cover; the wait ends only once the callback
     * reports true.
     */
    private static void createAsHost(String title, int tagId) throws Exception {
        final boolean[] done = new boolean[1];
        new ProjectManagerImpl().createProject(title, tagId, 800, "", "brief", "desc", new Callback<Boolean>() {
            @Override
            protected void onCall(Boolean result, String exception) {
                done[0] = result;
            }
        });
        waitFor(() -> done[0]);
    }

    @Test
    public void projectsTabFiltersByTagRefreshesAndOpensAProject() throws Exception {
        register(newPhone(), "secret1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) main.findViewById(R.id.ll_tabs)).getChildAt(4).performClick();
        // Tab index 4 of ll_tabs is the one that shows ProjectsFragment.
        View tab = tab(main, ProjectsFragment.class);
        final ViewGroup tags = (ViewGroup) tab.findViewById(R.id.tfl_tags);
        final View empty = tab.findViewById(R.id.tv_empty);
        final ListView list = (ListView) tab.findViewById(R.id.lv_projects);
        final ProjectAdapter adapter = (ProjectAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // Five chips (the all chip plus four tags) and a hidden empty view together mean both the
        // tags and the first page have loaded.
        waitFor(() -> tags.getChildCount() == 5 && empty.getVisibility() == View.GONE);
        assertEquals("全部", ((TextView) tags.getChildAt(0)).getText().toString());
        // The first chip starts selected, so the initial list is unfiltered and holds at least two
        // projects.
        assertTrue(tags.getChildAt(0).isSelected());
        assertTrue(adapter.getCount() >= 2);

        tags.getChildAt(4).performClick(); // 环保
        // Selecting a tag deselects the all chip, so the chips behave as a single choice.
        assertTrue(tags.getChildAt(4).isSelected() && !tags.getChildAt(0).isSelected());
        waitFor(() -> empty.getVisibility() == View.GONE && adapter.getCount() > 0);
        int before = adapter.getCount();
        // Every row after filtering must carry the chosen tag's name.
        for (int i = 0; i < before; i++) {
            assertEquals("环保", adapter.getItem(i).tag_name);
        }

        // nanoTime keeps the title unique, because the tests share the same server data.
        String title = "新树苗" + System.nanoTime();
        // Reusing the first row's tag_id puts the new project under the filter that is still
        // selected, so a refresh should add exactly one row.
        createAsHost(title, adapter.getItem(0).tag_id);
        pull(list);
        waitFor(() -> adapter.getCount() == before + 1);
        // The test expects the newest project at the top of the list.
        assertEquals(title, adapter.getItem(0).title);

        // The position is offset by the header count because the adapter is wrapped in a
        // HeaderViewListAdapter.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        ProjectDetailActivity detail = open(ProjectDetailActivity.class);
        assertEquals(title, text(detail, R.id.tv_title));
        // 800 is the target passed in createAsHost, shown with two decimals.
        assertEquals("目标筹集资金: ¥800.00", text(detail, R.id.tv_target_amount));
    }

    @Test
    public void withNoTagsAPullStillLoadsAllProjects() throws Exception {
        register(newPhone(), "secret1");
        // The static backend field of AppTestBase is read by reflection, and its projectTags list
        // is changed in place so the running server sees the change.
        List<Object> seeded = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(AppTestBase.class, "backend"), "projectTags");
        // A copy is kept because clear() empties the very list the server uses.
        List<Object> kept = new ArrayList<>(seeded);
        seeded.clear(); // the server answers no tags
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) main.findViewById(R.id.ll_tabs)).getChildAt(4).performClick();
        View tab;
        // The finally block restores the tags even if the wait fails, because later tests need
        // them.
        try {
            tab = tab(main, ProjectsFragment.class);
            final TextView empty = (TextView) tab.findViewById(R.id.tv_empty);
            // With no tags, the tab shows this empty text instead of a list.
            waitFor(() -> empty.getText().toString().equals("空空如也"));
        } finally {
            seeded.addAll(kept); // its projects need their tags
        }
        final ListView list = (ListView) tab.findViewById(R.id.lv_projects);
        // The pull must load all projects even though there is no tag chip to select.
        pull(list);
        waitFor(() -> tab.findViewById(R.id.tv_empty).getVisibility() == View.GONE);
        // Header rows are subtracted so that only project rows count.
        assertTrue(list.getAdapter().getCount() - list.getHeaderViewsCount() >= 2);
    }

    /** Pulls the list down far enough to refresh. */
    private static void pull(ListView list) {
        // All three events share one timestamp; the drag of 590 px, from y 10 to 600, is the
        // distance this helper relies on to trigger a refresh.
        long t = SystemClock.uptimeMillis();
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 600, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 600, 0));
    }

    @Test
    public void createProjectAsksForEachInputThenUploadsTheCoverAndCreates() throws Exception {
        register(newPhone(), "secret1");
        CreateProjectActivity create = Robolectric.buildActivity(CreateProjectActivity.class).setup().get();
        final ViewGroup tags = (ViewGroup) create.findViewById(R.id.tag_layout);
        // Four tag chips mean the tags have loaded before the first submit.
        waitFor(() -> tags.getChildCount() == 4);
        String title = "爱心书屋" + System.nanoTime();
        // Each submit is refused with the toast for the first missing input, and the loop then
        // fills exactly that input. The order of this array must therefore match the order of the
        // activity's checks.
        String[] asked = {"标题太短", "目标筹集金额不正确", "简介字符数太短", "描述字符数太短", "请选择一个标签", "请先选择项目封面图片"};
        for (int step = 0; step < asked.length; step++) {
            menu(create, R.id.action_submit);
            assertEquals(asked[step], ShadowToast.getTextOfLatestToast());
            switch (step) {
                case 0: type(create, R.id.et_title, title); break;
                // This 500 is checked at the end as the target 500.00.
                case 1: type(create, R.id.et_target_amount, "500"); break;
                case 2: type(create, R.id.et_brief, "给乡村小学建一间书屋"); break;
                case 3: type(create, R.id.et_desc, "购买图书和书架"); break;
                // Chip 1 holds the tag that the created project is expected to carry at the end.
                case 4: tags.getChildAt(1).performClick(); break;
                default:
                    // Tapping add cover starts the image picker; its result is delivered by hand,
                    // with one path under result_picked.
                    create.findViewById(R.id.iv_add_post).performClick();
                    ArrayList<String> picked = new ArrayList<>();
                    // The path is relative to the working directory, so the test must run from the
                    // module root.
                    picked.add(new File("src/main/res/drawable/ic_fails.png").getAbsolutePath());
                    shadowOf(create).receiveResult(started(ImagePickerActivity.class),
                            Activity.RESULT_OK, new Intent().putStringArrayListExtra("result_picked", picked));
            }
        }
        // The cover preview becoming visible confirms the picked image was accepted.
        assertEquals(View.VISIBLE, create.findViewById(R.id.iv_post).getVisibility());
        menu(create, R.id.action_submit);
        // The activity finishes only after the cover upload and the creation both succeed.
        waitFor(create::isFinishing);
        assertEquals("创建成功，请耐心等待管理员审核", ShadowToast.getTextOfLatestToast());
        Project made = project(projects(true), title);
        assertEquals("扶贫", made.tag_name);
        assertEquals("500.00", made.target_amount);
        // The thumb must be a URL under the server's files path, which shows the cover was
        // uploaded; the message argument prints the actual value on failure.
        assertTrue(made.thumb, made.thumb.matches("http://127\\.0\\.0\\.1:\\d+/v1/files/f\\d+\\.png"));
    }

    @Test
    public void myProjectsFromTheProfileListsOnlyTheHostsProjects() throws Exception {
        register(newPhone(), "secret1");
        String title = "我的项目" + System.nanoTime();
        // Any existing project's tag id makes the creation valid.
        createAsHost(title, projects(false).get(0).tag_id);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        profile.findViewById(R.id.btn_my_projects).performClick();
        MyProjectsActivity mine = open(MyProjectsActivity.class);
        final ListView list = (ListView) mine.findViewById(R.id.lv_projects);
        // Exactly one row means only the new user's own project is listed, not the projects other
        // tests create.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(title, ((Project) list.getAdapter().getItem(0)).title);
    }

    @Test
    public void donatingToAProjectRefusesBadAmountsAndEndsUnpaid() throws Exception {
        register(newPhone(), "secret1");
        Project seeded = project(projects(false), "未来教育计划");
        // The project is passed as an extra, so the detail screen does not need to load it.
        ProjectDetailActivity detail = Robolectric.buildActivity(ProjectDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProjectDetailActivity.class)
                        .putExtra(ProjectDetailActivity.INTENT_PROJECT, seeded)).setup().get();
        menu(detail, R.id.action_donate);
        DonateActivity donate = open(DonateActivity.class);
        // Each pair is a typed amount and the toast expected for it; neither amount reaches the
        // payment.
        String[][] refused = {{"0", "金额不正确"}, {"1.5", "请输入数字"}};
        for (String[] r : refused) {
            type(donate, R.id.et_donate_value, r[0]);
            donate.findViewById(R.id.btn_wechat_pay).performClick();
            assertEquals(r[1], ShadowToast.getTextOfLatestToast());
        }
        type(donate, R.id.et_donate_value, "20");
        // A valid amount reaches the result screen, which in this test shows the failed text and
        // icon.
        WXPayEntryActivity result = pay(donate);
        assertEquals("支付失败", text(result, R.id.tv_pay_result));
        assertEquals(R.drawable.ic_fails, shadowOf(((ImageView) result.findViewById(R.id.iv_pay_complete))
                .getDrawable()).getCreatedFromResId());
        assertNull(WePay.currentApi());
        // The raised amount is unchanged, so the unpaid donation adds nothing.
        assertEquals(seeded.raised_amount, project(projects(false), "未来教育计划").raised_amount);
    }

    private static DonateActivity donateTo(int projectId) throws Exception {
        // A bare Activity serves as the starting context; open then builds the DonateActivity from
        // the intent it started.
        DonateActivity.donateProject(Robolectric.buildActivity(Activity.class).setup().get(), projectId, 1);
        return open(DonateActivity.class);
    }

    @Test
    public void aPayOrderTheServerRefusesIsToldAndStartsNoPayment() throws Exception {
        register(newPhone(), "secret1");
        DonateActivity donate = donateTo(Integer.MAX_VALUE); // no such project
        type(donate, R.id.et_donate_value, "5");
        donate.findViewById(R.id.btn_wechat_pay).performClick();
        // The server refuses the order, so the test waits for any toast before checking its text.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("获取数据失败，请稍候重试", ShadowToast.getTextOfLatestToast());
        // No API object is held, so the refused order never started a payment.
        assertNull(WePay.currentApi());
    }

    @Test
    public void aCancelledPayShowsCancelAndHandsTheTradeToThePaymentManager() throws Exception {
        register(newPhone(), "secret1");
        DonateActivity donate = donateTo(project(projects(false), "河岸植树").id);
        type(donate, R.id.et_donate_value, "5");
        // userCancels is static, so the finally block resets it for the tests that follow.
        WXAPIFactory.userCancels(true);
        try {
            // Clearing the log first makes the count of exactly one entry meaningful.
            ShadowLog.clear();
            WXPayEntryActivity result = pay(donate);
            assertEquals("取消支付", text(result, R.id.tv_pay_result));
            // The icon only has to differ from the success icon.
            assertNotEquals(R.drawable.ic_pay_success, shadowOf(((ImageView)
                    result.findViewById(R.id.iv_pay_complete)).getDrawable()).getCreatedFromResId());
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PaymentManagerImpl"); // its cancelPay
            // One log line ending in the trade number shows the cancel was handed to the payment
            // manager.
            assertTrue(logs.size() == 1 && logs.get(0).msg.matches(".*trade_no = T\\d+"));
            assertNull(WePay.currentApi());
        } finally {
            WXAPIFactory.userCancels(false);
        }
    }
}
