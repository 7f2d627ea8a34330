/*
 * Shows details for the group whose id arrives in INTENT_GROUP_ID. It loads the group through
 * GroupManagerImpl and fills the text fields and a six-column member grid. It offers clearing the
 * chat history and either quitting or, for the owner, dissolving the group. Each async result
 * arrives in a static RefCallback subclass whose onCall gets the activity as sender and checks
 * that it exists and is not finishing before touching views. For an owner, blocked member ids are
 * fetched after the details. Block and unblock results update that set and redraw the grid labels.
 */
package cn.evledor.gongyi.app.view.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.evledor.gongyi.R;
import cn.evledor.gongyi.app.base.BaseActivity;
import cn.evledor.gongyi.app.base.RefCallback;
import cn.evledor.gongyi.app.content.ImageDisplay;
import cn.evledor.gongyi.app.event.UIGroupDeleteEvent;
import cn.evledor.gongyi.app.manager.GroupManager;
import cn.evledor.gongyi.app.manager.impl.GroupManagerImpl;
import cn.evledor.gongyi.app.model.DetailGroup;
import cn.evledor.gongyi.app.model.Member;
import cn.evledor.gongyi.app.model.Profile;
import cn.evledor.gongyi.app.model.User;
import cn.evledor.gongyi.app.utils.DialogUtils;
import cn.evledor.gongyi.app.widget.LabelImageView;
import cn.evledor.gongyi.app.widget.OnActionListener;
import cn.evledor.gongyi.app.widget.PhotoLayout;
import cn.evledor.gongyi.app.widget.Titlebar;

import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.controller.EaseUI;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class GroupInfoActivity extends BaseActivity<Void>
{
  /**
   * The extra is read as a String and used both as the manager's group id and as the chat
   * conversation id.
   */
  public static final String INTENT_GROUP_ID = "intent_group_id";

  @Bind(R.id.tv_group_id)
  TextView     tvGroupId;
  @Bind(R.id.tv_members)
  TextView     tvMembers;
  @Bind(R.id.tv_name)
  TextView     tvName;
  @Bind(R.id.tv_description)
  TextView     tvDescription;
  @Bind(R.id.photo_layout)
  PhotoLayout  photoLayout;
  @Bind(R.id.btn_quit)
  Button       btnQuit;
  /**
   * Created in onInfoLoaded; block-state changes call notifyDataSetChanged on it to redraw labels.
   */
  private DefaultDataSource photoSource;
  private Member owner;
  private DetailGroup group;
  /**
   * Set to true only in onInfoLoaded, when the owner's id matches the host user's id.
   */
  private boolean     bIsOwner       = false;
  private String      groupId;
  /**
   * Ids are stored as strings. Null means not loaded yet; a failed fetch leaves an empty set.
   */
  private HashSet<String> blockedMemberIds;

  @Override
  protected int onInitLayout()
  {
    return R.layout.activity_group_info;
  }

  @Override
  protected void onInitToolbar(@Nullable Titlebar toolbar)
  {
    assert toolbar != null;

    toolbar.arrowAsBack(this, "群信息");
  }

  @Override
  protected void onInitView(Bundle savedInstanceState)
  {
    ButterKnife.bind(this);

    // The button stays hidden unless onInfoLoaded finds the host is the owner.
    btnQuit.setVisibility(View.GONE);

    groupId = getIntent().getStringExtra(INTENT_GROUP_ID);
    GroupManager gMgr = new GroupManagerImpl();
    // Details come back through GetGroupInfoCallback, whether the manager finds them locally or on
    // the network.
    gMgr.getGroupLocalOrNet(groupId, new GetGroupInfoCallback(this));
  }


  @OnClick({R.id.btn_quit, R.id.btn_clear_message})
  public void onClick(View v)
  {
    // Any id other than btn_clear_message is the quit button, which dissolves or quits depending
    // on bIsOwner.
    if (v.getId() == R.id.btn_clear_message)
    {
      DialogUtils.showBottomDialog(this, "确定清空记录", new OnActionListener()
      {
        @Override
        public void onAction(View v, int actionIndex)
        {
          // Every action index clears all messages of the conversation keyed by groupId.
          EMClient.getInstance().chatManager().getConversation(groupId).clearAllMessages();
        }
      });
    }
    else
    {
      if (bIsOwner)
        showDeleteGroupOptions();
      else
        showQuitGroupOptions();
    }
  }

  private void showQuitGroupOptions()
  {
    DialogUtils.showBottomDialog(this, "确认退出群聊", new OnActionListener()
    {
      @Override
      public void onAction(View v, int actionIndex)
      {
        // The progress indicator stays up until QuitCallback dismisses it.
        showProgress(R.string.operating);
        GroupManager gMgr = new GroupManagerImpl();
        gMgr.quitGroup(groupId, new QuitCallback(GroupInfoActivity.this));
      }
    });
  }

  private void showDeleteGroupOptions()
  {
    DialogUtils.showBottomDialog(this, "确认解散群组", new OnActionListener()
    {
      @Override
      public void onAction(View v, int actionIndex)
      {
        showProgress(R.string.operating);
        GroupManager gMgr = new GroupManagerImpl();
        // DeleteCallback also takes the group id so it can post the delete event even after the
        // activity is gone.
        gMgr.deleteGroup(groupId, new DeleteCallback(GroupInfoActivity.this, groupId));
      }
    });
  }

  private void onInfoLoaded(DetailGroup group)
  {
    if (group != null)
    {
      this.group = group;

      tvGroupId.setText(String.format(Locale.getDefault(), "%d", group.getId()));
      tvName.setText(group.getName());
      tvMembers.setText(String.format(Locale.getDefault(), "%d", group.getUser_count()));
      tvDescription.setText(group.getDescription());

      owner = group.getOwner();
      // The owner's member id is compared with the host's user id to decide ownership.
      if (owner != null && owner.getId() == User.getHost().getUser_id())
      {
        btnQuit.setVisibility(View.VISIBLE);
        btnQuit.setText("解散群组");
        bIsOwner = true;

        GroupManager gMgr = new GroupManagerImpl();
        // The blocked-user fetch uses the numeric id from the details, not the intent string.
        gMgr.getBlockedUsersOfGroup(group.getId(), new GetBlockedUsersCallback(this));
      }

      photoLayout.setImageViewFactory(new DefaultImageViewFactory());
      // Six columns with 8dp spacing in pixels. At density 1.5 that is 12 px, and at 2.0 it is 16
      // px; the int cast truncates fractions.
      photoLayout.setLayoutManager(new PhotoLayout.GridLayoutManager(6, (int) (8 * getResources().getDisplayMetrics().density)));
      photoLayout.setDataSource(photoSource = new DefaultDataSource(group.getMembers()));
      photoLayout.setOnItemClickListener(new PhotoLayout.OnItemClickListener()
      {
        @Override
        public void onItemClick(ImageView child, int position)
        {
          Member item = photoSource.getItem(position);
          // Only an owner tapping another member gets the options dialog. Every other tap opens
          // the member's profile.
          if (bIsOwner && owner != null && owner.getId() != item.getId())
          {
            showGroupOwnerOptions(item);
          }
          else
            UserInfoActivity.view(GroupInfoActivity.this, "" + item.getId());
        }
      });
    }
  }

  private void showGroupOwnerOptions(final Member member)
  {
    final int memberId = member.getId();

    // Until the blocked list has loaded, an owner's tap falls back to opening the profile.
    if (isBlockUsersHasBeenLoaded())
    {
      // The blocked state is captured when the dialog opens, and the chosen action follows that
      // snapshot.
      final boolean blocked = isBlockedUser(memberId);
      DialogUtils.showBottomDialog(this, new String[]{"查看资料", blocked ? "解除禁言" : "禁言此用户"}, new OnActionListener()
      {
        @Override
        public void onAction(View v, int actionIndex)
        {
          // Index 0 views the profile; any other index toggles the block.
          if (actionIndex == 0)
            UserInfoActivity.view(GroupInfoActivity.this, "" + memberId);
          else
          {
            showProgress(R.string.operating);
            GroupManager gMgr = new GroupManagerImpl();
            if (blocked)
              gMgr.unblockUser(group, member, new BlockCallback(GroupInfoActivity.this, memberId, false));
            else
              gMgr.blockUser(group, member, new BlockCallback(GroupInfoActivity.this, memberId, true));
          }
        }
      });
    }
    else
      UserInfoActivity.view(this, "" + memberId);
  }

  private boolean isBlockUsersHasBeenLoaded()
  {
    return blockedMemberIds != null;
  }

  private boolean isBlockedUser(int memberId)
  {
    // Ids are compared as strings, so member 42 is looked up as "42".
    return blockedMemberIds.contains("" + memberId);
  }

  private void setMemberUnblocked(int memberId)
  {
    // The grid redraws only when the set actually changed, so repeating a result causes no redraw.
    boolean removed = blockedMemberIds.remove("" + memberId);
    if (removed)
      photoSource.notifyDataSetChanged();
  }

  private void setMemberBlocked(int memberId)
  {
    boolean added = blockedMemberIds.add("" + memberId);
    if (added)
      photoSource.notifyDataSetChanged();
  }

  private static class GetBlockedUsersCallback extends RefCallback<GroupInfoActivity, List<String>>
  {

    public GetBlockedUsersCallback(GroupInfoActivity activity)
    {
      super(activity);
    }

    @Override
    protected void onCall(GroupInfoActivity sender, List<String> result, String exception)
    {
      if (sender != null && !sender.isFinishing())
      {
        if (result != null)
        {
          // The result is a list of blocked member ids. It is copied into a set and the grid is
          // redrawn to show labels.
          sender.blockedMemberIds = new HashSet<>(result);
          sender.photoSource.notifyDataSetChanged();
        }
        else
          sender.blockedMemberIds = new HashSet<>(0);
      }
    }
  }

  private static class BlockCallback extends RefCallback<GroupInfoActivity, Void>
  {
    /**
     * The block flag selects which set update and success toast apply.
     */
    private final int     memberId;
    private final boolean block;

    public BlockCallback(GroupInfoActivity activity, int memberId, boolean block)
    {
      super(activity);
      this.memberId = memberId;
      this.block = block;
    }

    @Override
    protected void onCall(GroupInfoActivity sender, Void result, String exception)
    {
      if (sender != null && !sender.isFinishing())
      {
        sender.dismissProgress();
        // On failure, the exception text itself is shown as the toast.
        if (exception == null)
        {
          if (block)
          {
            sender.setMemberBlocked(memberId);
            sender.toast("禁言成功");
          }
          else
          {
            sender.setMemberUnblocked(memberId);
            sender.toast("解禁成功");
          }
        }
        else
          sender.toast(exception);
      }
    }
  }

  private static class DeleteCallback extends RefCallback<GroupInfoActivity, Boolean>
  {
    private String emGroupId;

    public DeleteCallback(GroupInfoActivity activity, String emGroupId)
    {
      super(activity);
      this.emGroupId = emGroupId;
    }

    @Override
    protected void onCall(GroupInfoActivity sender, Boolean result, String exception)
    {
      if (sender != null && !sender.isFinishing())
      {
        sender.dismissProgress();
        if (result)
        {
          sender.toast("删除成功");
          // After a successful dissolve, the activity closes.
          sender.finish();
        }
        else
          sender.toast(exception);
      }

      // This runs even when the activity is gone: the notifier is reset and UIGroupDeleteEvent is
      // posted with the group id for any subscribers.
      if (result)
      {
        EaseUI.getInstance().getNotifier().reset();
        EventBus.getDefault().post(new UIGroupDeleteEvent(emGroupId));
      }
    }
  }

  private static class QuitCallback extends RefCallback<GroupInfoActivity, Boolean>
  {
    public QuitCallback(GroupInfoActivity activity)
    {
      super(activity);
    }

    @Override
    protected void onCall(GroupInfoActivity sender, Boolean result, String exception)
    {
      if (sender != null && !sender.isFinishing())
      {
        sender.dismissProgress();
        // Quitting only shows a toast; the activity stays open.
        sender.toast(result ? "退群成功" : exception);
      }
    }
  }

  /**
   * A non-static inner class, so onDisplay can read the activity's bIsOwner, owner and blocked
   * set.
   */
  public class DefaultDataSource extends PhotoLayout.DataSource
  {
    private List<Member> members;

    public DefaultDataSource(List<Member> members)
    {
      this.members = members;
    }

    @Override
    public boolean clickable(int position)
    {
      return true;
    }

    @Override
    public int getCount()
    {
      // A null member list shows zero cells.
      return members != null ? members.size() : 0;
    }

    @Override
    public void onDisplay(ImageView imageView, int position)
    {
      // The cast holds because the grid's DefaultImageViewFactory creates LabelImageView cells.
      LabelImageView labelImageView = (LabelImageView) imageView;
      Member member = members.get(position);
      Profile profile = member.getProfile();
      // A member without a profile or avatar URL shows the img_loading drawable.
      if (profile != null && profile.getAvatar() != null)
        ImageDisplay.showUrlAdjustView(labelImageView, profile.getAvatar());
      else
        labelImageView.setImageResource(R.drawable.img_loading);

      // The owner sees a muted label on blocked members. Other users see an owner label on the
      // group owner's cell.
      if (bIsOwner)
      {
        // Before the blocked list loads, the owner's labels are left as they are.
        if (isBlockUsersHasBeenLoaded())
        {
          if (isBlockedUser(member.getId()))
          {
            labelImageView.setLabelEnabled(true);
            labelImageView.setLabel("已禁言");
          }
          else
            labelImageView.setLabelEnabled(false);
        }
      }
      else
      {
        if (owner != null && member.getId() == owner.getId())
        {
          labelImageView.setLabelEnabled(true);
          labelImageView.setLabel("群主");
        }
      }
    }

    /**
     * Used by the grid's click listener to map a tapped position to its member.
     */
    private Member getItem(int position)
    {
      return members.get(position);
    }
  }

  private static class GetGroupInfoCallback extends RefCallback<GroupInfoActivity, DetailGroup>
  {
    public GetGroupInfoCallback(GroupInfoActivity activity)
    {
      super(activity);
    }

    @Override
    protected void onCall(GroupInfoActivity sender, DetailGroup result, String exception)
    {
      if (sender != null && !sender.isFinishing())
      {
        // A null exception passes the result to onInfoLoaded, which ignores a null group.
        if (exception == null)
        {
          sender.onInfoLoaded(result);
        }
        else
        {
          sender.toast(exception);
        }
      }
    }
  }

  private static class DefaultImageViewFactory implements PhotoLayout.ImageViewFactory
  {
    @Override
    public ImageView createView(Context context)
    {
      // Every cell is a LabelImageView so onDisplay can set its label.
      return new LabelImageView(context);
    }
  }
}
