/*
 * Defines group lookup, creation, deletion, quitting and member blocking. Group ids come in two
 * forms: a string emGroupId on most calls, and an int groupId on getBlockedUsersOfGroup and
 * checkUserBlockStateInGroup. Blocking comes as two pairs: one takes a DetailGroup with a Member,
 * and the Em pair takes an emGroupId with an int user id. Per-group host block flags are read and
 * set synchronously.
 */
package cn.evledor.gongyi.app.manager;

import cn.evledor.gongyi.app.base.Callback;
import cn.evledor.gongyi.app.model.DetailGroup;
import cn.evledor.gongyi.app.model.Member;
import cn.evledor.gongyi.app.model.SimpleGroup;

import java.util.List;

/**
 * Methods ending in Em take a string group id. The others take DetailGroup objects or int
 * group ids.
 */
public interface GroupManager extends Cleanable {
  void getGroup(String emGroupId, Callback<DetailGroup> callback);

  /**
   * 首先查找本地SdkCache和查找群组列表中是否存在群组
   */
  void getGroupLocalOrNet(String emGroupId, Callback<DetailGroup> callback);

  SimpleGroup getLocalCachedGroup(String emGroupId);

  List<SimpleGroup> getLocalCachedGroups();

  void getMyGroups(Callback<List<SimpleGroup>> callback);

  void createGroup(String name, String[] members, String description, Callback<Boolean> callback);

  void deleteGroup(String emGroupId, Callback<Boolean> callback);

  /** 当前用户屏蔽群成员 */
  void blockUser(DetailGroup group, Member member, Callback<Void> callback);

  /** 当前用户取消屏蔽群成员 */
  void unblockUser(DetailGroup group, Member member, Callback<Void> callback);

  /** 当前用户屏蔽群成员(with UI tips) */
  void blockUserEm(String emGroupId, int userId, Callback<Void> callback);

  /** 当前用户取消屏蔽群成员(with UI tips) */
  void unblockUserEm(String emGroupId, int userId, Callback<Void> callback);

  void getBlockedUsersOfGroup(int groupId, Callback<List<String>> callback);

  void getBlockedUsersOfGroupEm(String emGroupId, Callback<List<String>> callback);

  /**
   * The block state comes back as an Integer through the callback.
   */
  void checkUserBlockStateInGroup(int groupId, int userId, Callback<Integer> callback);

  void quitGroup(String emGroupId, Callback<Boolean> callback);

  void addNewBlockGroupId(String groupId);

  void removeBlockGroupId(String groupId);

  boolean isHostBlockedInGroup(String emGroupId);

  /**
   * Pairs with setBlockStateChecked to record whether a group's block state has already been
   * looked up.
   */
  boolean hasCheckedBlockState(String emGroupId);

  void setBlockStateChecked(String emGroupId, boolean isChecked);
}
