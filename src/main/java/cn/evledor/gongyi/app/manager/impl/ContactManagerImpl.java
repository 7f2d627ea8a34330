/*
 * Keeps the signed-in user's friend list and friend-request state, combining a REST friend API,
 * the chat SDK's contact events and the host's SharedPreferences. The friend list lives in a
 * static Hashtable keyed by user id string and shared by every instance. The constructor fills it
 * once from the saved JSON array, getFriendListFromServer replaces it and rewrites the saved copy,
 * and deletions remove single entries and rewrite that copy. Network methods enqueue Retrofit
 * calls and report through Callback with either a result or a user-facing message; errcode 401
 * also triggers the kick-out handling in AuthenticationManagerImpl. SDK contact events arrive
 * through one static ContactListener that reposts them to the main thread, refreshes or trims the
 * cache, and bumps an unread request counter that posts an EventBus event whenever it changes.
 */
package cn.evledor.gongyi.app.manager.impl;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.widget.Toast;

import cn.evledor.gongyi.app.App;
import cn.evledor.gongyi.app.api.Api;
import cn.evledor.gongyi.app.api.FriendApi;
import cn.evledor.gongyi.app.base.Callback;
import cn.evledor.gongyi.app.event.UIContactListChangedEvent;
import cn.evledor.gongyi.app.event.UIFriendDeleteEvent;
import cn.evledor.gongyi.app.event.UINewUnreadFriendRequestEvent;
import cn.evledor.gongyi.app.manager.ContactManager;
import cn.evledor.gongyi.app.model.FriendRequest;
import cn.evledor.gongyi.app.model.SimpleGroup;
import cn.evledor.gongyi.app.model.User;
import cn.evledor.gongyi.app.utils.PrefsUtils;
import cn.evledor.gongyi.app.utils.log.L;

import com.hyphenate.EMContactListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.domain.EaseUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 好友管理
 */

public class ContactManagerImpl implements ContactManager {
    private static final String TAG = "ContactManagerImpl";
    /**
     * Single SDK contact listener shared by all instances; null until registerContactListener
     * first runs, and null again after unregisterContactListener.
     */
    private static ContactListener _sContactListener;
    /**
     * Friend cache keyed by the EaseUser username, which is the server user id as a string (id 42
     * is stored under "42"), so lookups by int id go through String.valueOf. Static, so every
     * instance sees the same table.
     */
    private static Hashtable<String, EaseUser> _sCachedFriendList;
    /**
     * Mirrors the saved key_host_friend_list_inited preference; it becomes true once a server
     * fetch of the friend list succeeds.
     */
    private static boolean _bFriendListInitialed;
    /**
     * Unread friend request count, held only in memory: it starts at 0 in each process and is
     * never saved.
     */
    private static int _iUnreadFriendRequestCount = 0;

    /**
     * The saved list and flag load only while the cache table is null, so later instances reuse
     * the static state. clear() empties the table without nulling it, so constructing afterwards
     * does not reload.
     */
    public ContactManagerImpl() {
        if (_sCachedFriendList == null) {
            loadCacheFriendListFromLocal();//加载好友列表到缓存

            SharedPreferences prefs = PrefsUtils.getHostPrefs();
            _bFriendListInitialed = prefs.getBoolean("key_host_friend_list_inited", false);
        }
    }

    /**
     * Rebuilds the cache from the saved JSON. The sort here leaves no lasting order because the
     * result goes into a Hashtable; getLocalFriendList sorts again on each read.
     */
    private void loadCacheFriendListFromLocal() {
        List<EaseUser> friendList = readFriendList();
        sortFriendsByIndexLetter(friendList);
        cacheFriends(friendList);
    }

    /**
     * The SDK listener is registered only once, but its UI listener is replaced on every call, so
     * only the most recent OnContactsUpdatedListener receives updates.
     */
    @Override
    public void registerContactListener(OnContactsUpdatedListener listener) {
        if (_sContactListener == null) {
            _sContactListener = new ContactListener();
            EMClient.getInstance().contactManager().setContactListener(_sContactListener);
        }

        _sContactListener.listener = listener;
    }

    /**
     * Detaches from the SDK and drops the shared listener together with its UI listener; the next
     * register call creates a fresh one.
     */
    @Override
    public void unregisterContactListener() {
        if (_sContactListener != null) {
            EMClient.getInstance().contactManager().removeContactListener(_sContactListener);
            _sContactListener = null;
        }
    }

    /**
     * Copies the cache values into a new list and sorts it, so callers may change the result
     * without touching the cache. Relies on the table having been created, which the constructor
     * does.
     */
    @Override
    public List<EaseUser> getLocalFriendList() {
        final ArrayList<EaseUser> users = new ArrayList<>(_sCachedFriendList.values());
        sortFriendsByIndexLetter(users);
        return users;
    }

    /**
     * Uses the token the caller passes, while the other requests read the host's token themselves.
     * The response data is an object keyed by index letter, each key holding an array of friends.
     * For example, {"B":[{"id":"7","username":"Bob","profile":{"avatar":"a.png"}}]} yields
     * EaseUser "7" with nickname and nick Bob, avatar a.png and initial letter B.
     */
    @Override
    public void getFriendListFromServer(String userAccessToken, final Callback<List<EaseUser>> callback) {
        FriendApi api = Api.createApi(FriendApi.class);
        Call<JSONObject> friendListCall = api.getFriendList(userAccessToken);
        friendListCall.enqueue(new retrofit2.Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                if (response.isSuccessful()) {
                    JSONObject body = response.body();
                    try {
                        // A missing errcode throws JSONException and lands in the internal-error
                        // branch below. So does any friend without a profile object, which aborts
                        // the whole parse.
                        int errcode = body.getInt("errcode");
                        if (errcode == 0) {
                            //获取好友成功
                            JSONObject data = body.optJSONObject("data");
                            List<EaseUser> friendList = new ArrayList<>();
                            if (data != null && data.length() > 0) {
                                // Friends are added in key-iteration order, so the list handed to
                                // the callback is not sorted by letter.
                                Iterator<String> keys = data.keys();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    JSONArray friendArray = data.getJSONArray(key);
                                    if (friendArray.length() > 0) {
                                        for (int i = 0; i < friendArray.length(); i++) {
                                            JSONObject friend = friendArray.getJSONObject(i);
                                            String id = friend.optString("id");
                                            String nickname = friend.optString("username");
                                            String avatar = friend.getJSONObject("profile").optString("avatar");
                                            EaseUser friendObj = new EaseUser(id);
                                            friendObj.setNickname(nickname);
                                            friendObj.setNick(nickname);
                                            friendObj.setAvatar(avatar);
                                            friendObj.setInitialLetter(key);//首字母
                                            friendList.add(friendObj);
                                        }
                                    }
                                }
                            }

                            L.d(TAG, "解析好友列表成功.size = " + friendList.size());

                            // On success the cache is replaced wholesale, the list is saved to
                            // preferences and the initialised flag is set before the callback
                            // runs. A callback that reads getLocalFriendList therefore already
                            // sees the new data.
                            cacheFriends(friendList);
                            saveFriendsToPersistence(friendList);
                            setHostFriendListInit(true);

                            callback.call(friendList, null);
                        } else if (errcode == 401) {
                            callback.call(null, "您的帐号异地登录");
                            new AuthenticationManagerImpl().onUserKickedOut();
                        } else {
                            callback.call(null, "获取好友列表失败");
                        }
                    } catch (JSONException e) {
                        L.d(TAG, "内部解析错误", e);
                        callback.call(null, "内部错误");
                    }
                } else {
                    L.d(TAG, "获取好友列表失败");
                    callback.call(null, "获取好友列表失败");
                }
            }

            // Transport failures such as no connection or a timeout end here, with a null list and
            // a generic network message.
            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                L.d(TAG, "getFriendListFromServer 网络错误", t);
                callback.call(null, "网络岔气了");
            }
        });
    }

    /**
     * Returns null both for an unknown id and before any cache table exists.
     */
    @Override
    public EaseUser getFriend(String username) {
        return _sCachedFriendList != null ? _sCachedFriendList.get(username) : null;
    }

    @Override
    public EMGroup getGroup(String emGroupId) {
        return EMClient.getInstance().groupManager().getGroup(emGroupId);
    }

    /**
     * Reads the group manager's locally cached groups; no network request is made.
     */
    @Override
    public SimpleGroup getSimpleGroup(String groupId) {
        return new GroupManagerImpl().getLocalCachedGroup(groupId);
    }

    @Override
    public boolean isHostFriendListInitialed() {
        return _bFriendListInitialed;
    }

    /**
     * Accepts request requestId on the server. On success it sends an add_friend command message
     * to userId so the other side can refresh; the local cache is not changed here. Any errcode
     * other than 0 or 401 is reported as false with the already-friends message.
     */
    @Override
    public void agreeFriendRequest(int requestId, final int userId, final Callback<Boolean> callback) {
        FriendApi api = Api.createApi(FriendApi.class);
        Call<JSONObject> acceptCall = api.acceptFriendRequest(User.getHost().getAccess_token(), requestId);
        acceptCall.enqueue(new retrofit2.Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                if (response.isSuccessful()) {
                    JSONObject object = response.body();
                    try {
                        int errcode = object.getInt("errcode");
                        if (errcode == 0) {
                            notifyUserBeenAdded(userId);
                            callback.call(true, null);
                        } else if (errcode == 401) {
                            callback.call(false, "用户异地登录");
                            new AuthenticationManagerImpl().onUserKickedOut();
                        } else {
                            callback.call(false, "已经是好友了");
                        }
                    } catch (JSONException e) {
                        L.d(TAG, "解析 agreeFriendRequest json 出错", e);
                        callback.call(false, "内部错误");
                    }

                } else {
                    callback.call(false, "操作失败");
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                L.d(TAG, "agreeFriendRequest 网络异常", t);
                callback.call(false, "网络岔气了");
            }
        });
    }

    /**
     * Callers get null with the no-requests message both when the data array is empty and when no
     * entry has a usable from object, so this never delivers an empty list.
     */
    @Override
    public void getAllFriendRequests(final Callback<List<FriendRequest>> callback) {
        FriendApi api = Api.createApi(FriendApi.class);
        Call<JSONObject> requestsCall = api.getAllFriendRequests(User.getHost().getAccess_token());
        requestsCall.enqueue(new retrofit2.Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                if (response.isSuccessful()) {
                    try {
                        JSONObject body = response.body();
                        int errcode = body.getInt("errcode");
                        if (errcode == 0) {
                            JSONArray data = body.getJSONArray("data");
                            final int length = data.length();
                            if (length == 0) {
                                callback.call(null, "没有好友请求");
                            } else {
                                List<FriendRequest> list = new ArrayList<>(length);     // 存储好友请求
                                for (int i = 0; i < length; i++) {
                                    JSONObject obj = data.getJSONObject(i);
                                    // Entries whose from is null or an empty object are skipped. A
                                    // present from must carry an id and a profile, or the
                                    // JSONException ends the whole call with the internal-error
                                    // message.
                                    if (!obj.isNull("from")) {  // 好友申请
                                        JSONObject fromer = obj.getJSONObject("from");
                                        if (fromer.length() > 0) {
                                            FriendRequest req = new FriendRequest();
                                            req.setId(obj.getInt("id"));
                                            req.setTime(obj.optString("time"));
                                            req.setStatus(obj.getInt("status"));
                                            req.setFromerId(fromer.getInt("id"));
                                            req.setFromerNickname(fromer.optString("username"));
                                            req.setFromerAvatar(fromer.getJSONObject("profile").optString("avatar"));
                                            list.add(req);
                                        }
                                    }
                                }
                                if (list.size() == 0) {
                                    callback.call(null, "没有好友请求");
                                } else {
                                    callback.call(list, null);
                                }
                            }
                        } else if (errcode == 401) {
                            callback.call(null, "用户异地登录");
                            new AuthenticationManagerImpl().onUserKickedOut();
                        } else {
                            callback.call(null, "操作失败");
                        }
                    } catch (JSONException e) {
                        L.d(TAG, "getAllFriendRequests 解析json出错", e);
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
     * An empty result, a non-zero errcode other than 401 and an unsuccessful HTTP response all
     * yield null with the same not-found message.
     */
    @Override
    public void searchUsers(String phoneLiked, final Callback<List<User>> callback) {
        String token = User.getHost().getAccess_token();
        FriendApi api = Api.createApi(FriendApi.class);
        Call<JSONObject> searchCall = api.searchUsers(token, phoneLiked);
        searchCall.enqueue(new retrofit2.Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                if (response.isSuccessful()) {
                    JSONObject body = response.body();
                    try {
                        int errcode = body.getInt("errcode");
                        if (errcode == 0) {
                            JSONArray data = body.getJSONArray("data");
                            final int length = data.length();
                            if (length == 0) {
                                callback.call(null, "查无此用户");
                            } else {
                                ArrayList<User> list = new ArrayList<>(length);
                                for (int i = 0; i < length; i++) {
                                    JSONObject obj = data.getJSONObject(i);
                                    User user = new User();

                                    user.setUser_id(obj.getInt("id"));
                                    user.setPhone(obj.optString("phone"));
                                    user.setNickname(obj.optString("username"));

                                    // The profile is optional: a null or empty one leaves the
                                    // profile fields unset, but a non-empty profile must contain
                                    // integer sex and age.
                                    if (!obj.isNull("profile")) {
                                        JSONObject profile = obj.getJSONObject("profile");
                                        if (profile.length() > 0) {
                                            user.setSex(profile.getInt("sex"));
                                            user.setAge(profile.getInt("age"));
                                            user.setAvatar(profile.optString("avatar"));
                                            user.setSelf_intro(profile.optString("self_intro"));
                                        }
                                    }

                                    list.add(user);
                                }

                                callback.call(list, null);
                            }
                        } else if (errcode == 401) {
                            callback.call(null, "您的帐号异地登录");
                            new AuthenticationManagerImpl().onUserKickedOut();
                        } else {
                            callback.call(null, "查无此用户");
                        }
                    } catch (JSONException e) {
                        L.d(TAG, "searchUsers 解析json出错", e);
                        callback.call(null, "内部错误");
                    }
                } else {
                    callback.call(null, "查无此用户");
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                callback.call(null, "网络岔气了");
            }
        });
    }


    /**
     * Errcodes other than 0 and 401 are reported as false with the already-applied message.
     */
    @Override
    public void sendFriendRequest(int user_id, final Callback<Boolean> callback) {
        String token = User.getHost().getAccess_token();
        FriendApi api = Api.createApi(FriendApi.class);
        Call<JSONObject> sendCall = api.sendFriendRequest(token, user_id);
        sendCall.enqueue(new retrofit2.Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                if (response.isSuccessful()) {
                    JSONObject object = response.body();
                    try {
                        int errcode = object.getInt("errcode");
                        if (errcode == 0) {
                            callback.call(true, null);
                        } else if (errcode == 401) {
                            callback.call(false, "您的帐号异地登录");
                            new AuthenticationManagerImpl().onUserKickedOut();
                        } else {
                            callback.call(false, "已申请过");
                        }
                    } catch (Exception e) {
                        // Reached for any Exception, not only JSONException, so a null response
                        // body also ends here as an internal error.
                        callback.call(false, "内部错误");
                        L.d(TAG, "sendFriendRequest 解析json出错", e);
                    }
                } else {
                    callback.call(false, "申请失败");
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                callback.call(false, "网络岔气了");
            }
        });
    }

    /**
     * On errcode 0 it notifies the removed user, drops them from the cache and the saved list, and
     * then calls back with a null message to signal success.
     */
    @Override
    public void deleteContact(final int userId, final Callback<Void> callback) {
        FriendApi api = Api.createApi(FriendApi.class);
        Call<JSONObject> call = api.fireFriend(User.getHost().getAccess_token(), userId);
        call.enqueue(new retrofit2.Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                if (response.isSuccessful()) {
                    // With optInt and a default of -1, a missing or non-numeric errcode falls to
                    // the generic failure branch instead of throwing, so no try block surrounds
                    // this parse.
                    int errcode = response.body().optInt("errcode", -1);
                    if (errcode == 0) {
                        notifyTheBeenDeletedUser(userId);//通知对方我已经删除与他的好友关系
                        removeUserFromLocalCache(userId);
                        callback.call(null, null);
                    } else if (errcode == 401) {
                        callback.call(null, "当前用户异地登录");
                        new AuthenticationManagerImpl().onUserKickedOut();
                    } else if (errcode == 403) {
                        callback.call(null, "不是好友关系, 无法删除");
                    } else {
                        callback.call(null, "删除好友失败");
                    }
                } else {
                    callback.call(null, "删除好友失败");
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                t.printStackTrace();
                callback.call(null, "网络岔气了");
            }
        });
    }

    //同意好友申请，服务器更新好友列表后，通知对方好友列表改变
    private void notifyUserBeenAdded(int userId) {
        //通知对方我已经添加对他的好友，请刷新列表脏数据
        //创建要发送的cmd消息对象
        EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
        //设置发送消息为单聊消息
        cmdMsg.setChatType(EMMessage.ChatType.Chat);
        //构造透传消息体
        EMCmdMessageBody cmdBody = new EMCmdMessageBody("add_friend");
        //设置接收人
        String toUsername = String.valueOf(userId);
        // The receiver is the user id as a string, the same form used as the cache key and the
        // chat username.
        cmdMsg.setReceipt(toUsername);
        //设置透传消息
        cmdMsg.addBody(cmdBody);

        // Sent without a status callback, so a failed delivery is not reported to the caller of
        // agreeFriendRequest.
        EMClient.getInstance().chatManager().sendMessage(cmdMsg);
    }

    //删除好友后,通知对方我已经删除好友关系
    private void notifyTheBeenDeletedUser(int userId) {
        EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
        //设置发送消息为单聊消息
        cmdMsg.setChatType(EMMessage.ChatType.Chat);
        //构造透传消息体
        EMCmdMessageBody cmdBody = new EMCmdMessageBody("delete_friend");
        //设置接收人
        String toUsername = String.valueOf(userId);
        // Addressed the same way as the add_friend notice; only the action string delete_friend
        // differs.
        cmdMsg.setReceipt(toUsername);
        //设置透传消息
        cmdMsg.addBody(cmdBody);

        EMClient.getInstance().chatManager().sendMessage(cmdMsg);
    }

    @Override
    public int getUnreadFriendRequestCount() {
        return _iUnreadFriendRequestCount;
    }

    /**
     * Negative input is clamped to 0, and the EventBus event fires only when the stored value
     * actually changes. Example: from 3, setting -2 stores 0 and posts 0; setting 0 again posts
     * nothing.
     */
    @Override
    public void setUnreadFriendRequestCount(int unreadCount) {
        if (unreadCount < 0) {
            unreadCount = 0;
        }

        if (_iUnreadFriendRequestCount != unreadCount) {
            _iUnreadFriendRequestCount = unreadCount;

            EventBus.getDefault().post(new UINewUnreadFriendRequestEvent(unreadCount));
        }
    }

    /**
     * The preference is written asynchronously with apply(), while the static copy changes at
     * once. isHostFriendListInitialed is therefore true immediately, even before the disk write
     * finishes.
     */
    private void setHostFriendListInit(boolean inited) {
        SharedPreferences prefs = PrefsUtils.getHostPrefs();
        prefs.edit().putBoolean("key_host_friend_list_inited", inited).apply();
        _bFriendListInitialed = inited;
    }

    /**
     * Sorts in place by the first character of the initial letter, breaking ties by nickname,
     * case-insensitive and descending. Example: with both under B, comparing Bob with ben gives
     * "ben".compareToIgnoreCase("bob") < 0, so Bob comes first. A null list is left alone.
     */
    private void sortFriendsByIndexLetter(List<EaseUser> friendList) {
        if (friendList != null) {
            Collections.sort(friendList, new Comparator<EaseUser>() {

                @Override
                public int compare(EaseUser lhs, EaseUser rhs) {
                    int diff = lhs.getInitialLetter().charAt(0) - rhs.getInitialLetter().charAt(0);
                    if (diff == 0) {
                        diff = rhs.getNickname().compareToIgnoreCase(lhs.getNickname());    //倒序, 以首字母相同的汉字排下
                    }

                    return diff;
                }
            });
        }
    }

    /**
     * Replaces the whole cache with friendList. A null list leaves the cache as it was, while an
     * empty list empties it; with duplicate usernames the later entry wins.
     */
    private void cacheFriends(List<EaseUser> friendList) {
        if (friendList != null) {
            if (_sCachedFriendList == null) {
                _sCachedFriendList = new Hashtable<>();
            }
            _sCachedFriendList.clear();
            for (EaseUser friend : friendList) {
                _sCachedFriendList.put(friend.getUsername(), friend);
            }
        }
    }

    /**
     * Removes the entry keyed by the id string, and rewrites the saved list only when something
     * was actually removed. The rewritten list is in Hashtable order, not sorted.
     */
    private void removeUserFromLocalCache(int userId) {
        if (_sCachedFriendList != null) {
            EaseUser remove = _sCachedFriendList.remove(String.valueOf(userId));
            if (remove != null) {
                saveFriendsToPersistence(new ArrayList<>(_sCachedFriendList.values()));
            }
        }
    }

    /**
     * 好友列表持久化
     */
    private void saveFriendsToPersistence(List<EaseUser> friendList) {
        // A null list is saved as the empty array "[]". Each entry is written by toNormalJson, the
        // format that readFriendList reads back.
        try {
            int size = friendList == null ? 0 : friendList.size();
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < size; i++) {
                jsonArray.put(i, toNormalJson(friendList.get(i)));
            }
            SharedPreferences prefs = PrefsUtils.getHostPrefs();
            String saveJson = jsonArray.toString();
            if (L.isDebugEnabled()) {
                L.d(TAG, "saveFriendsToPersistence.json = " + saveJson);
            }
            prefs.edit().putString("key_host_friend_list", saveJson).apply();
        } catch (JSONException e) {
            L.d(TAG, "saveFriendsToPersistence 生成json失败");
        }
    }

    /**
     * Serialises only username, nick (under "nickname"), avatar and initial letter (under
     * "index"); the separate nickname field is not stored.
     */
    public JSONObject toNormalJson(EaseUser easeUser) throws JSONException {
        JSONObject jUser = new JSONObject();
        jUser.put("username", easeUser.getUsername());
        jUser.put("nickname", easeUser.getNick());
        jUser.put("avatar", easeUser.getAvatar());
        jUser.put("index", easeUser.getInitialLetter());
        return jUser;
    }

    /**
     * Never returns null: a missing preference gives an empty list, and malformed JSON keeps the
     * entries parsed before the error.
     */
    @NonNull
    private List<EaseUser> readFriendList() {
        List<EaseUser> list = new ArrayList<>();
        try {
            SharedPreferences prefs = PrefsUtils.getHostPrefs();
            String jFriendList = prefs.getString("key_host_friend_list", null);
            if (jFriendList != null) {
                JSONArray jsonArray = new JSONArray(jFriendList);
                int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    list.add(normalJson2User(jsonArray.getJSONObject(i)));
                }
            }
        } catch (JSONException e) {
            L.d(TAG, "反序列化本地好友列表出现错误", e);
        }

        return list;
    }

    /**
     * Inverse of toNormalJson, with missing keys becoming empty strings through optString. The
     * saved nickname goes only into nick; setNickname is not called.
     */
    public EaseUser normalJson2User(JSONObject jUser) throws JSONException {
        EaseUser user = new EaseUser(jUser.optString("username"));
        user.setNick(jUser.optString("nickname"));
        user.setAvatar(jUser.optString("avatar"));
        user.setInitialLetter(jUser.optString("index"));
        return user;
    }

    /**
     * 我被删除好友
     *
     * @param friendUserId
     */
    void onFriendshipRemoved(int friendUserId) {
        // The friend is looked up before removal so the toast can still show their nick. The
        // UIFriendDeleteEvent is posted even when the id was not in the cache.
        EaseUser friend = getFriend(String.valueOf(friendUserId));
        removeUserFromLocalCache(friendUserId);

        if (friend != null) {
            String text = "您已被[" + friend.getNick() + "]从好友列表中移除";
            Toast.makeText(App.getInstance(), text, Toast.LENGTH_LONG).show();
        }
        EventBus.getDefault().post(new UIFriendDeleteEvent(friendUserId));
    }

    /**
     * Only posts UIContactListChangedEvent; the cache itself stays unchanged here.
     */
    void onFriendshipAdded() {
        EventBus.getDefault().post(new UIContactListChangedEvent());
    }

    /**
     * Resets all static state and detaches from the SDK. The table is emptied but stays allocated,
     * so later getFriend calls return null.
     */
    @Override
    public void clear() {
        _sCachedFriendList.clear();
        _iUnreadFriendRequestCount = 0;
        _bFriendListInitialed = false;

        unregisterContactListener();
    }

    /**
     * Bridges SDK contact callbacks to the app. Each callback reposts its work to the main looper
     * through uiHandler, so cache changes, listener calls and EventBus posts happen on the UI
     * thread.
     */
    private class ContactListener implements EMContactListener {
        private Handler uiHandler = new Handler(Looper.getMainLooper());
        /**
         * UI listener set by registerContactListener; it may be null, and every callback that uses
         * it checks first.
         */
        private OnContactsUpdatedListener listener;

        /**
         * A new contact triggers a full server refetch with the host token. The callback runs
         * whether or not the fetch succeeded: it bumps the unread count and pushes the local list,
         * which is the new list on success and the old one on failure.
         */
        @Override
        public void onContactAdded(String username) {
            //增加了联系人时回调此方法
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    String token = User.getHost().getAccess_token();
                    getFriendListFromServer(token, new Callback<List<EaseUser>>() {
                        @Override
                        protected void onCall(List<EaseUser> result, String exception) {
                            setUnreadFriendRequestCount(getUnreadFriendRequestCount() + 1);
                            if (listener != null) {
                                listener.onContactsUpdated(getLocalFriendList());
                                listener.onUnreadFriendRequestChanged(getUnreadFriendRequestCount());
                            }

                            if (exception != null) {
                                L.w(TAG, "onContactAdded.getFriendListFromServer failed with = " + exception);
                            }
                        }
                    });
                }
            });
        }

        /**
         * Only the chat username arrives. It is parsed as an int, so it must be a numeric id
         * string, matching the cache key form.
         */
        @Override
        public void onContactDeleted(final String username) {
            //被删除时回调此方法
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // This removes the entry from the in-memory table and the saved list.
                    removeUserFromLocalCache(Integer.parseInt(username));
                    if (listener != null) {
                        listener.onContactsUpdated(getLocalFriendList());
                    }
                }
            });
        }

        /**
         * Each invitation raises the unread request count by one. The UI hears of it both through
         * the EventBus event from setUnreadFriendRequestCount and through the direct listener
         * call.
         */
        @Override
        public void onContactInvited(final String username, String reason) {
            //收到好友邀请
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    setUnreadFriendRequestCount(getUnreadFriendRequestCount() + 1);
                    if (listener != null) {
                        listener.onUnreadFriendRequestChanged(getUnreadFriendRequestCount());
                    }
                }
            });
        }

        /**
         * Handled as an invitation, so an accepted request also raises the unread count by one.
         */
        @Override
        public void onContactAgreed(String username) {
            //好友请求被同意
            onContactInvited(username, null);
        }

        /**
         * A refusal changes no state.
         */
        @Override
        public void onContactRefused(String username) {
            //好友请求被拒绝
        }
    }
}
