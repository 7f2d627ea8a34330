/*
 * Shows a feed of tweets in a ListView. The list has a header with the host's avatar, nickname and
 * unread-notification badge, and a footer that loads more tweets. All data work goes to the
 * presenter, and results come back through the FriendTweetsView callbacks. Tweet rows report
 * delete, republish, comment and reply actions through TweetAdapter's listener. Comment and reply
 * open one shared comment box, and two fields hold its target tweet and comment until the box is
 * hidden. The send button reads those fields to choose between replyComment and postComment.
 */
package cn.evledor.gongyi.app.view.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.evledor.gongyi.R;
import cn.evledor.gongyi.app.base.BaseActivity;
import cn.evledor.gongyi.app.content.ImageDisplay;
import cn.evledor.gongyi.app.model.Comment;
import cn.evledor.gongyi.app.model.Tweet;
import cn.evledor.gongyi.app.model.User;
import cn.evledor.gongyi.app.presenter.FriendTweetsPresenter;
import cn.evledor.gongyi.app.presenter.impl.FriendTweetsPresenterImpl;
import cn.evledor.gongyi.app.utils.InputUtils;
import cn.evledor.gongyi.app.view.FriendTweetsView;
import cn.evledor.gongyi.app.view.adapter.TweetAdapter;
import cn.evledor.gongyi.app.widget.Titlebar;

import java.util.List;
import java.util.Locale;

public class FriendTweetsActivity extends BaseActivity<FriendTweetsPresenter> implements FriendTweetsView, TweetAdapter.OnTweetInteractListener, View.OnClickListener
{
  private TextView     _tvLoading;
  private View         _footerView;
  private TextView     _tvNickname;
  private ImageView    _ivAvatar;
  private TweetAdapter _adapter;
  /**
   * Tweet the open comment box writes to. Set by both show methods and cleared by hideCommentBox;
   * the list's touch listener and the send button test it for null.
   */
  private Tweet _beCommentingTweet;
  /**
   * Comment being replied to. Null means a plain comment on _beCommentingTweet, so this field only
   * matters while that one is set.
   */
  private Comment _beReplyingComment;
  private EditText _etComment;
  private View     _vCommentBox;
  private TextView _btnUnreadNotifiesCount;
  /**
   * Container of the unread badge; its visibility is toggled, not the button's.
   */
  private View     _flUnreadNotifiesCount;

  @Override
  protected int onInitLayout()
  {
    return R.layout.activity_friend_tweets;
  }

  @Override
  protected void onInitToolbar(@Nullable Titlebar toolbar)
  {
    // This activity relies on the base class supplying a titlebar; the assert only documents that
    // precondition.
    assert toolbar != null;

    toolbar.setTitle(R.string.friend_feeds);
    toolbar.setNavigationOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        finish();
      }
    });
    toolbar.inflateMenu(R.menu.menu_publish);
    // Any menu item click opens PublishTweetActivity, whichever item it was.
    toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
    {
      @Override
      public boolean onMenuItemClick(MenuItem item)
      {
        showActivity(PublishTweetActivity.class, false);
        return true;
      }
    });
  }

  @Override
  protected void onInitView(Bundle savedInstanceState)
  {
    _vCommentBox = findViewById(R.id.ll_comment_box);
    assert _vCommentBox != null;
    _etComment = (EditText) _vCommentBox.findViewById(R.id.et_comment);
    // The send button shares this activity's onClick, which tells it apart from the footer and
    // badge.
    _vCommentBox.findViewById(R.id.btn_send).setOnClickListener(this);
  }

  @Override
  protected FriendTweetsPresenter onInitPresenter()
  {
    return new FriendTweetsPresenterImpl(this);
  }

  @Override
  protected void onViewDidLoad()
  {
    ListView lvTweets = (ListView) findViewById(R.id.lv_tweets);
    assert lvTweets != null;

    LayoutInflater inflater = getLayoutInflater();

    // Inflating against lvTweets with attachToRoot false gives the header list layout params,
    // while addHeaderView does the attaching; the footer below follows the same pattern.
    View headerView = inflater.inflate(R.layout.layout_friend_tweets_header, lvTweets, false);
    _ivAvatar = (ImageView) headerView.findViewById(R.id.iv_avatar);
    _tvNickname = (TextView) headerView.findViewById(R.id.tv_nickname);
    lvTweets.addHeaderView(headerView);

    View footerView = inflater.inflate(R.layout.layout_friend_tweets_footer, lvTweets, false);
    lvTweets.addFooterView(footerView);
    _tvLoading = (TextView) footerView.findViewById(R.id.tv_loading);
    footerView.setOnClickListener(this);
    _footerView = footerView;

    // The adapter gets the host user id from the presenter, so the presenter must exist by now;
    // row actions come back to this activity as the listener.
    lvTweets.setAdapter(_adapter = new TweetAdapter(getPresenter().getHostUserId(), this));
    // Any touch on the list closes an open comment box. Returning false leaves the touch
    // unconsumed, so scrolling and row clicks still work.
    lvTweets.setOnTouchListener(new View.OnTouchListener()
    {
      @Override
      public boolean onTouch(View v, MotionEvent event)
      {
        if (_beCommentingTweet != null)
          hideCommentBox();
        return false;
      }
    });

    _flUnreadNotifiesCount = headerView.findViewById(R.id.fl_unread_notifies_count);
    _btnUnreadNotifiesCount = (TextView) headerView.findViewById(R.id.btn_unread_notifies_count);
    _btnUnreadNotifiesCount.setOnClickListener(this);

    // The first page and the host info are requested here; their results arrive in onTweetsUpdate
    // and onSetMyAvatarAndName.
    getPresenter().fetchNewTweets();

    getPresenter().loadMyInfo();
  }

  @Override
  public void onTweetsUpdate(List<Tweet> tweets)
  {
    _adapter.setData(tweets);
    // The footer text follows canLoadTweets after each update. Once nothing more can load, the
    // footer's click listener is removed, so taps on it stop reaching onClick.
    if (getPresenter().canLoadTweets())
      _tvLoading.setText(R.string.load_more);
    else
    {
      _tvLoading.setText(R.string.no_more);
      _footerView.setOnClickListener(null);
    }
  }

  @Override
  public void onSetMyAvatarAndName(User host)
  {
    ImageDisplay.showUrlAdjustView(_ivAvatar, host.getAvatar());
    _tvNickname.setText(host.getNickname());
  }

  @Override
  public void onDoDeleteTweet(Tweet tweet)
  {
    // Row actions are passed unchanged to the presenter.
    getPresenter().deleteTweet(tweet);
  }

  @Override
  public void onDoDeleteComment(Tweet tweet, Comment comment)
  {
    getPresenter().deleteComment(tweet, comment);
  }

  @Override
  public void onDoRePublishTweet(Tweet tweet)
  {
    getPresenter().rePublishTweet(tweet);
  }

  @Override
  public void onShowPostCommentBox(Tweet tweet)
  {
    showCommentBoxFor(tweet);
  }

  @Override
  public void onShowReplyCommentBox(Tweet tweet, Comment comment)
  {
    showCommentBoxForReply(tweet, comment);
  }

  @Override
  public void onUnreadNotifiesCountChanged(int size)
  {
    // Zero or a negative count hides the badge. Counts above 99 are capped, so 150 displays as 99
    // followed by the message suffix, formatted with the default locale.
    if (size > 0)
    {
      if (size > 99)
        size = 99;
      _flUnreadNotifiesCount.setVisibility(View.VISIBLE);
      _btnUnreadNotifiesCount.setText(String.format(Locale.getDefault(), "%d条新消息", size));
    }
    else
      _flUnreadNotifiesCount.setVisibility(View.GONE);
  }

  @Override
  public void onNoMoreTweets()
  {
    // Unlike onTweetsUpdate, this keeps the footer's click listener, so a later tap re-checks
    // canLoadTweets in onClick.
    _tvLoading.setText(R.string.no_more);
  }

  private void showCommentBoxFor(Tweet tweet)
  {
    _beCommentingTweet = tweet;
    // Clearing the reply target stops a reply left over from an earlier open from turning this
    // into a reply.
    _beReplyingComment = null;
    _vCommentBox.setVisibility(View.VISIBLE);
    _etComment.setHint(R.string.say_something);
    _etComment.requestFocus();
    // Showing the keyboard is posted to the EditText's queue so it runs after the visibility
    // change and focus request have been handled.
    _etComment.post(new Runnable()
    {
      @Override
      public void run()
      {
        InputUtils.showInputMethod(FriendTweetsActivity.this, _etComment);
      }
    });
  }

  private void showCommentBoxForReply(Tweet tweet, Comment comment)
  {
    _vCommentBox.setVisibility(View.VISIBLE);
    _beCommentingTweet = tweet;
    _beReplyingComment = comment;
    // The hint names the comment's author, so comment.getCommenter() must not be null here.
    _etComment.setHint("回复 " + comment.getCommenter().getNickname() + ": ");
    _etComment.requestFocus();
    _etComment.post(new Runnable()
    {
      @Override
      public void run()
      {
        InputUtils.showInputMethod(FriendTweetsActivity.this, _etComment);
      }
    });
  }

  private void hideCommentBox()
  {
    _vCommentBox.setVisibility(View.GONE);
    // Text and both targets are reset so the next open starts empty, and the keyboard is dismissed
    // with the box.
    _etComment.setText(null);
    _beCommentingTweet = null;
    _beReplyingComment = null;
    InputUtils.dismissInputMethod(this);
  }

  @Override
  public void onClick(View v)
  {
    // The send button is matched by id; the footer and badge are matched by identity against
    // stored views.
    if (v.getId() == R.id.btn_send)
    {
      String content = _etComment.getText().toString();
      // An empty string shows a toast and keeps the box open. Whitespace-only text passes, because
      // isEmpty checks only the length.
      if (TextUtils.isEmpty(content))
        toast("输入不能为空");
      else
      {
        // With no target tweet, the typed text is dropped, but the box is still hidden below.
        if (_beCommentingTweet != null)
        {
          if (_beReplyingComment != null)
            getPresenter().replyComment(_beCommentingTweet, _beReplyingComment, content);
          else
            getPresenter().postComment(_beCommentingTweet, content);
        }
        hideCommentBox();
      }
    }
    else if (v == _footerView)
    {
      if (getPresenter().canLoadTweets())
      {
        // The footer shows the loading text until onTweetsUpdate or onNoMoreTweets replaces it.
        _tvLoading.setText(R.string.loading);
        getPresenter().loadMoreTweets();
      }
      else
        _tvLoading.setText(R.string.no_more);
    }
    else if (v == _btnUnreadNotifiesCount)
    {
      showActivity(UnreadNewNotifiesActivity.class, false);
      // The unread count is cleared right after the notifications screen is opened.
      getPresenter().clearUnreadNewNotifiesCount();
    }
  }

  @Override
  public void onBackPressed()
  {
    // While the comment box is visible, Back only closes it; a second Back leaves the activity.
    if (_vCommentBox.getVisibility() == View.VISIBLE)
      hideCommentBox();
    else
      super.onBackPressed();
  }
}
