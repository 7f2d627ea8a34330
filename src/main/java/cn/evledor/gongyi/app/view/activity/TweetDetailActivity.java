/*
 * Shows one tweet, fetched by the id passed in the intent, with its poster, text, photos, post
 * time and comment thread. The logged-in user can comment, reply to others, and delete their own
 * tweet or comments. onViewDidLoad requests the tweet, and GetTweetCallback passes it to fillView,
 * which stores it in tweet and redraws the screen. Each write shows progress and calls a new
 * FriendTweetsManagerImpl with a static callback. That callback then redraws through fillView,
 * closes the screen, or shows the error text. A successful write also posts an EventBus event.
 */
package cn.evledor.gongyi.app.view.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.evledor.gongyi.R;
import cn.evledor.gongyi.app.base.BaseActivity;
import cn.evledor.gongyi.app.base.RefCallback;
import cn.evledor.gongyi.app.content.ImageDisplay;
import cn.evledor.gongyi.app.content.imageviewer.ImageViewerActivity;
import cn.evledor.gongyi.app.event.UITweetDeleteEvent;
import cn.evledor.gongyi.app.event.UITweetUpdateEvent;
import cn.evledor.gongyi.app.manager.FriendTweetsManager;
import cn.evledor.gongyi.app.manager.impl.FriendTweetsManagerImpl;
import cn.evledor.gongyi.app.model.Comment;
import cn.evledor.gongyi.app.model.Tweet;
import cn.evledor.gongyi.app.model.User;
import cn.evledor.gongyi.app.utils.CommonUtils;
import cn.evledor.gongyi.app.utils.DialogUtils;
import cn.evledor.gongyi.app.utils.InputUtils;
import cn.evledor.gongyi.app.utils.TimeUtils;
import cn.evledor.gongyi.app.view.adapter.TweetPicDataSource;
import cn.evledor.gongyi.app.view.adapter.TweetPicLayoutManager;
import cn.evledor.gongyi.app.widget.OnActionListener;
import cn.evledor.gongyi.app.widget.PhotoLayout;
import cn.evledor.gongyi.app.widget.Titlebar;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class TweetDetailActivity extends BaseActivity<Void>
        implements View.OnClickListener, PhotoLayout.OnItemClickListener {
    /**
     * The intent extra key for the tweet id. It must be present, because onViewDidLoad throws when
     * it reads the default of -1.
     */
    public static final String INTENT_TWEET_ID = "intent_tweet_id";
    @Bind(R.id.iv_avatar)
    ImageView ivAvatar;
    @Bind(R.id.tv_nickname)
    TextView tvNickname;
    @Bind(R.id.tv_content)
    TextView tvContent;
    @Bind(R.id.pl_photos)
    PhotoLayout plPhotos;
    @Bind(R.id.tv_post_time)
    TextView tvPostTime;
    @Bind(R.id.btn_delete)
    TextView btnDelete;
    @Bind(R.id.btn_comment)
    ImageView btnComment;
    @Bind(R.id.v_comments_arrow)
    View vCommentsArrow;
    @Bind(R.id.ll_comments_panel)
    LinearLayout llCommentsPanel;
    @Bind(R.id.et_comment)
    EditText etComment;
    @Bind(R.id.btn_send)
    TextView btnSend;
    /**
     * The id from the intent, used to load the tweet and to post new top-level comments.
     */
    private int tweetId;
    /**
     * Null until the first load finishes; replying, deleting and opening photos all read it.
     */
    private Tweet tweet;
    /**
     * Backs plPhotos, and fillView replaces its data with the tweet's image strings on every
     * redraw.
     */
    private TweetPicDataSource picDataSource;
    /**
     * Comment row paddings in pixels, computed once from the screen density in onInitView.
     */
    private int dp6;
    private int dp10;
    /**
     * The comment being replied to, where null means the next send posts a new top-level comment.
     * showCommentBoxForReply sets it, and showCommentBox and clearCommentBox clear it.
     */
    private Comment beReplyingComment;

    @Override
    protected int onInitLayout() {
        return R.layout.activity_tweet_detail;
    }

    @Override
    protected void onInitToolbar(@Nullable Titlebar toolbar) {
        assert toolbar != null;
        toolbar.arrowAsBack(this, "动态详情");
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        // Must run before the listener setup below, which dereferences the bound fields.
        ButterKnife.bind(this);
        float density = getResources().getDisplayMetrics().density;
        // The cast truncates to whole pixels: a density of 1.5 gives 15 and 9, and a density of
        // 2.75 gives 27 and 16, since 16.5 is truncated.
        dp10 = (int) (10f * density);
        dp6 = (int) (6f * density);
        btnDelete.setOnClickListener(this);
        btnComment.setOnClickListener(this);
        btnSend.setOnClickListener(this);
        plPhotos.setLayoutManager(new TweetPicLayoutManager(this));
        // The data source is kept in picDataSource so that fillView can swap the images without
        // creating a new one.
        plPhotos.setDataSource(picDataSource = new TweetPicDataSource());
        plPhotos.setOnItemClickListener(this);
    }

    @Override
    protected void onViewDidLoad() {
        tweetId = getIntent().getIntExtra(INTENT_TWEET_ID, -1);
        if (tweetId == -1) {
            throw new IllegalArgumentException("");
        }
        FriendTweetsManager ffMgr
                = new FriendTweetsManagerImpl();
        // The result arrives in GetTweetCallback, which fills the view on success or shows the
        // error text; on error nothing on the screen is filled.
        ffMgr.getTweetDetail(tweetId, new GetTweetCallback(this));
    }

    /**
     * Redraws the whole screen from tweet and makes it the current tweet. It is called on the
     * first load and again after each comment change, with the returned or edited tweet. Views are
     * shown or hidden according to what the tweet contains.
     */
    private void fillView(Tweet tweet) {
        this.tweet = tweet;
        User poster = tweet.getPoster();
        ImageDisplay.showUrlAdjustView(ivAvatar, poster.getAvatar());
        tvNickname.setText(poster.getNickname());
        String content = tweet.getContent();
        if (!TextUtils.isEmpty(content)) {
            tvContent.setVisibility(View.VISIBLE);
            tvContent.setText(content);
        } else {
            tvContent.setVisibility(View.GONE);
        }
        tvPostTime.setText(TimeUtils.formatDateTime2Readable(tweet.getTime()));
        // The delete button is offered only when the logged-in user posted the tweet.
        if (poster.getUser_id() == User.getHost().getUser_id()) {
            btnDelete.setVisibility(View.VISIBLE);
        } else {
            btnDelete.setVisibility(View.GONE);
        }
        String[] images = tweet.getImages();
        plPhotos.setVisibility(CommonUtils.isEmpty(images) ?
                View.GONE : View.VISIBLE);
        picDataSource.setData(images);
        List<Comment> comments = tweet.getComments();
        if (CommonUtils.isEmpty(comments)) {
            vCommentsArrow.setVisibility(View.GONE);
            llCommentsPanel.setVisibility(View.GONE);
        } else {
            vCommentsArrow.setVisibility(View.VISIBLE);
            llCommentsPanel.setVisibility(View.VISIBLE);

            // reuse the existing comment views, removing or adding as needed
            int childCount = llCommentsPanel.getChildCount();
            int size = comments.size();
            // Trims rows from the end or appends new ones so the child count equals size, and the
            // loop below then rewrites every row. For example, 5 rows and 3 comments removes
            // indexes 4 and 3, while 2 rows and 4 comments appends 2 rows.
            if (size < childCount) {
                int diff = childCount - size;
                for (int i = 0; i < diff; i++) {
                    llCommentsPanel.removeViewAt(childCount - 1 - i);
                }
            } else if (size > childCount) {
                int diff = size - childCount;
                for (int i = 0; i < diff; i++) {
                    llCommentsPanel.addView(createCommentTextView(llCommentsPanel.getContext()));
                }
            }
            for (int i = 0; i < size; i++) {
                Comment comment = comments.get(i);
                TextView commentView = (TextView) llCommentsPanel.getChildAt(i);
                commentView.setText(createCommentSpanText(comment));
                // The tag is how onClick later finds which comment a row stands for.
                commentView.setTag(comment);
            }
        }
    }

    /**
     * Builds either "commenter: text" or "commenter, reply marker, replied user: text", with both
     * names coloured. Names "Ann" and "Bob" give a prefix length of 5, so Bob is coloured over 5 to 8
     * and Ann over 0 to 3.
     */
    private CharSequence createCommentSpanText(Comment comment) {
        User replied = comment.getReplied();
        String commenterName = comment.getCommenter().getNickname();
        String repliedName = null;
        if (replied != null) {
            repliedName = replied.getNickname();
        }
        String content = comment.getContent();
        int spanColor = btnComment.getResources().getColor(R.color.Ctext2);
        SpannableString target;
        if (repliedName != null) {
            String replyPrefix = commenterName + "回复";
            target = new SpannableString(replyPrefix + repliedName + ": " + content);
            int start = replyPrefix.length();
            ForegroundColorSpan span = new ForegroundColorSpan(spanColor);
            target.setSpan(span, start, repliedName.length() + start, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            target = new SpannableString(commenterName + ": " + content);
        }
        // A separate span object is needed here, because setting the same span instance again
        // would move it rather than add a second coloured range.
        ForegroundColorSpan span = new ForegroundColorSpan(spanColor);
        target.setSpan(span, 0, commenterName.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        return target;
    }


    /**
     * Creates one comment row. fillView reuses rows, so the settings here apply to every row, and
     * each row's click goes to the comment branch of onClick.
     */
    private TextView createCommentTextView(Context context) {
        TextView view = new TextView(context);
        view.setLayoutParams(new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        view.setPadding(dp10, dp6, dp10, dp6);
        view.setBackgroundResource(R.drawable.comment_item_selector);
        view.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Views are compared by identity, so any other view that reaches the final branch is a
        // comment row whose tag holds its Comment.
        if (v == btnComment) {
            showCommentBox();
        } else if (v == btnDelete) {
            String actionName = v.getResources().getString(R.string.delete_this_tweet);
            DialogUtils.showBottomDialog(v.getContext(), actionName, new OnActionListener() {
                @Override
                public void onAction(View v, int actionIndex) {
                    deleteTweet();
                }
            });
        } else if (v == btnSend) {
            checkAndSendComment();
        } else {
            final Comment comment = (Comment) v.getTag();
            // Tapping one's own comment offers to delete it, while tapping someone else's starts a
            // reply to it.
            if (comment.getCommenter().getUser_id() == User.getHost().getUser_id()) {
                String actionName = v.getResources().getString(R.string.delete_);
                DialogUtils.showBottomDialog(v.getContext(), actionName, new OnActionListener() {
                    @Override
                    public void onAction(View v, int actionIndex) {
                        deleteComment(comment);
                    }
                });
            } else {
                showCommentBoxForReply(comment);
            }
        }
    }

    private void showCommentBox() {
        beReplyingComment = null;
        etComment.setHint(R.string.say_something);
        etComment.requestFocus();
        // Posting the call makes the input method open after the current UI work, once focus has
        // been requested.
        etComment.post(new Runnable() {
            @Override
            public void run() {
                InputUtils.showInputMethod(TweetDetailActivity.this, etComment);
            }
        });
    }

    private void showCommentBoxForReply(Comment comment) {
        beReplyingComment = comment;
        etComment.setHint("回复 " + comment.getCommenter().getNickname() + ": ");
        etComment.requestFocus();
        etComment.post(new Runnable() {
            @Override
            public void run() {
                InputUtils.showInputMethod(TweetDetailActivity.this, etComment);
            }
        });
    }

    private void clearCommentBox() {
        etComment.setText(null);
        beReplyingComment = null;
        InputUtils.dismissInputMethod(this);
    }

    private void checkAndSendComment() {
        String content = etComment.getText().toString();
        // Only empty text is rejected, so text made only of whitespace is still sent.
        if (TextUtils.isEmpty(content)) {
            toast("输入不能为空");
        } else {
            // A reply uses the id of the loaded tweet and the id of the replied comment, while a
            // new comment uses tweetId from the intent.
            if (beReplyingComment != null) {
                FriendTweetsManager ffMgr
                        = new FriendTweetsManagerImpl();
                showProgress(R.string.operating);
                ffMgr.replyComment(tweet.getId(), beReplyingComment.getId(),
                        content, new DoCommentCallback(this));
            } else {
                FriendTweetsManager ffMgr
                        = new FriendTweetsManagerImpl();
                showProgress(R.string.operating);
                ffMgr.postComment(tweetId, content, new DoCommentCallback(this));
            }
            // The box is cleared as soon as the request is made, without waiting for the result,
            // and the reply target is reset.
            clearCommentBox();
        }
    }

    private void deleteTweet() {
        showProgress(R.string.deleting_);
        FriendTweetsManager ffMgr
                = new FriendTweetsManagerImpl();
        ffMgr.deleteTweet(tweet.getId(),
                new DeleteTweetCallback(this, tweet));
    }

    private void deleteComment(final Comment comment) {
        showProgress(R.string.deleting_);
        FriendTweetsManager ffMgr
                = new FriendTweetsManagerImpl();
        ffMgr.deleteComment(comment.getId(),
                new DeleteCommentCallback(this, tweet, comment));
    }

    @Override
    public void onItemClick(ImageView child, int position) {
        // position indexes into the same images array that fillView gave the data source.
        ImageViewerActivity.viewImage(this,
                tweet.getImages(), position);
    }

    /**
     * Delivers the loaded tweet, and ignores the result when the activity is gone or finishing.
     */
    private static class GetTweetCallback extends RefCallback<TweetDetailActivity, Tweet> {
        public GetTweetCallback(TweetDetailActivity tweetDetailActivity) {
            super(tweetDetailActivity);
        }

        @Override
        protected void onCall(TweetDetailActivity sender, Tweet result, String exception) {
            if (sender != null && !sender.isFinishing()) {
                if (exception == null) {
                    sender.dismissProgress();
                    sender.fillView(result);
                } else {
                    sender.toast(exception);
                }
            }
        }
    }

    /**
     * Closes the screen on success, and posts UITweetDeleteEvent on success even when the screen
     * has already gone.
     */
    private static class DeleteTweetCallback extends RefCallback<TweetDetailActivity, Boolean> {
        private final Tweet tweet;

        public DeleteTweetCallback(TweetDetailActivity tweetDetailActivity, Tweet tweet) {
            super(tweetDetailActivity);
            this.tweet = tweet;
        }

        @Override
        protected void onCall(TweetDetailActivity sender, Boolean success, String exception) {
            if (sender != null && !sender.isFinishing()) {
                sender.dismissProgress();
                if (success) {
                    sender.finish();
                    sender.toast("删除成功");
                } else {
                    sender.toast(exception);
                }
            }
            if (success) {
                EventBus.getDefault().post(new UITweetDeleteEvent(tweet));
            }
        }
    }

    /**
     * Shared by new comments and replies. The manager returns the updated tweet, and a null result
     * is treated as failure, with exception shown as the message.
     */
    private static class DoCommentCallback extends RefCallback<TweetDetailActivity, Tweet> {
        public DoCommentCallback(TweetDetailActivity tweetDetailActivity) {
            super(tweetDetailActivity);
        }

        @Override
        protected void onCall(TweetDetailActivity sender, Tweet updatedTweet, String exception) {
            if (sender != null && !sender.isFinishing()) {
                sender.dismissProgress();
                if (updatedTweet != null) {
                    sender.fillView(updatedTweet);
                } else {
                    sender.toast(exception);
                }
            }
            if (updatedTweet != null) {
                EventBus.getDefault().post(new UITweetUpdateEvent(updatedTweet));
            }
        }
    }

    /**
     * Holds the tweet and the comment being removed. On success the comment is taken out of the
     * tweet's own list, and that same tweet object is redrawn and posted in a UITweetUpdateEvent.
     */
    private static class DeleteCommentCallback extends RefCallback<TweetDetailActivity, Boolean> {
        private final Tweet tweet;
        private final Comment comment;

        public DeleteCommentCallback(TweetDetailActivity tweetDetailActivity, Tweet tweet, Comment comment) {
            super(tweetDetailActivity);
            this.tweet = tweet;
            this.comment = comment;
        }

        @Override
        protected void onCall(TweetDetailActivity sender, Boolean success, String exception) {
            if (sender != null && !sender.isFinishing()) {
                sender.dismissProgress();
                if (success) {
                    // Removes the comment by equality from the list that fillView last drew from,
                    // and this happens only while the activity is still alive.
                    tweet.getComments().remove(comment);
                    sender.fillView(tweet);
                } else {
                    sender.toast(exception);
                }
            }
            if (success) {
                EventBus.getDefault().post(new UITweetUpdateEvent(tweet));
            }
        }
    }
}
