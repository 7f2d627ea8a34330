/*
 * Tests the friends' feed through its screens: A is the app user, renamed Ann, and B is a friend
 * created over HTTP before every test. Each test seeds tweets or comments over HTTP as either
 * user, builds the feed, publish, detail, notifications or main screen with Robolectric, and
 * drives it by clicks. It then checks both what the screens show and what the server returns. The
 * helpers at the bottom read the feed list through its header/footer wrapper and build rows on
 * demand, so openFeed must run before them. tweet, comment and upload return server ids or URLs
 * that later assertions compare against.
 */
package cn.evledor.gongyi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.evledor.gongyi.app.base.Callback;
import cn.evledor.gongyi.app.content.imagepicker.ImagePickerActivity;
import cn.evledor.gongyi.app.event.UINewNotifyEvent;
import cn.evledor.gongyi.app.manager.impl.FriendTweetsManagerImpl;
import cn.evledor.gongyi.app.manager.impl.UserManagerImpl;
import cn.evledor.gongyi.app.model.Tweet;
import cn.evledor.gongyi.app.model.User;
import cn.evledor.gongyi.app.view.activity.FriendTweetsActivity;
import cn.evledor.gongyi.app.view.activity.MainActivity;
import cn.evledor.gongyi.app.view.activity.PublishTweetActivity;
import cn.evledor.gongyi.app.view.activity.TweetDetailActivity;
import cn.evledor.gongyi.app.view.activity.UnreadNewNotifiesActivity;
import cn.evledor.gongyi.app.view.adapter.TweetAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Date;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The friends' feed jobs, run from their screens; the app is user A, friend B acts over HTTP. */
public class FeedJobsTest extends AppTestBase {
    private String tokenA, tokenB;
    private int idA;
    /**
     * Set by openFeed and read by every list helper below.
     */
    private FriendTweetsActivity feed;

    @Before
    public void twoFriends() throws Exception {
        // Only B's token is kept, since every call made as B here goes through it.
        tokenB = httpUser("Bob")[1];
        User a = register(newPhone(), "secret1");
        tokenA = a.getAccess_token();
        idA = a.getUser_id();
        // A's nickname Ann is what the detail screen later shows as the author of A's replies.
        http("POST", "user/update?username=Ann&access_token=" + tokenA);
        new FriendTweetsManagerImpl().clear(); // its statics outlive a test
        befriend(tokenA, "" + idA, tokenB);
    }

    @Test
    public void feedShowsNewestFirstLoadsOlderPagesAndDeletesOwnTweetForGood() throws Exception {
        // The image is uploaded through the app's own upload call so that the tweet can reference
        // a served URL.
        String image = upload(png("b1.png"));
        tweet(tokenB, "b1", image);
        // Posting order is b1 with the image, b2 to b11, mine, then b12 to b21: 22 tweets. Newest
        // first, page one holds b21 to b12 at rows 0 to 9, mine at 10, and b11 to b3 at 11 to 19.
        for (int i = 2; i <= 21; i++) {
            tweet(tokenB, "b" + i);
            if (i == 11) {
                tweet(tokenA, "mine");
            }
        }
        openFeed();
        assertEquals(20, adapter().getCount());
        assertEquals("b21", tweetAt(0).getContent());
        assertEquals("mine", tweetAt(10).getContent());
        // The row's delete button opens an action chooser, and choice 0 deletes. Afterwards 19
        // rows remain: b21 to b3 without mine.
        row(10).findViewById(R.id.btn_delete).performClick();
        chooseAction(0);
        waitFor(() -> adapter().getCount() == 19);
        // With mine gone and b22 added, the server again holds 22 tweets. The second page of 20 is
        // then exactly b2 and b1, so the feed grows from 19 to 21 rows with no gap or repeat.
        tweet(tokenB, "b22"); // a friend posts meanwhile, so the pages keep their offsets
        // The footer is the last item of the wrapper, and clicking it loads the next page.
        footer().performClick();
        waitFor(() -> adapter().getCount() == 21);
        assertEquals("b11", tweetAt(10).getContent());
        assertEquals("b1", tweetAt(20).getContent());
        assertEquals(image, tweetAt(20).getImages()[0]);
        assertEquals(View.VISIBLE, row(20).findViewById(R.id.pl_photos).getVisibility());
        // Once a short page has come, the footer shows the no-more text.
        assertEquals(feed.getString(R.string.no_more), ((TextView) footer().findViewById(R.id.tv_loading)).getText());
        // 23 tweets were posted and one was deleted, so 22 on the server shows the delete held.
        // per-page=50 fetches them all at once.
        assertEquals(22, http("GET", "tweets?per-page=50&access_token=" + tokenA).getJSONArray("data").length());
    }

    @Test
    public void publishedTweetWithPickedImagesShowsAtTheTopOfAnEmptyFeed() throws Exception {
        // The media-store setup of the image tests is borrowed, and images returns the paths of
        // the files it created.
        new ImageJobsTest().deviceWithMediaStore();
        List<String> paths = ImageJobsTest.images("Camera", 3, 1_600_000_000_000L);
        openFeed();
        // An empty feed is reported with the same toast text that an empty publish gets.
        waitFor(() -> "空空如也".equals(ShadowToast.getTextOfLatestToast()));
        PublishTweetActivity publish = openPublish();
        ((EditText) publish.findViewById(R.id.et_content)).setText("first");
        // Grid positions 2 and 0 are picked, in that order. The byte-count check at the end ties
        // the first served image to paths.get(2).
        pickImages(publish, 2, 0);
        ImageJobsTest.confirm(publish);
        assertTrue(publish.isFinishing());
        assertEquals("first", tweetAt(0).getContent()); // at once, while it uploads
        // The row's delete button doubles as the state label. It shows the uploading text while
        // publishing, the delete text after success, and the retry text after a failure.
        assertEquals("正在上传", ((TextView) row(0).findViewById(R.id.btn_delete)).getText().toString());
        waitFor(() -> tweetAt(0).getPublishState() == Tweet.PublishState.SUCCESS);
        assertEquals("动态发表成功", ShadowToast.getTextOfLatestToast());
        assertEquals("删除", ((TextView) row(0).findViewById(R.id.btn_delete)).getText().toString());
        // B's view of the tweets confirms that the tweet reached the server with both images.
        JSONObject seen = http("GET", "tweets?access_token=" + tokenB).getJSONArray("data").getJSONObject(0);
        assertEquals("first", seen.getString("content"));
        assertEquals(2, seen.getJSONArray("images").length());
        String url = seen.getJSONArray("images").getJSONObject(0).getString("url");
        assertEquals(url, tweetAt(0).getImages()[0]);
        // Equal lengths tie the served file to the picked file without comparing their bytes.
        assertEquals(new File(paths.get(2)).length(), bytes(url).length);
    }

    @Test
    public void publishRefusesAnEmptyTweetAndAFailedPublishOffersARetryThatWorks() throws Exception {
        new ImageJobsTest().deviceWithMediaStore();
        String path = ImageJobsTest.images("Camera", 1, 1_600_000_000_000L).get(0);
        openFeed();
        PublishTweetActivity publish = openPublish();
        // The count is taken first so the check below proves that exactly one toast came from the
        // empty confirm.
        int toasts = ShadowToast.shownToastCount();
        ImageJobsTest.confirm(publish);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("空空如也", ShadowToast.getTextOfLatestToast());
        assertFalse(publish.isFinishing());
        // closedPort returns a port that was just released, so nothing listens there.
        pointApiAt("http://127.0.0.1:" + closedPort() + "/v1/"); // the network is down
        try {
            ((EditText) publish.findViewById(R.id.et_content)).setText("text only");
            ImageJobsTest.confirm(publish); // fails when the tweet is sent
            // shownLabel reads the row as the ListView currently lays it out, not a freshly built
            // view.
            waitFor(() -> "上传失败，点击重试".equals(shownLabel(0)));
            assertEquals("动态发表失败, 网络岔气了", ShadowToast.getTextOfLatestToast());
            // A second publish screen sends an image-only tweet, and it fails at the image upload
            // instead.
            publish = openPublish();
            pickImages(publish, 0);
            ImageJobsTest.confirm(publish); // fails when the image is uploaded
            waitFor(() -> "上传失败，点击重试".equals(shownLabel(0)));
            assertEquals("动态发表失败, 上传图片失败了", ShadowToast.getTextOfLatestToast());
        } finally {
            // The API URL is restored in finally, so a failed assertion does not leave later tests
            // pointed at the closed port.
            pointApiAt(System.getProperty("gongyi.api.url"));
        }
        ImageLoader.getInstance().clearMemoryCache(); // the publish screen showed it too
        row(0); // the failed tweet's thumbnail shows its local file
        waitFor(() -> !MemoryCacheUtils.findCacheKeysForImageUri("file://" + path,
                ImageLoader.getInstance().getMemoryCache()).isEmpty());
        feed.finish();
        openFeed(); // the failed tweets stay, with their retry
        assertEquals(2, adapter().getCount());
        // Both rows kept the retry label through the rebuild, and clicking each one resends its
        // tweet.
        for (int i = 0; i < 2; i++) {
            TextView retry = (TextView) row(i).findViewById(R.id.btn_delete);
            assertEquals("上传失败，点击重试", retry.getText().toString());
            retry.performClick();
        }
        // B seeing two tweets proves both retries reached the server.
        waitFor(() -> http("GET", "tweets?access_token=" + tokenB).getJSONArray("data").length() == 2);
        waitFor(() -> tweetAt(0).getPublishState() == Tweet.PublishState.SUCCESS
                && tweetAt(1).getPublishState() == Tweet.PublishState.SUCCESS);
        assertEquals("动态发表成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void commentReplyAndDeleteOwnCommentInTheFeedAndOnTheDetailScreen() throws Exception {
        // A's tweet is posted first, so newest-first puts theirs at row 0 and mine at row 1.
        // onMine and onTheirs are the ids of B's comments on them.
        int mine = tweet(tokenA, "mine");
        int theirs = tweet(tokenB, "theirs");
        int onMine = comment(tokenB, mine, "c1");
        int onTheirs = comment(tokenB, theirs, "c2");
        openFeed();
        commentRow(row(0), 0).performClick(); // a reply to B's comment on B's tweet is chosen, then given up
        row(1).findViewById(R.id.btn_comment).performClick(); // for a plain comment on my tweet
        send("hello");
        waitFor(() -> tweetAt(1).getComments().size() == 2);
        // -1 means hello was stored without a parent, so the reply target chosen at row 0 was
        // dropped.
        assertEquals(-1, parentOf(tokenA, mine, "hello"));
        // Clicking B's c1 under my tweet makes it the reply target, and the hint shows whom the
        // reply is for.
        commentRow(row(1), 0).performClick();
        assertEquals("回复 Bob: ", ((EditText) feed.findViewById(R.id.et_comment)).getHint().toString());
        send("thanks");
        waitFor(() -> tweetAt(1).getComments().size() == 3);
        assertEquals(onMine, parentOf(tokenA, mine, "thanks"));
        commentRow(row(1), 1).performClick(); // my own comment
        chooseAction(0);
        waitFor(() -> tweetAt(1).getComments().size() == 2);
        // -2 means hello no longer exists on the server.
        assertEquals(-2, parentOf(tokenA, mine, "hello"));

        // The detail screen is opened directly from the id extra, not through a click in the feed.
        Intent intent = new Intent(feed, TweetDetailActivity.class).putExtra(TweetDetailActivity.INTENT_TWEET_ID, theirs);
        TweetDetailActivity detail = Robolectric.buildActivity(TweetDetailActivity.class, intent).setup().get();
        ViewGroup comments = (ViewGroup) detail.findViewById(R.id.ll_comments_panel);
        waitFor(() -> comments.getChildCount() == 1);
        // The delete button is hidden because the tweet belongs to B.
        assertEquals(View.GONE, detail.findViewById(R.id.btn_delete).getVisibility());
        // Clicking c2 first makes it the reply target, and the comment button then clears it.
        comments.getChildAt(0).performClick();
        detail.findViewById(R.id.btn_comment).performClick(); // a plain comment after all
        ((EditText) detail.findViewById(R.id.et_comment)).setText("top");
        detail.findViewById(R.id.btn_send).performClick();
        waitFor(() -> comments.getChildCount() == 2);
        assertEquals(-1, parentOf(tokenA, theirs, "top"));
        // Child 0 is still B's c2, because new comments are added below it.
        comments.getChildAt(0).performClick();
        ((EditText) detail.findViewById(R.id.et_comment)).setText("re");
        detail.findViewById(R.id.btn_send).performClick();
        waitFor(() -> comments.getChildCount() == 3);
        assertEquals(onTheirs, parentOf(tokenA, theirs, "re"));
        // The reply row shows Ann as author and Bob as target, ahead of the text.
        assertEquals("Ann回复Bob: re", ((TextView) comments.getChildAt(2)).getText().toString());
        comments.getChildAt(1).performClick(); // my own comment "top"
        chooseAction(0);
        waitFor(() -> comments.getChildCount() == 2);
        assertEquals(-2, parentOf(tokenA, theirs, "top"));
        // Row 0 of the feed is theirs. After top is deleted it holds c2 and re.
        assertEquals(2, tweetAt(0).getComments().size()); // the feed follows the detail screen
    }

    @Test
    public void pollShowsNewTweetDotAndNotificationBadgeThatLeadsToTheTweet() throws Exception {
        int mine = tweet(tokenA, "mine");
        // Only the main screen is built here. Its polling is what the test observes.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] steps = {0};
        waitFor(() -> ++steps[0] > 20); // the first poll, at once, finds nothing new
        tweet(tokenB, "news");
        comment(tokenB, mine, "nice");
        // Moving the main looper 30 seconds ahead lets the next poll run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        View dot = main.findViewById(R.id.v_new_contact_msg_redot);
        waitFor(() -> dot.getVisibility() == View.VISIBLE);
        TextView tabCount = (TextView) main.findViewById(R.id.tv_new_contact_msg_count);
        // The tab count of 1 matches the single comment notification listed later. The new tweet
        // is shown separately, by the avatar.
        assertEquals("1", tabCount.getText().toString());
        ((ViewGroup) main.findViewById(R.id.ll_tabs)).getChildAt(1).performClick();
        // idle runs the work posted by the tab switch before its views are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", ((TextView) main.findViewById(R.id.tv_unread_feeds_notifies)).getText().toString());
        assertTrue(main.findViewById(R.id.iv_new_tweet_avatar).isShown());
        main.findViewById(R.id.btn_friend_feeds).performClick();
        // The dot is cleared by the click itself, before the feed screen is built.
        assertEquals(View.GONE, dot.getVisibility());
        feed = Robolectric.buildActivity(FriendTweetsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TextView badge = (TextView) feed.findViewById(R.id.btn_unread_notifies_count);
        assertEquals("1条新消息", badge.getText().toString());
        badge.performClick();
        assertFalse(tabCount.isShown());
        UnreadNewNotifiesActivity notifies = Robolectric.buildActivity(UnreadNewNotifiesActivity.class,
                shadowOf(feed).getNextStartedActivity()).setup().get();
        ListView list = (ListView) notifies.findViewById(R.id.lv_notifies);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // performItemClick needs a view, so the adapter builds one for position 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        TweetDetailActivity detail = Robolectric.buildActivity(TweetDetailActivity.class,
                shadowOf(notifies).getNextStartedActivity()).setup().get();
        TextView content = (TextView) detail.findViewById(R.id.tv_content);
        waitFor(() -> content.getText().toString().equals("mine"));
        assertEquals("Bob: nice", ((TextView) ((ViewGroup) detail.findViewById(R.id.ll_comments_panel)).getChildAt(0))
                .getText().toString());
    }

    @Test
    public void tweetsAMonthApartStillShowNewestFirst() throws Exception {
        int old = tweet(tokenB, "old");
        tweet(tokenB, "new");
        // the stand-in dates each tweet when it is posted: this one is backdated 30 days
        Map<Integer, ?> tweets = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(AppTestBase.class, "backend"), "tweets");
        // The time uses the yyyy-MM-dd HH:mm:ss format. 30*24*3600 is 2,592,000 as an int, and
        // *1000L makes 2,592,000,000 ms as a long.
        ReflectionHelpers.setField(tweets.get(old), "time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
                .format(new Date(System.currentTimeMillis() - 30 * 24 * 3600 * 1000L)));
        openFeed();
        // new stays above old even though their times are a month apart.
        assertEquals("new", tweetAt(0).getContent());
        assertEquals("old", tweetAt(1).getContent());
    }

    @Test
    public void aTweetPostedJustBeforeTheHourShowsMinutesAgo() throws Exception {
        long now = System.currentTimeMillis();
        TimeZone zone = TimeZone.getDefault();
        // a zone where the device's clock now reads 12:03:30
        TimeZone.setDefault(new SimpleTimeZone((int) (43_410_000L - now % (24 * 3600 * 1000L)), "test"));
        try {
            int id = tweet(tokenB, "b");
            Map<Integer, ?> tweets = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(AppTestBase.class, "backend"), "tweets");
            // The digits and colons in the pattern are literal, so the tweet is dated 11:58:00 on
            // the same local day. That is 5.5 minutes before 12:03:30, across the hour.
            ReflectionHelpers.setField(tweets.get(id), "time", new SimpleDateFormat("yyyy-MM-dd 11:58:00", Locale.ROOT).format(new Date(now)));
            openFeed();
            assertEquals("5分钟前", ((TextView) row(0).findViewById(R.id.tv_post_time)).getText().toString());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void commentOnATweetDeletedMeanwhileReportsTheFailureAndClosesTheProgress() throws Exception {
        int theirs = tweet(tokenB, "theirs");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TweetDetailActivity.class)
                .putExtra(TweetDetailActivity.INTENT_TWEET_ID, theirs);
        TweetDetailActivity detail = Robolectric.buildActivity(TweetDetailActivity.class, intent).setup().get();
        TextView content = (TextView) detail.findViewById(R.id.tv_content);
        waitFor(() -> content.getText().toString().equals("theirs"));
        // B deletes the tweet after the detail has loaded, so the comment targets a tweet that no
        // longer exists.
        http("DELETE", "tweets/" + theirs + "?access_token=" + tokenB);
        ((EditText) detail.findViewById(R.id.et_comment)).setText("late");
        detail.findViewById(R.id.btn_send).performClick();
        // The dialog is captured right after the click, while the request is still out.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        waitFor(() -> "操作失败".equals(ShadowToast.getTextOfLatestToast()));
        // The failure toast is followed by the progress dialog closing.
        assertFalse(progress.isShowing());
    }

    @Test
    public void aCommentSentBeforeTheTweetDetailHasLoadedIsPostedOnThatTweet() throws Exception {
        int theirs = tweet(tokenB, "theirs");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TweetDetailActivity.class)
                .putExtra(TweetDetailActivity.INTENT_TWEET_ID, theirs);
        // Only create() runs, without the start and resume that setup() adds.
        TweetDetailActivity detail = Robolectric.buildActivity(TweetDetailActivity.class, intent).create().get();
        ((EditText) detail.findViewById(R.id.et_comment)).setText("early"); // the tweet is still on its way
        detail.findViewById(R.id.btn_send).performClick();
        ViewGroup comments = (ViewGroup) detail.findViewById(R.id.ll_comments_panel);
        waitFor(() -> comments.getChildCount() == 1);
        // -1 means early was stored on theirs as a plain comment.
        assertEquals(-1, parentOf(tokenA, theirs, "early"));
    }

    @Test
    public void mainScreenPausedWhileAPollIsOutKeepsOnePollEvery30s() throws Exception {
        Checks checks = new Checks();
        // Registering on the default bus is undone in finally, so later tests do not feed the
        // counter.
        EventBus.getDefault().register(checks);
        try {
            try (ServerSocket silent = new ServerSocket(0)) { // the first poll gets no answer while the screen pauses
                pointApiAt("http://127.0.0.1:" + silent.getLocalPort() + "/v1/");
                // Pause and resume happen while the first poll hangs on the silent socket. The URL
                // is restored right after, so later polls reach the configured server.
                Robolectric.buildActivity(MainActivity.class).setup().pause().resume();
                pointApiAt(System.getProperty("gongyi.api.url"));
            }
            int[] steps = {0};
            waitFor(() -> ++steps[0] > 20); // its failure comes back after the resume
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            waitFor(() -> ++steps[0] > 40);
            // One answered check after 30 seconds and 40 rounds shows the resume left a single
            // poll cycle running.
            assertEquals(1, checks.answered);
        } finally {
            EventBus.getDefault().unregister(checks);
        }
    }

    @Test
    public void commentOnTheDetailScreenWhileTheFeedIsEmptyReachesItWithoutError() throws Exception {
        // The feed is opened while empty, before the tweet exists.
        openFeed();
        int theirs = tweet(tokenB, "theirs");
        Intent intent = new Intent(feed, TweetDetailActivity.class).putExtra(TweetDetailActivity.INTENT_TWEET_ID, theirs);
        TweetDetailActivity detail = Robolectric.buildActivity(TweetDetailActivity.class, intent).setup().get();
        TextView content = (TextView) detail.findViewById(R.id.tv_content);
        waitFor(() -> content.getText().toString().equals("theirs"));
        ((EditText) detail.findViewById(R.id.et_comment)).setText("hi");
        detail.findViewById(R.id.btn_send).performClick();
        waitFor(() -> ((ViewGroup) detail.findViewById(R.id.ll_comments_panel)).getChildCount() == 1);
        // Any EventBus log at ERROR or above fails the test, such as a subscriber exception that
        // EventBus logs instead of throwing.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EventBus")) {
            assertTrue(item.msg, item.type < Log.ERROR);
        }
    }

    // ------------------------------ helpers ------------------------------

    /** Counts the answered new-tweet checks, as the main screen hears of them. */
    public static class Checks {
        int answered;

        @Subscribe
        public void onEvent(UINewNotifyEvent event) {
            answered++;
        }
    }

    private PublishTweetActivity openPublish() {
        // The toolbar action with this id starts the publish screen, which is then built from the
        // started intent.
        menu(feed, R.id.action_publish);
        return Robolectric.buildActivity(PublishTweetActivity.class, shadowOf(feed).getNextStartedActivity()).setup().get();
    }

    /** Picks the images at these grid positions through the add tile and the image picker. */
    private static void pickImages(PublishTweetActivity publish, int... positions) throws Exception {
        ViewGroup photos = (ViewGroup) publish.findViewById(R.id.photo_layout);
        // The last child of the photo grid is the add tile, and the children before it are the
        // picked images.
        photos.getChildAt(photos.getChildCount() - 1).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(publish).getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(ImagePickerActivity.class, pick.intent).setup().get();
        waitFor(() -> ImageJobsTest.grid(picker).getAdapter().getCount() > 0);
        ImageJobsTest.tapCells(picker, positions);
        ImageJobsTest.confirm(picker);
        // The picker's result is handed back by hand, because Robolectric does not pass results
        // between separately built activities.
        shadowOf(publish).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // There is one child per picked image plus the add tile. Picking positions 2 and 0 gives
        // 3.
        assertEquals(positions.length + 1, photos.getChildCount());
    }

    private static int closedPort() throws Exception {
        // The socket closes on return, so the port is free and nothing listens on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private void openFeed() throws Exception {
        feed = Robolectric.buildActivity(FriendTweetsActivity.class).setup().get();
        // Loading counts as done once the footer's text stops being the loading text, whatever it
        // shows next.
        waitFor(() -> !feed.getString(R.string.loading).equals(
                ((TextView) footer().findViewById(R.id.tv_loading)).getText().toString()));
    }

    private ListView list() {
        return (ListView) feed.findViewById(R.id.lv_tweets);
    }

    private TweetAdapter adapter() {
        // The footer makes the list's adapter a HeaderViewListAdapter. The wrapped TweetAdapter
        // holds only the tweet rows.
        return (TweetAdapter) ((HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter();
    }

    private Tweet tweetAt(int i) {
        return (Tweet) adapter().getItem(i);
    }

    /** A row as the list would show it for position i. */
    private View row(int i) {
        // Each call builds a fresh view. Clicks on it reach the adapter's listeners, but it is not
        // the view on screen.
        return adapter().getView(i, null, list());
    }

    private View footer() {
        HeaderViewListAdapter a = (HeaderViewListAdapter) list().getAdapter();
        // The footer sits at the wrapper's last position.
        return list().getAdapter().getView(a.getCount() - 1, null, list());
    }

    /** The state label of row i as the list shows it now. */
    private String shownLabel(int i) {
        // The data position is turned into a child index by adding the header count and
        // subtracting the first visible position. With no header and the first visible row at 0,
        // row 1 is child 1.
        View row = list().getChildAt(list().getHeaderViewsCount() + i - list().getFirstVisiblePosition());
        return ((TextView) row.findViewById(R.id.btn_delete)).getText().toString();
    }

    private static View commentRow(View row, int i) {
        return ((ViewGroup) row.findViewById(R.id.ll_comments_panel)).getChildAt(i);
    }

    private void send(String text) {
        ((EditText) feed.findViewById(R.id.et_comment)).setText(text);
        feed.findViewById(R.id.btn_send).performClick();
    }

    /** On the server, the id of the comment that the comment with this text replies to: -1 none, -2 no such comment. */
    private static int parentOf(String token, int tweet, String text) throws Exception {
        JSONArray comments = http("GET", "tweets/" + tweet + "?access_token=" + token)
                .getJSONObject("data").getJSONArray("comments");
        for (int i = 0; i < comments.length(); i++) {
            JSONObject c = comments.getJSONObject(i);
            if (c.getString("content").equals(text)) {
                // A reply carries a parent object, and its id is returned. A comment without a
                // parent gives -1.
                return c.has("parent") ? c.getJSONObject("parent").getInt("id") : -1;
            }
        }
        return -2;
    }

    private static int comment(String token, int tweet, String content) throws Exception {
        // content goes into the query unencoded, so the texts passed here are single plain words.
        return http("POST", "tweets/" + tweet + "/comment?content=" + content + "&access_token=" + token)
                .getJSONObject("data").getInt("id");
    }

    private static int tweet(String token, String content, String... images) throws Exception {
        // Image URLs go into the JSON body as album entries of the form {url}. With no images the
        // album is an empty array.
        JSONArray album = new JSONArray();
        for (String url : images) {
            album.put(new JSONObject().put("url", url));
        }
        return http("POST", "tweets?access_token=" + token + "&content=" + content,
                new JSONObject().put("album", album).toString()).getJSONObject("data").getInt("id");
    }

    /** Uploads through the app's own upload call; returns the served URL. */
    static String upload(File file) throws Exception {
        final String[] url = new String[1];
        // The token is empty. The callback stores the result, and waitFor returns once it is set.
        new UserManagerImpl().uploadAvatar("", file.getPath(), new Callback<String>() {
            @Override
            protected void onCall(String result, String exception) {
                url[0] = result;
            }
        });
        waitFor(() -> url[0] != null);
        return url[0];
    }
}
