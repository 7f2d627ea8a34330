/*
 * Fetches, posts and deletes friend-feed tweets and comments through Retrofit calls on TweetApi,
 * and keeps feed state in static fields that every instance shares: the newest known tweet id
 * (also persisted in host preferences), the unread notification count, the latest new-tweet hint
 * and the locally created tweets still publishing. Each network method enqueues a call and maps
 * the JSON errcode onto the Callback, with 0 as success and 401 also triggering onUserKickedOut.
 * Publishing adds a LocalTweet to the pending list, then UploadFileCallbackAndNewTweet uploads its
 * images one at a time before sending the tweet, and getMyTweets merges pending tweets into
 * fetched pages by time.
 */
package cn.evledor.gongyi.app.manager.impl;

import android.content.SharedPreferences;

import cn.evledor.gongyi.app.api.Api;
import cn.evledor.gongyi.app.api.TweetApi;
import cn.evledor.gongyi.app.base.Callback;
import cn.evledor.gongyi.app.event.UILocalTweetCreatedEvent;
import cn.evledor.gongyi.app.event.UILocalTweetPublishedEvent;
import cn.evledor.gongyi.app.event.UINewNotifyEvent;
import cn.evledor.gongyi.app.event.UINewTweetEvent;
import cn.evledor.gongyi.app.manager.FriendTweetsManager;
import cn.evledor.gongyi.app.manager.UserManager;
import cn.evledor.gongyi.app.model.Comment;
import cn.evledor.gongyi.app.model.LocalTweet;
import cn.evledor.gongyi.app.model.NewNotify;
import cn.evledor.gongyi.app.model.NewTweet;
import cn.evledor.gongyi.app.model.Tweet;
import cn.evledor.gongyi.app.model.User;
import cn.evledor.gongyi.app.model.response.NewNotifyResponse;
import cn.evledor.gongyi.app.utils.CommonUtils;
import cn.evledor.gongyi.app.utils.PrefsUtils;
import cn.evledor.gongyi.app.utils.TimeUtils;
import cn.evledor.gongyi.app.utils.log.L;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Each public method reports through its Callback either a result with a null message, or a null
 * or false result with a message; HTTP errors, JSON errors and transport failures each get their
 * own message.
 */
public class FriendTweetsManagerImpl implements FriendTweetsManager {
    private static final String TAG = "FriendTweetsManagerImpl";
    private final TweetApi api;
    private final String token;
    /**
     * -1 means unknown. It is sent to checkNewTweets as the reference point, and it is replaced by
     * the first tweet of page 1 and by the id of each successfully published tweet, each time also
     * being written to preferences.
     */
    private static int sLatestTweetId = -1;
    /**
     * Set from comment_new by checkNewTweets and zeroed by clearUnreadNewNotifiesCount or clear;
     * getUnreadNewNotifies does not change it.
     */
    private static int sUnreadNewNotifiesCount = 0;
    /**
     * Replaced only when a check reports new_tweet; a check without it leaves the previous value
     * until clearLatestNewTweet or clear.
     */
    private static NewTweet sLatestNewTweet;
    /**
     * Holds tweets from publishTweet that are not yet confirmed. Only a successful publish removes
     * one, so a failed tweet stays here, keeps showing in getMyTweets and can be passed to
     * rePublishTweet.
     */
    private static List<Tweet> sPublishingTweets = new ArrayList<>(2);
    /**
     * Counts down and is not reset by clear, so local ids keep decreasing for the life of the
     * process.
     */
    private static int sLocalIdIndex = -1;

    /**
     * The token is read once from the host user, or is an empty string if there is none; an
     * instance keeps it even if the host changes later.
     */
    public FriendTweetsManagerImpl() {
        User host = User.getHost();
        if (host != null) {
            token = host.getAccess_token();
        } else {
            token = "";
        }
        api = Api.createApi(TweetApi.class);
        // Preferences are read only while the shared id is -1, that is for the first instance or
        // after clear. If nothing is stored, the default passed in keeps it at -1.
        if (sLatestTweetId == -1) {
            loadLatestTweetId();
        }
    }

    /**
     * Requests 20 tweets per page for the given page number.
     */
    @Override
    public void getMyTweets(int page, final Callback<List<Tweet>> callback) {
        Call<JSONObject> tweetsCall = api.getTweets(token, page, 20);
        tweetsCall.enqueue(new retrofit2.Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                if (response.isSuccessful()) {
                    JSONObject body = response.body();
                    try {
                        int errcode = body.getInt("errcode");
                        if (errcode == 0) {
                            JSONArray data = body.getJSONArray("data");
                            // An empty page yields an empty list, not null (on page 1 the tweets
                            // still being published). Callers tell errors apart by the null list.
                            if (data.length() > 0) {
                                List<Tweet> tweetList = new ArrayList<>(data.length());
                                Tweet tweet;
                                for (int i = 0; i < data.length(); i++) {
                                    // Entries that toTweet cannot parse come back as null and are
                                    // skipped, so the list can be shorter than data.
                                    tweet = toTweet(data.getJSONObject(i));
                                    if (tweet != null) {
                                        tweetList.add(tweet);
                                    }
                                }
                                if (tweetList.size() > 0) {
                                    if (page == 1) {
                                        sLatestTweetId = tweetList.get(0).getId(); // 第一条即为最新
                                        saveLatestTweetId();
                                    }
                                    // top and bottom are read before any insertion, so adding to
                                    // the front does not move the bounds. A pending tweet is added
                                    // when bottom <= time < top, or on page 1 when time >= bottom,
                                    // which also takes tweets newer than the newest fetched one.
                                    // Example: page 2 spanning times 500 to 300 takes a pending
                                    // tweet at 400 but not one at 600; page 1 takes both.
                                    if (sPublishingTweets.size() > 0) {
                                        long top = tweetList.get(0).getTime();
                                        long bottom = tweetList.get(tweetList.size() - 1).getTime();
                                        long time;
                                        for (Tweet publishingTweet : sPublishingTweets) {
                                            time = publishingTweet.getTime();
                                            if (time >= bottom
                                                    && (time < top || page == 1)) {
                                                // Each match goes to index 0, so matched pending
                                                // tweets end up before server tweets, in reverse
                                                // order of the pending list.
                                                tweetList.add(0, publishingTweet);
                                            }
                                        }
                                    }
                                }
                                callback.call(tweetList, null);
                            } else {
                                // A copy is passed, so the caller cannot change the shared pending
                                // list through it.
                                callback.call(page == 1 ? new ArrayList<Tweet>(sPublishingTweets)
                                        : new ArrayList<Tweet>(0), null);
                            }
                        } else if (errcode == 401) {
                            callback.call(null, "用户异地登录");
                            // The callback gets the message first, and the kick-out runs after it.
                            new AuthenticationManagerImpl().onUserKickedOut();
                        } else {
                            callback.call(null, "操作失败");
                        }
                    } catch (JSONException e) {
                        callback.call(null, "内部错误");
                    }
                } else {
                    callback.call(null, "操作失败");
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                callback.call(null, "网络岔气了");
            }
        });
    }

    @Override
    public void getTweetDetail(int tweetId, Callback<Tweet> callback) {
        getTweet(tweetId, callback);
    }

    /**
     * apply() writes in the background; the in-memory static is the value in use meanwhile.
     */
    private void saveLatestTweetId() {
        SharedPreferences prefs = PrefsUtils.getHostPrefs();
        prefs.edit().putInt("key_host_latest_tweet_id", sLatestTweetId).apply();
    }

    private void loadLatestTweetId() {
        SharedPreferences prefs = PrefsUtils.getHostPrefs();
        sLatestTweetId = prefs.getInt("key_host_latest_tweet_id", sLatestTweetId);
    }

    /**
     * Resets the shared feed state and swaps in a fresh empty pending list; local id numbering
     * continues.
     */
    @Override
    public void clear() {
        sLatestTweetId = -1;
        sUnreadNewNotifiesCount = 0;
        sLatestNewTweet = null;
        sPublishingTweets = new ArrayList<>(0);
    }

    /**
     * Reports true only for errcode 0. Neither the shared latest id nor the pending list is
     * changed.
     */
    @Override
    public void deleteTweet(int tweetId, final Callback<Boolean> callback) {
        Call<JSONObject> delete = api.deleteTweet(tweetId, token);
        delete.enqueue(new retrofit2.Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                if (response.isSuccessful()) {
                    JSONObject object = response.body();
                    try {
                        int errcode = object.getInt("errcode");
                        if (errcode == 0) {
                            callback.call(true, null);
                        } else if (errcode == 401) {
                            callback.call(false, "用户异地登录");
                            new AuthenticationManagerImpl().onUserKickedOut();
                        } else {
                            callback.call(false, "操作失败");
                        }
                    } catch (JSONException e) {
                        callback.call(false, "内部错误");
                    }
                } else {
                    callback.call(false, "操作失败");
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                callback.call(false, "网络岔气了");
            }
        });
    }

    /**
     * Same result mapping as deleteTweet, applied to a single comment.
     */
    @Override
    public void deleteComment(int commentId, final Callback<Boolean> callback) {
        Call<JSONObject> delete = api.deleteComment(commentId, token);
        delete.enqueue(new retrofit2.Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                if (response.isSuccessful()) {
                    JSONObject object = response.body();
                    try {
                        int errcode = object.getInt("errcode");
                        if (errcode == 0) {
                            callback.call(true, null);
                        } else if (errcode == 401) {
                            callback.call(false, "用户异地登录");
                            new AuthenticationManagerImpl().onUserKickedOut();
                        } else {
                            callback.call(false, "操作失败");
                        }
                    } catch (JSONException e) {
                        callback.call(false, "内部错误");
                    }
                } else {
                    callback.call(false, "操作失败");
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                callback.call(false, "网络岔气了");
            }
        });
    }

    /**
     * On success the reply response itself is not parsed. getTweet refetches the whole tweet so
     * the callback gets it with its updated comments, and a failure of that second request reaches
     * the same callback.
     */
    @Override
    public void replyComment(final int beCommentingTweetId, int replyCommentId, String replyContent,
                             final Callback<Tweet> callback) {
        Call<JSONObject> reply = api.replyComment(beCommentingTweetId, token, replyContent,
                replyCommentId);
        reply.enqueue(new retrofit2.Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                if (response.isSuccessful()) {
                    JSONObject object = response.body();
                    try {
                        int errcode = object.getInt("errcode");
                        if (errcode == 0) {
                            getTweet(beCommentingTweetId, callback);
                        } else if (errcode == 401) {
                            callback.call(null, "用户异地登录");
                            new AuthenticationManagerImpl().onUserKickedOut();
                        } else {
                            callback.call(null, "操作失败");
                        }
                    } catch (JSONException e) {
                        callback.call(null, "内部错误");
                    }
                } else {
                    callback.call(null, "操作失败");
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                callback.call(null, "网络岔气了");
            }
        });
    }

    /**
     * Like replyComment, success is followed by getTweet, so the callback receives the refreshed
     * tweet rather than the new comment.
     */
    @Override
    public void postComment(final int tweetId, String content, final Callback<Tweet> callback) {
        Call<JSONObject> reply = api.postComment(tweetId, token, content);
        reply.enqueue(new retrofit2.Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                if (response.isSuccessful()) {
                    JSONObject object = response.body();
                    try {
                        int errcode = object.getInt("errcode");
                        if (errcode == 0) {
                            getTweet(tweetId, callback);
                        } else if (errcode == 401) {
                            callback.call(null, "用户异地登录");
                            new AuthenticationManagerImpl().onUserKickedOut();
                        } else {
                            callback.call(null, "操作失败");
                        }
                    } catch (JSONException e) {
                        callback.call(null, "内部错误");
                    }
                } else {
                    callback.call(null, "操作失败");
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                callback.call(null, "网络岔气了");
            }
        });
    }

    /**
     * The tweet joins the pending list before the created event is posted, so a feed reload
     * triggered by the event already includes it. call(null, null) starts the upload chain, and
     * the callback hears only the final outcome.
     */
    @Override
    public void publishTweet(String content, List<String> imagePaths, Callback<Boolean> callback) {
        LocalTweet tempTweet = createTempTweet(content, imagePaths);
        sPublishingTweets.add(tempTweet);
        EventBus.getDefault().post(new UILocalTweetCreatedEvent(tempTweet));
        new UploadFileCallbackAndNewTweet(tempTweet, callback).call(null, null);
    }

    private LocalTweet createTempTweet(String content, List<String> imagePaths) {
        LocalTweet tweet = new LocalTweet();
        tweet.setContent(content);
        // imagePaths must not be null. These local paths stay on the tweet until a successful
        // publish replaces them with server URLs.
        tweet.setImages(imagePaths.toArray(new String[imagePaths.size()]));
        tweet.setPoster(User.getHost());
        // This time decides where getMyTweets places the pending tweet among server tweets.
        tweet.setTime(System.currentTimeMillis());
        tweet.setLocalId(generateLocalTweetId());
        tweet.setLocalTweet(true);
        tweet.setPublishState(Tweet.PublishState.CREATED);
        return tweet;
    }

    /**
     * Post-decrement: the first call returns -1, then -2, -3 and so on.
     */
    private static int generateLocalTweetId() {
        return sLocalIdIndex--;
    }

    /**
     * A failed tweet is still in the pending list, so it is not added again, and no created event
     * is posted. The time is reset to now, so the tweet sorts as newest. A new uploader starts
     * from the first image, because the tweet still holds its local paths.
     */
    @Override
    public void rePublishTweet(LocalTweet tempTweet, Callback<Boolean> callback) {
        tempTweet.setTime(System.currentTimeMillis());
        tempTweet.setPublishState(Tweet.PublishState.CREATED);
        new UploadFileCallbackAndNewTweet(tempTweet, callback).call(null, null);
    }

    /*
    检查新鲜事和消息通知（合并）
     */
    @Override
    public void checkNewTweets(final Callback<Boolean> callback) {
        // Uses the shared latest id, which is -1 if no tweet id has been loaded or seen yet.
        Call<JSONObject> call = api.checkNewTweet(token, sLatestTweetId);
        call.enqueue(new retrofit2.Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                if (response.isSuccessful()) {
                    JSONObject body = response.body();
                    // optInt is used, so a missing errcode becomes -1 and takes the failure branch
                    // instead of throwing.
                    int errcode = body.optInt("errcode", -1);
                    if (errcode == 0) {
                        JSONObject data = body.optJSONObject("data");
                        // data is used without a null check; only new_tweet is optional.
                        JSONObject new_tweet = data.optJSONObject("new_tweet");
                        if (new_tweet != null) {
                            int userId = new_tweet.optInt("user_id");
                            String avatar = new_tweet.optString("avatar");
                            NewTweet newTweet = new NewTweet(userId, avatar);
                            sLatestNewTweet = newTweet;
                            EventBus.getDefault().post(new UINewTweetEvent(newTweet));
                        }
                        // optInt returns 0 for a missing field, so a response without these counts
                        // resets both counters to zero.
                        int friend_requests = data.optInt("friend_requests");
                        new ContactManagerImpl().setUnreadFriendRequestCount(friend_requests);
                        int comment_new = data.optInt("comment_new");
                        sUnreadNewNotifiesCount = comment_new;
                        // Posted on every successful check, even when the count is zero, so
                        // listeners can clear their badges.
                        EventBus.getDefault().post(new UINewNotifyEvent(comment_new));
                        callback.call(true, null);
                    } else if (errcode == 401) {
                        callback.call(false, "当前用户异地登录");
                        new AuthenticationManagerImpl().onUserKickedOut();
                    } else {
                        callback.call(false, "操作失败");
                    }
                } else {
                    callback.call(false, "操作失败");
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                t.printStackTrace();
                callback.call(false, "网络岔气了");
            }
        });
    }

    @Override
    public void getUnreadNewNotifies(final Callback<List<NewNotify>> callback) {
        Call<JSONObject> call = api.checkNewNotify(token, 0, 1, 1000);
        call.enqueue(new retrofit2.Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                if (response.isSuccessful()) {
                    Gson gson = new GsonBuilder().serializeNulls().create();
                    // The JSONObject body is turned back into text and parsed by Gson into the
                    // typed response; this path catches no exceptions.
                    NewNotifyResponse resp = gson.fromJson(response.body().toString(), NewNotifyResponse.class);
                    int errcode = resp.getErrcode();
                    if (errcode == 0) {
                        List<NewNotify> data = resp.getData();
                        // The list is passed as Gson built it; the shared unread count is left
                        // unchanged.
                        callback.call(data, null);
                    } else if (errcode == 401) {
                        callback.call(null, "用户异地登录");
                        new AuthenticationManagerImpl().onUserKickedOut();
                    } else {
                        callback.call(null, "操作失败");
                    }
                } else {
                    callback.call(null, "操作失败");
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                callback.call(null, "网络岔气了");
            }
        });
    }

    @Override
    public NewTweet getLatestNewTweet() {
        return sLatestNewTweet;
    }

    @Override
    public void clearLatestNewTweet() {
        sLatestNewTweet = null;
    }

    @Override
    public int getUnreadNewNotifiesCount() {
        return sUnreadNewNotifiesCount;
    }

    @Override
    public void clearUnreadNewNotifiesCount() {
        sUnreadNewNotifiesCount = 0;
    }

    /**
     * Shared by getTweetDetail, replyComment and postComment. A 404 and an unparsable data object
     * both produce the same not-found message.
     */
    private void getTweet(int tweetId, final Callback<Tweet> callback) {
        Call<JSONObject> get = api.getTweet(tweetId, token);
        get.enqueue(new retrofit2.Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                if (response.isSuccessful()) {
                    JSONObject body = response.body();
                    try {
                        int errcode = body.getInt("errcode");
                        if (errcode == 0) {
                            Tweet tweet = toTweet(body.getJSONObject("data"));
                            if (tweet != null) {
                                callback.call(tweet, null);
                            } else {
                                callback.call(null, "动态不存在");
                            }
                        } else if (errcode == 401) {
                            callback.call(null, "当前用户异地登录");
                            new AuthenticationManagerImpl().onUserKickedOut();
                        } else if (errcode == 404) {
                            callback.call(null, "动态不存在");
                        } else {
                            callback.call(null, "操作失败");
                        }
                    } catch (JSONException e) {
                        callback.call(null, "内部错误");
                    }
                } else {
                    callback.call(null, "操作失败");
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                callback.call(null, "网络岔气了");
            }
        });
    }

    /**
     * id and user are required because getInt and getJSONObject throw when they are missing, while
     * time, content, images and comments are optional. Any exception, including one from time
     * parsing, is printed and turns the result into null instead of propagating.
     */
    private static Tweet toTweet(JSONObject jTweet) {
        Tweet tweet;
        try {
            tweet = new Tweet();
            tweet.setId(jTweet.getInt("id"));
            // optString returns an empty string when time is absent, and that string is what gets
            // passed to the time parser.
            tweet.setTime(TimeUtils.getTimestampFromTimeStr(jTweet.optString("time")));
            if (jTweet.has("content")) {
                // When content is absent the setter is never called, so the Tweet keeps its
                // default content.
                tweet.setContent(jTweet.optString("content"));
            }
            if (jTweet.has("images")) {
                JSONArray images = jTweet.getJSONArray("images");
                String[] imageUrls = new String[images.length()];
                for (int j = 0; j < imageUrls.length; j++) {
                    // Each image is an object carrying its URL; a missing url key gives an empty
                    // string in that slot.
                    imageUrls[j] = images.getJSONObject(j).optString("url");
                }
                tweet.setImages(imageUrls);
            }
            tweet.setPoster(toUser(jTweet.getJSONObject("user")));
            if (jTweet.has("comments")) {
                JSONArray jComments = jTweet.getJSONArray("comments");
                List<Comment> comments = new ArrayList<>(jComments.length());
                for (int j = 0; j < jComments.length(); j++) {
                    JSONObject jComment = jComments.getJSONObject(j);
                    Comment comment = new Comment();
                    comment.setId(jComment.getInt("id"));
                    comment.setContent(jComment.optString("content"));
                    comment.setCommenter(toUser(jComment.getJSONObject("user")));
                    if (jComment.has("parent")) {
                        // The replied-to user comes from the nested parent comment's user.
                        comment.setReplied(toUser(jComment.getJSONObject("parent")
                                .getJSONObject("user")));
                    }
                    comments.add(comment);
                }
                tweet.setComments(comments);
            }
        } catch (Exception e) {
            e.printStackTrace();
            tweet = null;
        }
        return tweet;
    }

    /**
     * id and profile are required and throw JSONException to the caller; username and avatar
     * default to empty strings.
     */
    private static User toUser(JSONObject jUser) throws JSONException {
        User user = new User();
        user.setUser_id(jUser.getInt("id"));
        user.setNickname(jUser.optString("username"));
        user.setAvatar(jUser.getJSONObject("profile").optString("avatar"));
        return user;
    }

    /**
     * Drives one publish attempt as a chain: it is the callback for each image upload, so each
     * finished upload calls onCall on this same object, which starts the next upload or, after the
     * last one, createTweet. A new instance is needed for each attempt because initial, index and
     * imageUrls are never reset.
     */
    private class UploadFileCallbackAndNewTweet extends Callback<String> {
        private final UserManager uMgr;
        /**
         * True only for the first onCall, which is the kick-off with null arguments from
         * publishTweet or rePublishTweet.
         */
        private boolean initial = true;
        private LocalTweet tweet;
        private final Callback<Boolean> callback;
        private String[] imageUrls;
        /**
         * The image being uploaded. It starts at -1 so that ++index uploads image 0. With 3 paths:
         * 0 is uploaded, its URL is stored, index becomes 1 and image 1 is uploaded; after the
         * third URL index becomes 3, which equals the length, so createTweet runs.
         */
        private int index = -1;

        public UploadFileCallbackAndNewTweet(LocalTweet tweet, Callback<Boolean> callback) {
            this.uMgr = new UserManagerImpl();
            this.tweet = tweet;
            this.callback = callback;
            // Both publish paths set CREATED and then build this object, so the state moves
            // straight on to UPLOADING.
            tweet.setPublishState(Tweet.PublishState.UPLOADING);
        }

        @Override
        protected void onCall(String url, String exception) {
            // These are still local paths; they are replaced only after the tweet is created.
            String[] imagePaths = tweet.getImages();
            if (initial) {
                initial = false;
                if (CommonUtils.isEmpty(imagePaths)) {
                    createTweet();
                } else {
                    imageUrls = new String[imagePaths.length];
                    uMgr.uploadAvatar(token, imagePaths[++index], this);
                }
            } else {
                // A non-null exception means the upload failed. The chain stops there, later
                // images are not tried, and the tweet stays pending with state FAILED.
                if (exception == null) {
                    // Slots are filled in path order, so imageUrls[i] always matches
                    // imagePaths[i].
                    imageUrls[index] = url;
                    index++;
                    if (index == imagePaths.length) {
                        createTweet();
                    } else {
                        uMgr.uploadAvatar(token, imagePaths[index], this);
                    }
                } else {
                    tweet.setPublishState(Tweet.PublishState.FAILED);
                    callback.call(false, "上传图片失败了");
                    EventBus.getDefault().post(new UILocalTweetPublishedEvent(tweet));
                }
            }
        }

        /**
         * When there were no images, imageUrls stays null and no album key is sent; content is
         * left out when it is null.
         */
        private void createTweet() {
            HashMap<String, Object> map = new HashMap<>();
            map.put("access_token", token);
            String content = tweet.getContent();
            if (content != null) {
                map.put("content", content);
            }
            if (!CommonUtils.isEmpty(imageUrls)) {
                int size = imageUrls.length;
                List<Map<String, Object>> albums = new ArrayList<>(size);
                for (String url : imageUrls) {
                    Map<String, Object> album = new HashMap<>(1);
                    album.put("url", url);
                    albums.add(album);
                }
                map.put("album", albums);
            }
            // org.json wraps the nested list and maps as arrays and objects. A second JSONObject
            // is built from the same map, so removing the token from the log copy leaves the sent
            // body intact.
            JSONObject tweetBody = new JSONObject(map);
            // the access token is left out of the logged copy
            JSONObject logBody = new JSONObject(map);
            logBody.remove("access_token");
            String jsonArgs = logBody.toString();
            L.d(TAG, "jsonArgs = " + jsonArgs);
            Call<JSONObject> newCall = api.newTweet(tweetBody);
            newCall.enqueue(new retrofit2.Callback<JSONObject>() {
                @Override
                public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                    if (response.isSuccessful()) {
                        JSONObject body = response.body();
                        int errcode = body.optInt("errcode", -1);
                        if (errcode == 0) {
                            try {
                                // The new id becomes the shared latest id and is persisted, so the
                                // next checkNewTweets call uses it as its reference point.
                                int tweetId = body.getJSONObject("data").getInt("id");
                                sLatestTweetId = tweetId;
                                saveLatestTweetId();
                                // 发布成功
                                sPublishingTweets.remove(tweet);
                                tweet.setLocalTweet(false);
                                tweet.setImages(imageUrls);
                                tweet.setId(tweetId);
                                tweet.setTime(System.currentTimeMillis());
                                tweet.setPublishState(Tweet.PublishState.SUCCESS);
                                callback.call(true, null);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                tweet.setPublishState(Tweet.PublishState.FAILED);
                                callback.call(false, "内部错误");
                            }
                        } else if (errcode == 401) {
                            tweet.setPublishState(Tweet.PublishState.FAILED);
                            callback.call(false, "当前用户异地登录");
                            new AuthenticationManagerImpl().onUserKickedOut();
                        } else {
                            tweet.setPublishState(Tweet.PublishState.FAILED);
                            callback.call(false, "操作失败");
                        }
                        // Logs the response body for every errcode, after the branch has run.
                        L.d(TAG, "newTweet = " + body.toString());
                    } else {
                        tweet.setPublishState(Tweet.PublishState.FAILED);
                        callback.call(false, "操作失败");
                    }
                    // Posted for every HTTP outcome, after the callback, so listeners see the
                    // final state whether the publish succeeded or failed.
                    EventBus.getDefault().post(new UILocalTweetPublishedEvent(tweet));
                }

                @Override
                public void onFailure(Call<JSONObject> call, Throwable t) {
                    tweet.setPublishState(Tweet.PublishState.FAILED);
                    callback.call(false, "网络岔气了");
                    // Transport failures also post the event, so the UI never waits on a tweet
                    // left in UPLOADING state.
                    EventBus.getDefault().post(new UILocalTweetPublishedEvent(tweet));
                }
            });
        }
    }
}
