/*
 * Binds a list of Tweet objects to list rows inflated from one layout. Each row shows the poster's
 * avatar and nickname, the text, a photo grid, the post time, a state button for the host's own
 * tweets and an inline list of comments. getView recycles row views and keeps a ViewHolder in each
 * view's tag. ViewHolder.update rebinds every view for a position and remembers that tweet so the
 * click handlers act on the right one. Clicks are passed to the OnTweetInteractListener given to
 * the constructor, to bottom confirmation dialogs, or to the image viewer.
 */
package cn.evledor.gongyi.app.view.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.evledor.gongyi.R;
import cn.evledor.gongyi.app.content.ImageDisplay;
import cn.evledor.gongyi.app.content.imageviewer.ImageViewerActivity;
import cn.evledor.gongyi.app.model.Comment;
import cn.evledor.gongyi.app.model.Tweet;
import cn.evledor.gongyi.app.model.User;
import cn.evledor.gongyi.app.utils.CommonUtils;
import cn.evledor.gongyi.app.utils.DialogUtils;
import cn.evledor.gongyi.app.utils.TimeUtils;
import cn.evledor.gongyi.app.widget.OnActionListener;
import cn.evledor.gongyi.app.widget.PhotoLayout;

import java.util.ArrayList;
import java.util.List;

public class TweetAdapter extends BaseAdapter {

    /**
     * Callbacks the adapter raises from row clicks; the adapter never edits tweets or comments
     * itself, it only forwards the tweet and, where relevant, the comment involved.
     */
    public interface OnTweetInteractListener {

        public void onShowReplyCommentBox(Tweet tweet, Comment replied);

        public void onShowPostCommentBox(Tweet tweet);

        public void onDoDeleteComment(Tweet tweet, Comment comment);

        public void onDoDeleteTweet(Tweet tweet);

        public void onDoRePublishTweet(Tweet tweet);

    }

    /**
     * Starts empty; setData stores the caller's list reference instead of copying it, so the rows
     * follow that list after notifyDataSetChanged.
     */
    private List<Tweet> _lTweets = new ArrayList<Tweet>();

    /**
     * Compared against the poster id and the commenter ids to decide whether the tweet and comment
     * delete actions apply.
     */
    private int _iHostUserId;
    private final OnTweetInteractListener _listener;

    public TweetAdapter(int iHostUserId, OnTweetInteractListener listener) {
        _iHostUserId = iHostUserId;
        _listener = listener;
    }

    @Override
    public int getCount() {
        return _lTweets.size();
    }

    @Override
    public Object getItem(int position) {
        return _lTweets.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes when items before it are added
        // or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when no recycled view is offered; attachToRoot is false
        // because the list attaches the row itself.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_tweet,
                    parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();
        holder.update(position);
        return convertView;
    }

    /**
     * Caches one row's child views plus its own photo data source and layout manager, and handles
     * that row's clicks using the tweet bound by the latest update call.
     */
    private class ViewHolder implements View.OnClickListener, PhotoLayout.OnItemClickListener {

        private final ImageView _ivAvatar;
        private final TextView _tvNickname;
        private final TextView _tvContent;
        private final PhotoLayout _plPhotos;
        private final TextView _tvPostTime;
        private final TextView _btnDelete;
        private final View _btnComment;
        private final View _vCommentsArrow;
        private final LinearLayout _llCommentsPanel;

        /**
         * Reassigned on every update, so a recycled row's listeners always act on the tweet
         * currently shown.
         */
        private Tweet _tweet;
        private final TweetPicDataSource _picDataSource;

        /**
         * Pixel paddings for the comment rows, computed once; at density 3.0 they are 30 and 18.
         */
        private final int dp10, dp6;

        public ViewHolder(View convertView) {
            _ivAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
            _tvNickname = (TextView) convertView.findViewById(R.id.tv_nickname);
            _tvContent = (TextView) convertView.findViewById(R.id.tv_content);
            _plPhotos = (PhotoLayout) convertView.findViewById(R.id.pl_photos);
            _tvPostTime = (TextView) convertView.findViewById(R.id.tv_post_time);
            _btnDelete = (TextView) convertView.findViewById(R.id.btn_delete);
            _btnComment = convertView.findViewById(R.id.btn_comment);
            _vCommentsArrow = convertView.findViewById(R.id.v_comments_arrow);
            _llCommentsPanel = (LinearLayout) convertView.findViewById(R.id.ll_comments_panel);

            _btnDelete.setOnClickListener(this);
            _btnComment.setOnClickListener(this);
            // Each row gets its own layout manager because it keeps child sizes from measure for
            // use in layout.
            _plPhotos.setLayoutManager(new TweetPicLayoutManager(convertView.getContext()));
            _picDataSource = new TweetPicDataSource();
            _plPhotos.setDataSource(_picDataSource);
            _plPhotos.setOnItemClickListener(this);

            float density = convertView.getResources().getDisplayMetrics().density;
            dp10 = (int) (10 * density);
            dp6 = (int) (6 * density);
        }

        public void update(int position) {
            // Rebinds every view on each call, because a recycled row still holds the previous
            // tweet's text, visibility and comment rows.
            Tweet tweet = (Tweet) TweetAdapter.this.getItem(position);
            _tweet = tweet;
            User poster = tweet.getPoster();
            ImageDisplay.showUrlAdjustView(_ivAvatar, poster.getAvatar());
            _tvNickname.setText(poster.getNickname());

            String content = tweet.getContent();
            if (!TextUtils.isEmpty(content)) {
                _tvContent.setVisibility(View.VISIBLE);
                _tvContent.setText(content);
            } else
                _tvContent.setVisibility(View.GONE);
            _tvPostTime.setText(TimeUtils.formatDateTime2Readable(tweet.getTime()));
            // Delete / publish state button, only for the host user's own tweets
            if (poster.getUser_id() == _iHostUserId) {
                _btnDelete.setVisibility(View.VISIBLE);
                // NONE and SUCCESS show the delete label in the normal text colour, FAILED shows
                // the retry label in red, and any other state shows the uploading label.
                Tweet.PublishState state = tweet.getPublishState();
                // showDelete
                if (state == Tweet.PublishState.NONE || state == Tweet.PublishState.SUCCESS) {
                    _btnDelete.setText("删除");
                    _btnDelete.setTextColor(_btnDelete.getResources().getColor(R.color.Ctext3));
                } else if (tweet.getPublishState() == Tweet.PublishState.FAILED) {
                    _btnDelete.setText("上传失败，点击重试");
                    _btnDelete.setTextColor(_btnDelete.getResources().getColor(R.color.red_press));
                } else {
                    _btnDelete.setText("正在上传");
                    _btnDelete.setTextColor(_btnDelete.getResources().getColor(R.color.Ctext3));
                }
            } else
                _btnDelete.setVisibility(View.GONE);
            // Images
            String[] pics = tweet.getImages();
            // A null or empty array hides the grid, but the data source is still updated so its
            // count drops to zero.
            _plPhotos.setVisibility(CommonUtils.isEmpty(pics) ? View.GONE : View.VISIBLE);
            _picDataSource.setData(pics);
            // comments
            List<Comment> lComments = tweet.getComments();
            // The comment rows are only hidden here, not removed, so a later tweet with comments
            // can reuse them.
            if (CommonUtils.isEmpty(lComments)) {
                _vCommentsArrow.setVisibility(View.GONE);
                _llCommentsPanel.setVisibility(View.GONE);
            } else {
                _vCommentsArrow.setVisibility(View.VISIBLE);
                _llCommentsPanel.setVisibility(View.VISIBLE);
                // Brings the child count to the comment count by removing from the end or
                // appending new rows; for example, with 5 rows and 3 comments, indices 4 and 3 are
                // removed.
                int n = _llCommentsPanel.getChildCount();
                int m = lComments.size();
                if (m < n) {
                    for (int i = 0; i < n - m; i++) {
                        _llCommentsPanel.removeViewAt(n - 1 - i);
                    }
                } else if (m > n) {
                    for (int i = 0; i < m - n; i++) {
                        _llCommentsPanel.addView(createCommentTextView(_llCommentsPanel.getContext()));
                    }
                }

                // Each row's tag holds its Comment, which onClick reads to decide between delete
                // and reply.
                for (int i = 0; i < m; i++) {
                    Comment comment = lComments.get(i);
                    TextView tv = (TextView) _llCommentsPanel.getChildAt(i);
                    tv.setText(createCommentSpanText(comment));
                    tv.setTag(comment);
                }
            }
        }

        /**
         * Builds "commenter: content", or "commenter", a reply marker, "replied: content". Both
         * nicknames are coloured. For a commenter "ab" and a two-character marker, the replied
         * name's span starts at index 4.
         */
        private CharSequence createCommentSpanText(Comment comment) {
            User replied = comment.getReplied();
            String nickName1 = comment.getCommenter().getNickname();
            String nickName2 = null;
            if (replied != null)
                nickName2 = replied.getNickname();
            String content = comment.getContent();
            int spanColor = _btnComment.getResources().getColor(R.color.Ctext2);

            SpannableString target;
            if (nickName2 != null) {
                String tmp = nickName1 + "回复";
                target = new SpannableString(tmp + nickName2 + ": " + content);
                int start = tmp.length();
                ForegroundColorSpan span = new ForegroundColorSpan(spanColor);
                target.setSpan(span, start, start + nickName2.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else
                target = new SpannableString(nickName1 + ": " + content);
            ForegroundColorSpan span = new ForegroundColorSpan(spanColor);
            target.setSpan(span, 0, nickName1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            return target;
        }

        /**
         * Creates one full-width comment row with padding and a selector background; this holder
         * listens for its clicks, which is why onClick treats any other view as a comment row.
         */
        private TextView createCommentTextView(Context context) {
            TextView tv = new TextView(context);
            tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            tv.setPadding(dp10, dp6, dp10, dp6);
            tv.setBackgroundResource(R.drawable.comment_item_selector);
            tv.setOnClickListener(this);
            return tv;
        }

        @Override
        public void onClick(View v) {
            // The failed-state retry check comes first, so it is reached whatever isLocalTweet
            // returns; otherwise clicks act only when isLocalTweet is false.
            if (_tweet.getPublishState() == Tweet.PublishState.FAILED && v == _btnDelete) {
                _listener.onDoRePublishTweet(_tweet);
            } else if (!_tweet.isLocalTweet()) { // 不能操作上传中和上传失败的心得
                if (v == _btnComment) {
                    _listener.onShowPostCommentBox(_tweet);
                } else if (v == _btnDelete) {
                    String actionName = v.getResources().getString(R.string.delete_this_tweet);
                    DialogUtils.showBottomDialog(v.getContext(), actionName, new OnActionListener() {
                        @Override
                        public void onAction(View v, int actionIndex) {
                            _listener.onDoDeleteTweet(_tweet);
                        }
                    });
                } else {
                    // The host's own comment gets a delete confirmation, and any other comment
                    // opens a reply box.
                    final Comment comment = (Comment) v.getTag();
                    if (comment.getCommenter().getUser_id() == _iHostUserId) {
                        String actionName = v.getResources().getString(R.string.delete_);
                        DialogUtils.showBottomDialog(v.getContext(), actionName,
                                new OnActionListener() {

                                    @Override
                                    public void onAction(View v, int actionIndex) {
                                        _listener.onDoDeleteComment(_tweet, comment);
                                    }
                                });
                    } else {
                        // The comment is found by the row's index in the panel, which matches the
                        // tweet's comment list because update keeps one row per comment in order.
                        int clickedIndex = _llCommentsPanel.indexOfChild(v);
                        _listener.onShowReplyCommentBox(_tweet, _tweet.getComments()
                                .get(clickedIndex));
                    }
                }
            }
        }

        @Override
        public void onItemClick(ImageView view, int position) {
            // Builds full-size URLs for the viewer: local paths get a file scheme prefix and
            // remote ones get a fixed query appended, and the clicked position is passed through
            // as the start index.
            String[] pics = _tweet.getImages();
            String[] urls = new String[pics.length];
            if (_tweet.isLocalTweet()) {
                for (int i = 0; i < urls.length; i++)
                    urls[i] = "file://" + pics[i];
            } else {
                for (int i = 0; i < urls.length; i++) {
                    urls[i] = pics[i] + "?imageView2/1/w/768/h/1280/q/100";
                }
            }
            ImageViewerActivity.viewImage(view.getContext(), urls, position);
        }
    }

    /**
     * A null list clears whichever list is currently held, which may be a list a caller passed in
     * earlier.
     */
    public void setData(List<Tweet> tweets) {
        if (tweets != null)
            _lTweets = tweets;
        else
            _lTweets.clear();
        notifyDataSetChanged();
    }
}
