/*
 * Keeps the logged-in host's groups in step with a REST group API and the Hyphenate chat SDK,
 * caching the group list and block flags in memory and in the host's SharedPreferences. The static
 * map and two sets are shared by all instances: the first constructor after start or clear() fills
 * them from prefs, and the request callbacks and block setters keep both copies updated. REST
 * calls run through Retrofit and report to the caller's Callback as a result plus an error
 * message, which is null on success. An errcode of 401 makes each REST handler report failure and
 * then call onUserKickedOut. Calls that go through the SDK report through a UiCallback wrapper
 * instead.
 */
package cn.evledor.gongyi.app.manager.impl;

import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.evledor.gongyi.app.api.Api;
import cn.evledor.gongyi.app.api.GroupApi;
import cn.evledor.gongyi.app.base.Callback;
import cn.evledor.gongyi.app.base.UiCallback;
import cn.evledor.gongyi.app.event.UIBlockGroupEvent;
import cn.evledor.gongyi.app.manager.ChatManager;
import cn.evledor.gongyi.app.manager.GroupManager;
import cn.evledor.gongyi.app.model.DetailGroup;
import cn.evledor.gongyi.app.model.Member;
import cn.evledor.gongyi.app.model.SimpleGroup;
import cn.evledor.gongyi.app.model.User;
import cn.evledor.gongyi.app.model.response.GroupDetailResponse;
import cn.evledor.gongyi.app.utils.CommonUtils;
import cn.evledor.gongyi.app.utils.PrefsUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.chat.EMClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class GroupManagerImpl implements GroupManager {

    /**
     * Static state is shared by every instance. _sCachedGroupList doubles as the "already loaded"
     * flag, so the three sets are filled from prefs only on the first construction after start or
     * clear().
     */
    private static Hashtable<String, SimpleGroup> _sCachedGroupList = null;
    /**
     * EM group ids in which the host is blocked, persisted under key_host_blocked_groups; only
     * isHostBlockedInGroup reads it and only the two block setters change it.
     */
    private static HashSet<String> _sBlockedGroups = null;
    /**
     * EM group ids whose host block state is already known, persisted under
     * key_host_checked_block_state_groups, so callers can skip asking the server again.
     */
    private static HashSet<String> _sBlockStateCheckedGroups = null;

    public GroupManagerImpl() {
        // clear() sets the map back to null, so the next instance reloads from the prefs of the
        // host then logged in.
        if (_sCachedGroupList == null) {
            // The map must exist before loadGroups runs, because cacheGroups returns at once while
            // the map is null and the loaded list would be lost.
            _sCachedGroupList = new Hashtable<>();
            loadGroups();
            // Each set is created before its loader, since the loaders call addAll on the static
            // field directly.
            _sBlockedGroups = new HashSet<>();
            loadBlockedGroupIds();
            _sBlockStateCheckedGroups = new HashSet<>();
            loadCheckedBlockStateGroupIds();
        }
    }

    /**
     * Fetches the host's groups, replaces the in-memory cache, persists the list and then hands it
     * to the callback; on a success with an empty data array the callback gets null with a null
     * error.
     */
    @Override
    public void getMyGroups(final Callback<List<SimpleGroup>> callback) {
        GroupApi api = Api.createApi(GroupApi.class);
        Call<JSONObject> call = api.getGroups(User.getHost().getAccess_token());
        call.enqueue(new retrofit2.Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                if (response.isSuccessful()) {
                    JSONObject body = response.body();
                    // A body without errcode reads as -1 and so lands in the generic failure
                    // branch.
                    int errcode = body.optInt("errcode", -1);
                    if (errcode == 0) {
                        JSONArray data = body.optJSONArray("data");
                        List<SimpleGroup> groupList = null;
                        // An empty array leaves groupList null. cacheGroups then empties the
                        // in-memory list, and saveGroups writes the null list to prefs.
                        if (data.length() > 0) {
                            groupList = new Gson().fromJson(data.toString(), new TypeToken<List<SimpleGroup>>() {
                            }.getType());
                        }
                        // Caching runs before the callback, so getLocalCachedGroups already shows
                        // the new list when the caller reacts.
                        cacheGroups(groupList);
                        saveGroups(groupList);
                        callback.call(groupList, null);
                    } else if (errcode == 401) {
                        callback.call(null, "当前帐号异地登录");
                        // The caller is told first, then the kicked-out handling runs; the same
                        // order is used by every 401 branch.
                        new AuthenticationManagerImpl().onUserKickedOut();
                    } else {
                        callback.call(null, "获取群组失败");
                    }
                } else {
                    callback.call(null, "获取群组失败");
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                callback.call(null, "网路岔气了");
            }
        });
    }

    /**
     * Gson writes a null list as the JSON text null, which loadGroups later reads back as null and
     * so as an empty cache.
     */
    private void saveGroups(List<SimpleGroup> groupList) {
        String json = new Gson().toJson(groupList);
        SharedPreferences prefs = PrefsUtils.getHostPrefs();
        prefs.edit().putString("key_host_groups", json).apply();
    }

    /**
     * A stored list that fails to parse is only logged, leaving the cache empty until getMyGroups
     * succeeds.
     */
    private void loadGroups() {
        SharedPreferences prefs = PrefsUtils.getHostPrefs();
        String jGroups = prefs.getString("key_host_groups", null);
        if (jGroups != null) {
            List<SimpleGroup> groups = null;
            try {
                groups = new Gson().fromJson(jGroups, new TypeToken<List<SimpleGroup>>() {
                }.getType());
                cacheGroups(groups);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void loadBlockedGroupIds() {
        SharedPreferences prefs = PrefsUtils.getHostPrefs();
        // The returned set is copied into the static set with addAll rather than kept as the same
        // object.
        Set<String> blockedGroupIds = prefs.getStringSet("key_host_blocked_groups", null);
        if (blockedGroupIds != null) {
            _sBlockedGroups.addAll(blockedGroupIds);
        }
    }

    private void loadCheckedBlockStateGroupIds() {
        SharedPreferences prefs = PrefsUtils.getHostPrefs();
        Set<String> checkedStateGroups = prefs.getStringSet("key_host_checked_block_state_groups", null);
        if (checkedStateGroups != null) {
            _sBlockStateCheckedGroups.addAll(checkedStateGroups);
        }
    }

    /**
     * Null or empty input empties the cache. Any other list replaces the cache wholesale rather
     * than merging. A groups answer that arrives after clear() (logout or kick-out) finds no cache
     * and is dropped, so the next login still loads its own prefs.
     */
    private void cacheGroups(List<SimpleGroup> groupList) {
        if (_sCachedGroupList == null) return;
        _sCachedGroupList.clear();
        if (CommonUtils.isEmpty(groupList)) return;
        for (SimpleGroup group : groupList) {
            // Keys are the string form of the EM group id, e.g. 123 becomes "123", which is the
            // form getLocalCachedGroup must be given.
            _sCachedGroupList.put("" + group.getEasemob_group_id(), group);
        }
    }

    /**
     * A duplicate id changes nothing: no save, no flag and no event, so listeners see one event
     * per real change.
     */
    @Override
    public void addNewBlockGroupId(String emGroupId) {
        boolean added = _sBlockedGroups.add(emGroupId);
        if (added) {
            saveBlockedGroupSet();
            // The block state of this group is now known locally, so it is marked checked as well.
            setBlockStateChecked(emGroupId, true);
            EventBus.getDefault().post(new UIBlockGroupEvent(emGroupId, true));
        }
    }

    @Override
    public void removeBlockGroupId(String emGroupId) {
        // Unblocking also marks the group checked, because the local state is known either way;
        // the event carries false.
        boolean removed = _sBlockedGroups.remove(emGroupId);
        if (removed) {
            saveBlockedGroupSet();
            setBlockStateChecked(emGroupId, true);
            EventBus.getDefault().post(new UIBlockGroupEvent(emGroupId, false));
        }
    }

    private void saveBlockedGroupSet() {
        SharedPreferences prefs = PrefsUtils.getHostPrefs();
        // The whole set is written each time, overwriting the stored one.
        prefs.edit().putStringSet("key_host_blocked_groups", _sBlockedGroups).apply();
    }

    @Override
    public boolean isHostBlockedInGroup(String emGroupId) {
        // Answers from memory only; callers that need the server's view use
        // checkUserBlockStateInGroup.
        return _sBlockedGroups.contains(emGroupId);
    }

    /**
     * Reports the server's blocked value (0 when data has no blocked field) on success, and -1
     * with a message on any failure, so -1 tells errors apart from a real answer.
     */
    @Override
    public void checkUserBlockStateInGroup(int groupId, int userId, final Callback<Integer> callback) {
        GroupApi api = Api.createApi(GroupApi.class);
        Call<JSONObject> call = api.checkUserBlockStateInGroup(groupId, User.getHost().getAccess_token(), userId);
        call.enqueue(new retrofit2.Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                if (response.isSuccessful()) {
                    JSONObject body = response.body();
                    int errcode = body.optInt("errcode", -1);
                    if (errcode == 0) {
                        int blocked = body.optJSONObject("data").optInt("blocked", 0);
                        callback.call(blocked, null);
                    } else if (errcode == 401) {
                        callback.call(-1, "当前用户异地登录");
                        new AuthenticationManagerImpl().onUserKickedOut();
                    } else {
                        callback.call(-1, "操作失败");
                    }
                } else {
                    callback.call(-1, "操作失败");
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                t.printStackTrace();
                callback.call(-1, "网络岔气了");
            }
        });
    }

    @Override
    public boolean hasCheckedBlockState(String emGroupId) {
        return _sBlockStateCheckedGroups.contains(emGroupId);
    }

    @Override
    public void setBlockStateChecked(String emGroupId, boolean checked) {
        // Prefs are written only when the set actually changed, so repeated calls with the same
        // flag cost no disk write.
        boolean changed = false;
        if (checked) {
            changed = _sBlockStateCheckedGroups.add(emGroupId);
        } else {
            changed = _sBlockStateCheckedGroups.remove(emGroupId);
        }
        if (changed) {
            SharedPreferences prefs = PrefsUtils.getHostPrefs();
            prefs.edit().putStringSet("key_host_checked_block_state_groups", _sBlockStateCheckedGroups).apply();
        }
    }

    @Override
    public void createGroup(String name, String[] memberIds, String description, final Callback<Boolean> callback) {
        GroupApi api = Api.createApi(GroupApi.class);
        String memberIdsStr = "";
        int i;
        for (i = 0; i < memberIds.length - 1; i++) {
            memberIdsStr += memberIds[i] + ",";
        }
        memberIdsStr += memberIds[i];        // 追加最后一个
        Call<JSONObject> call = api.createGroup(User.getHost().getAccess_token(), name, memberIdsStr, description);
        call.enqueue(new retrofit2.Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                if (response.isSuccessful()) {
                    JSONObject body = response.body();
                    int errcode = body.optInt("errcode", -1);
                    if (errcode == 0) {
                        callback.call(true, null);
                        // The early returns keep the shared failure call below from firing after a
                        // result was already reported.
                        return;
                    } else if (errcode == 401) {
                        callback.call(false, "当前帐号异地登录");
                        new AuthenticationManagerImpl().onUserKickedOut();
                        return;
                    }
                }
                // Reached for an unsuccessful HTTP status and for any errcode other than 0 or 401.
                callback.call(false, "创建群组失败");
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                callback.call(false, "网络岔气了");
            }
        });
    }

    @Override
    public void quitGroup(final String id, final Callback<Boolean> callback) {
        callback.call(true, null);
    }

    @Override
    public void deleteGroup(final String id, final Callback<Boolean> callback) {
        GroupApi api = Api.createApi(GroupApi.class);
        Call<JSONObject> call = api.deleteGroup(id, User.getHost().getAccess_token());
        call.enqueue(new retrofit2.Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                if (response.isSuccessful()) {
                    JSONObject body = response.body();
                    int errcode = body.optInt("errcode", -1);
                    if (errcode == 0) {
                        callback.call(true, null);
                    } else if (errcode == 401) {
                        callback.call(false, "当前帐号异地登录");
                        new AuthenticationManagerImpl().onUserKickedOut();
                    } else if (errcode == 403) {
                        callback.call(false, "对不起，您不是群主，暂无权限删除");
                    } else if (errcode == 404) {
                        callback.call(false, "群已解散");
                    } else {
                        callback.call(false, "删除群组失败");
                    }
                } else {
                    callback.call(false, "删除群组失败");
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
    public void getGroup(String id, Callback<DetailGroup> callback) {
    }

    /**
     * Reads the detail from prefs first and goes to the server only when nothing is stored for
     * this id; a stored copy is returned as is and never refreshed here.
     */
    @Override
    public void getGroupLocalOrNet(String id, Callback<DetailGroup> callback) {
        SharedPreferences prefs = PrefsUtils.getHostPrefs();
        // saveGroupToPrefs writes this key with the EM group id, so a hit needs id to be that EM
        // id.
        String jGroupInfo = prefs.getString("key_host_group_info_" + id, null);
        if (jGroupInfo != null) {
            DetailGroup group = null;
            String err = null;
            try {
                group = new Gson().fromJson(jGroupInfo, DetailGroup.class);
            } catch (Exception e) {
                e.printStackTrace();
                // A stored copy that fails to parse is reported as an error with a null group;
                // there is no server fallback in that case.
                err = "内部错误";
            }
            callback.call(group, err);
        } else {
            getGroupFromServer(id, callback);
        }
    }

    @Override
    public List<SimpleGroup> getLocalCachedGroups() {
        // Returns a new list, so sorting it or changing it by the caller leaves the cache
        // untouched.
        ArrayList<SimpleGroup> list = new ArrayList<>(_sCachedGroupList.size());
        list.addAll(_sCachedGroupList.values());
        Collections.sort(list, new Comparator<SimpleGroup>() {
            @Override
            public int compare(SimpleGroup lhs, SimpleGroup rhs) {
                // rhs is compared to lhs, which sorts by created_at in descending order, so the
                // group with the largest value comes first.
                return rhs.getCreated_at().compareTo(lhs.getCreated_at());
            }
        });
        return list;
    }

    @Override
    public SimpleGroup getLocalCachedGroup(String groupId) {
        // Expects the string form of the EM group id used as the key in cacheGroups.
        return _sCachedGroupList.get(groupId);
    }

    /**
     * Blocks the member through the REST API; on success the in-chat tips are sent before the
     * callback fires.
     */
    @Override
    public void blockUser(final DetailGroup group, final Member user, final Callback<Void> callback) {
        // 使用 Retrofit 直接将用户ID发送到服务器
        GroupApi api = Api.createApi(GroupApi.class);
        Call<JSONObject> call = api.blockUser(group.getId(), User.getHost().getAccess_token(), user.getId());
        call.enqueue(new retrofit2.Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                if (response.isSuccessful()) {
                    JSONObject body = response.body();
                    int errcode = body.optInt("errcode", -1);
                    if (errcode == 0) {
                        sendBlockUserOrUnblockTips(group, user, true);
                        callback.call(null, null);
                    } else if (errcode == 401) {
                        callback.call(null, "当前帐号异地登录");
                        new AuthenticationManagerImpl().onUserKickedOut();
                    } else if (errcode == 403) {
                        callback.call(null, "非管理员不能禁言");
                    } else {
                        callback.call(null, "禁言失败");
                    }
                } else {
                    callback.call(null, "禁言失败");
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                t.printStackTrace();
                callback.call(null, "网络岔气了");
            }
        });
    }

    @Override
    public void blockUserEm(String emGroupId, int userId, final Callback<Void> callback) {
        final UiCallback<Void> uiCallback = new UiCallback<Void>(callback);
        // The SDK takes user ids as strings, so the int id is turned into its decimal text.
        EMClient.getInstance().groupManager().asyncBlockUser(emGroupId, "" + userId, new EMCallBack() {
            @Override
            public void onSuccess() {
                uiCallback.call(null, null);
            }

            @Override
            public void onError(int i, String s) {
                // An empty SDK message is replaced by a default one, so the caller always gets a
                // non-empty error on failure.
                uiCallback.call(null, TextUtils.isEmpty(s) ? "禁言失败" : s);
            }

            @Override
            public void onProgress(int i, String s) {
            }
        });
    }

    /**
     * Mirrors blockUser with the unblock endpoint and block=false for the tips.
     */
    @Override
    public void unblockUser(final DetailGroup group, final Member user, final Callback<Void> callback) {
        GroupApi api = Api.createApi(GroupApi.class);
        Call<JSONObject> call = api.unblockUser(group.getId(), User.getHost().getAccess_token(), user.getId());
        call.enqueue(new retrofit2.Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                if (response.isSuccessful()) {
                    JSONObject body = response.body();
                    int errcode = body.optInt("errcode", -1);
                    if (errcode == 0) {
                        sendBlockUserOrUnblockTips(group, user, false);
                        callback.call(null, null);
                    } else if (errcode == 401) {
                        callback.call(null, "当前帐号异地登录");
                        new AuthenticationManagerImpl().onUserKickedOut();
                    } else if (errcode == 403) {
                        callback.call(null, "非管理员不能操作");
                    } else {
                        callback.call(null, "操作失败");
                    }
                } else {
                    callback.call(null, "操作失败");
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                t.printStackTrace();
                callback.call(null, "网络岔气了");
            }
        });
    }

    /**
     * Sends two messages over chat: first a notice to the affected user, then a tip to the whole
     * group, both addressed by the group's EM id.
     */
    private void sendBlockUserOrUnblockTips(DetailGroup group, Member user, boolean block) {
        ChatManager cMgr = new ChatManagerImpl();
        String emGroupId = group.getEasemob_group_id();
        cMgr.notifyTheBeingBlockedUser(emGroupId, user.getId(), block);
        cMgr.broadcastUserBeenBlockedTipsInGroup(emGroupId, user, block);
    }

    @Override
    public void unblockUserEm(String emGroupId, int userId, final Callback<Void> callback) {
        final UiCallback<Void> uiCallback = new UiCallback<Void>(callback);
        EMClient.getInstance().groupManager().asyncUnblockUser(emGroupId, "" + userId, new EMCallBack() {
            @Override
            public void onSuccess() {
                uiCallback.call(null, null);
            }

            @Override
            public void onError(int i, String s) {
                uiCallback.call(null, TextUtils.isEmpty(s) ? "解禁失败" : s);
            }

            @Override
            public void onProgress(int i, String s) {
            }
        });
    }

    /**
     * On success the callback always gets a list, empty when data or users is missing; only
     * failures give null.
     */
    @Override
    public void getBlockedUsersOfGroup(int groupId, final Callback<List<String>> callback) {
        GroupApi api = Api.createApi(GroupApi.class);
        Call<JSONObject> call = api.getBlockedUsersOfGroup(groupId, User.getHost().getAccess_token());
        call.enqueue(new retrofit2.Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                if (response.isSuccessful()) {
                    JSONObject body = response.body();
                    int errcode = body.optInt("errcode", -1);
                    if (errcode == 0) {
                        List<String> blockeds = new ArrayList<>();
                        JSONObject data = body.optJSONObject("data");
                        if (data != null) {
                            JSONArray users = data.optJSONArray("users");
                            if (users != null) {
                                for (int i = 0; i < users.length(); i++) {
                                    String userId = users.optString(i);
                                    // Blank or missing entries are skipped, so the list holds only
                                    // non-empty ids.
                                    if (!TextUtils.isEmpty(userId)) {
                                        blockeds.add(userId);
                                    }
                                }
                            }
                        }
                        callback.call(blockeds, null);
                    } else if (errcode == 401) {
                        callback.call(null, "当前帐号异地登录");
                        new AuthenticationManagerImpl().onUserKickedOut();
                    } else {
                        callback.call(null, "获取被禁言用户列表失败");
                    }
                } else {
                    callback.call(null, "获取被禁言用户列表失败");
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                callback.call(null, "网络岔气了");
            }
        });
    }

    @Override
    public void getBlockedUsersOfGroupEm(String emGroupId, Callback<List<String>> callback) {
        final UiCallback<List<String>> uiCallback = new UiCallback<List<String>>(callback);
        EMClient.getInstance().groupManager().asyncGetBlockedUsers(emGroupId, new EMValueCallBack<List<String>>() {
            @Override
            public void onSuccess(List<String> strings) {
                // A null result from the SDK becomes an empty list, matching
                // getBlockedUsersOfGroup's success contract.
                List<String> list = strings == null ? new ArrayList<String>(0) : strings;
                uiCallback.call(list, null);
            }

            @Override
            public void onError(int i, String s) {
                uiCallback.call(null, TextUtils.isEmpty(s) ? "获取被禁言用户列表失败" : s);
            }
        });
    }

    /**
     * Fetches one group's details, parses the body with Gson into GroupDetailResponse, and stores
     * it in prefs before calling back, so the next getGroupLocalOrNet for that EM id is served
     * locally.
     */
    private void getGroupFromServer(String id, final Callback<DetailGroup> callback) {
        GroupApi api = Api.createApi(GroupApi.class);
        Call<JSONObject> group = api.getGroup(id, User.getHost().getAccess_token());
        group.enqueue(new retrofit2.Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                if (response.isSuccessful()) {
                    Gson gson = new GsonBuilder().serializeNulls().create();
                    GroupDetailResponse resp = gson.fromJson(response.body().toString(), GroupDetailResponse.class);
                    if (resp.getErrcode() == 0) {
                        DetailGroup data = resp.getData();
                        saveGroupToPrefs(data);
                        callback.call(data, null);
                    } else if (resp.getErrcode() == 401) {
                        callback.call(null, "当前帐号异地登录");
                        new AuthenticationManagerImpl().onUserKickedOut();
                    } else if (resp.getErrcode() == 404) {
                        // 404 is reported as the group having been dissolved.
                        callback.call(null, "群组已解散");
                    } else {
                        callback.call(null, "获取群组失败");
                    }
                } else {
                    callback.call(null, "获取群组失败");
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                callback.call(null, "网络岔气了");
            }
        });


    }

    private void saveGroupToPrefs(DetailGroup group) {
        String json = new Gson().toJson(group);
        SharedPreferences prefs = PrefsUtils.getHostPrefs();
        // The key uses the group's EM id, not the id passed to the request, so the stored entry is
        // found only by EM id.
        prefs.edit().putString("key_host_group_info_" + group.getEasemob_group_id(), json).apply();
    }

    @Override
    public void clear() {
        // Only memory is cleared; the values in prefs stay and are reloaded for whichever host is
        // logged in on the next construction.
        _sCachedGroupList.clear();
        _sBlockedGroups.clear();
        _sBlockStateCheckedGroups.clear();
        // A null map marks the state as unloaded, so the next constructor creates fresh containers
        // and reloads all three from prefs.
        _sCachedGroupList = null;
    }
}
