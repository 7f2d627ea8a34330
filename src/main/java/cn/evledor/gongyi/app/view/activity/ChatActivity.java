/*
 * Runs a one-to-one or group chat screen built from EaseUI widgets: a message list, an input menu
 * with picture and camera items, and a voice recorder. Sending, resending, deleting and the title
 * are handed to a ChatPresenter, which reports back through the ChatView callbacks that refresh
 * the list or close the screen. The target username and chat type travel as intent extras.
 * onInitView reads them to set up the list, and onViewDidLoad reads them again to initialise the
 * presenter. The paging fields isloading, haveMoreData and pagesize are shared by the first load
 * in onConversationInit and by pull-to-refresh. A static counter tracks how many instances are
 * between onCreate and onDestroy.
 */
package cn.evledor.gongyi.app.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;

import cn.evledor.gongyi.R;
import cn.evledor.gongyi.app.base.BaseActivity;
import cn.evledor.gongyi.app.content.LocalResource;
import cn.evledor.gongyi.app.content.imagepicker.ImagePickerActivity;
import cn.evledor.gongyi.app.content.imageviewer.ImageViewerActivity;
import cn.evledor.gongyi.app.model.User;
import cn.evledor.gongyi.app.presenter.impl.ChatPresenter;
import cn.evledor.gongyi.app.presenter.impl.ChatPresenterImpl;
import cn.evledor.gongyi.app.utils.CameraUtils;
import cn.evledor.gongyi.app.utils.CommonUtils;
import cn.evledor.gongyi.app.utils.DialogUtils;
import cn.evledor.gongyi.app.utils.InputUtils;
import cn.evledor.gongyi.app.utils.PermissionUtils;
import cn.evledor.gongyi.app.view.ChatView;
import cn.evledor.gongyi.app.widget.OnActionListener;
import cn.evledor.gongyi.app.widget.Titlebar;

import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.domain.EaseEmojicon;
import com.hyphenate.easeui.widget.EaseChatExtendMenu;
import com.hyphenate.easeui.widget.EaseChatInputMenu;
import com.hyphenate.easeui.widget.EaseChatMessageList;
import com.hyphenate.easeui.widget.EaseVoiceRecorderView;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;
import com.hyphenate.easeui.widget.chatrow.EaseCustomChatRowProvider;

import java.io.File;
import java.util.List;

public class ChatActivity extends BaseActivity<ChatPresenter> implements ChatView {

    // 列表数据加载状态标志位
    protected boolean isloading;
    // 本地是否已经没有更多的消息
    protected boolean haveMoreData;
    // 每页拉取的消息数目
    private int pagesize;
    private EaseChatInputMenu inputMenu;
    private EaseChatMessageList messageListView;
    private EaseVoiceRecorderView voiceRecorderView;
    /**
     * These extra keys are written by args() and read in onInitView, onViewDidLoad and
     * onNewIntent, so they must stay in step.
     */
    public static final String INTENT_TO_CHAT_USERNAME = "intent_to_chat_username";
    public static final String INTENT_CHAT_TYPE = "intent_chat_type";
    /**
     * The request codes share numeric values with the menu item ids: 1 with ITEM_PICTURE and 2
     * with ITEM_TAKE_PIC. onActivityResult tests against the item ids.
     */
    private static final int REQUEST_RECORD_AUDIO = 1;
    private static final int REQUEST_TAKE_PHOTO = 2;
    private static final int ITEM_PICTURE = 1;
    private static final int ITEM_TAKE_PIC = 2;
    private static final int ITEM_LOCATION = 3;
    private AudioRecorderListener audioRecordListener;
    private int chatType;
    /**
     * The count is static, so it is shared by every ChatActivity instance in the process and is
     * readable through getInstanceCount().
     */
    private static int sInstanceCount = 0;

    /**
     * The screen starts idle and assumes older history exists, so the first pull-to-refresh is
     * allowed; history is read in pages of 20 messages.
     */
    public ChatActivity() {
        isloading = false;
        haveMoreData = true;
        pagesize = 20;
    }

    /**
     * Chat type 2 marks a group chat and 1 marks a single chat; onInitView shows sender nicknames
     * only for type 2.
     */
    public static Bundle groupArgs(String groupId) {
        return args(groupId, 2);
    }

    public static Bundle singleArgs(String username) {
        return args(username, 1);
    }

    public static Bundle args(String username, int chatType) {
        Bundle args = new Bundle();
        args.putString(INTENT_TO_CHAT_USERNAME, username);
        args.putInt(INTENT_CHAT_TYPE, chatType);
        return args;
    }

    public static int getInstanceCount() {
        return sInstanceCount;
    }

    @Override
    protected int onInitLayout() {
        return R.layout.activity_chat;
    }

    @Override
    protected void onInitToolbar(@Nullable Titlebar toolbar) {
        assert toolbar != null;
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        String toChatUsername = getIntent().getStringExtra(INTENT_TO_CHAT_USERNAME);
        // A missing type extra falls back to 1, which is a single chat.
        chatType = getIntent().getIntExtra(INTENT_CHAT_TYPE, 1);
        EaseChatMessageList messageListView = (EaseChatMessageList) findViewById(R.id.message_list);
        assert messageListView != null;
        // The provider reports one custom row type, maps every message to type 0 and supplies no
        // row object.
        messageListView.init(toChatUsername, chatType, new EaseCustomChatRowProvider() {
            @Override
            public int getCustomChatRowTypeCount() {
                return 1;
            }

            @Override
            public int getCustomChatRowType(EMMessage message) {
                return 0;
            }

            @Override
            public EaseChatRow getCustomChatRow(EMMessage message, int position, BaseAdapter adapter) {
                return null;
            }
        });
        messageListView.setItemClickListener(new MessageItemListener());
        // Any touch-down on the list hides the soft keyboard and the extend menu. Returning false
        // leaves the event unconsumed, so scrolling and item clicks still work.
        messageListView.getListView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    InputUtils.dismissInputMethod(ChatActivity.this);
                    inputMenu.hideExtendMenuContainer();
                }
                return false;
            }
        });
        if (chatType == 2) {
            messageListView.setShowUserNick(true);
        } else {
            messageListView.setShowUserNick(false);
        }
        messageListView.getSwipeRefreshLayout().setOnRefreshListener(new MyOnRefreshListener());
        // The field must be set before onConversationInit runs, because that method reads
        // this.messageListView rather than the local variable.
        this.messageListView = messageListView;
        EaseChatInputMenu inputMenu = (EaseChatInputMenu) findViewById(R.id.input_menu);
        assert inputMenu != null;
        ChatExtendMenuListener listener = new ChatExtendMenuListener();
        // The ids registered here come back as itemId in ChatExtendMenuListener.onClick. Both
        // items are registered before inputMenu.init() is called.
        inputMenu.registerExtendMenuItem(R.string.attach_picture, R.drawable.ease_chat_image_selector,
                ITEM_PICTURE, listener);
        inputMenu.registerExtendMenuItem(R.string.attach_take_pic, R.drawable.ease_chat_takepic_selector,
                ITEM_TAKE_PIC, listener);
        inputMenu.init();
        inputMenu.setChatInputMenuListener(new ChatInputListener());
        // The touch listener above and onBackPressed read this field, so it has to be assigned
        // before they fire.
        this.inputMenu = inputMenu;
        voiceRecorderView = (EaseVoiceRecorderView) findViewById(R.id.voice_recorder);
        onConversationInit();
    }

    @Override
    protected ChatPresenter onInitPresenter() {
        return new ChatPresenterImpl(this);
    }

    @Override
    protected void onViewDidLoad() {
        String toChatUsername = getIntent().getStringExtra(INTENT_TO_CHAT_USERNAME);
        int chatType = getIntent().getIntExtra(INTENT_CHAT_TYPE, 1);
        getPresenter().init(toChatUsername, chatType);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstanceCount++;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sInstanceCount--;
    }

    /**
     * 初始化会话管理器，将该会话未读信息列表置为已读
     */
    protected void onConversationInit() {
        EMConversation conversation = messageListView.getConversation();
        conversation.markAllMessagesAsRead();
        // 已加载的消息数少于一页时，从数据库多加载一些
        final List<EMMessage> msgs = conversation.getAllMessages();
        int msgCount = msgs != null ? msgs.size() : 0;
        // When fewer than a page is in memory but the database holds more, the gap is topped up.
        // Example: 5 messages loaded, 30 stored, pagesize 20 gives 5 < 30 and 5 < 20, so 15 older
        // messages are loaded starting before the first message's id. With nothing loaded, msgId
        // stays null.
        if (msgCount < conversation.getAllMsgCount() && msgCount < pagesize) {
            String msgId = null;
            if (msgs != null && msgs.size() > 0) {
                msgId = msgs.get(0).getMsgId();
            }
            conversation.loadMoreMsgFromDB(msgId, pagesize - msgCount);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        //保证只有一个聊天页面
        String username = intent.getStringExtra(INTENT_TO_CHAT_USERNAME);
        // If the new intent is for the same chat partner, the current screen is reused. Otherwise
        // this screen finishes and a fresh one starts for the new partner, so only one chat page
        // stays open.
        if (TextUtils.equals(getPresenter().getToChatUsername(), username)) {
            super.onNewIntent(intent);
        } else {
            finish();
            startActivity(intent);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled. A picker result is sent only when exactly one path
        // comes back. A camera result is skipped when no photo path can be resolved.
        if (resultCode == RESULT_OK) {
            if (requestCode == ITEM_PICTURE) {
                List<String> list = ImagePickerActivity.resolveData(data);
                if (list.size() == 1) {
                    getPresenter().sendImageMessage(list.get(0));
                }
            } else if (requestCode == ITEM_TAKE_PIC) {
                String path = CameraUtils.getResultPhotoPath(this, data, "");
                if (path != null) {
                    getPresenter().sendImageMessage(path);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The screen finishes only when the input menu's onBackPressed returns true. Otherwise the
        // press is swallowed without calling super.
        if (inputMenu.onBackPressed()) {
            finish();
        }
    }

    @Override
    public void onInitTitle(String chatName, boolean singleChat) {
        Titlebar toolbar = getToolbar();
        toolbar.setTitle(chatName);
        // Clearing the menu first stops repeated calls from stacking a second set of items on the
        // toolbar.
        toolbar.getMenu().clear();
        if (singleChat) {
            toolbar.inflateMenu(R.menu.menu_chat_info);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    goChatDetailPage();
                    return true;
                }
            });
        } else {
            toolbar.inflateMenu(R.menu.menu_group_info);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    goGroupDetailPage();
                    return true;
                }
            });
        }
    }

    /**
     * 查看聊天信息
     */
    private void goChatDetailPage() {
        Bundle args = new Bundle();
        // For a single chat, the presenter's target username is passed on as the user id.
        // goGroupDetailPage passes the same value as the group id.
        args.putString(ChatInfoActivity.INTENT_USER_ID, getPresenter().getToChatUsername());
        showActivity(ChatInfoActivity.class, args, false);
    }

    private void goGroupDetailPage() {
        Bundle args = new Bundle();
        args.putString(GroupInfoActivity.INTENT_GROUP_ID, getPresenter().getToChatUsername());
        showActivity(GroupInfoActivity.class, args, false);
    }

    @Override
    public void onMessageUpdated(boolean seekToLatest) {
        // seekToLatest jumps the list to the last message; otherwise the list redraws and keeps
        // its current position.
        if (seekToLatest) {
            messageListView.refreshSelectLast();
        } else {
            messageListView.refresh();
        }
    }

    @Override
    public void onMessageReceived() {
        // Shown here, so not counted as unread
        messageListView.getConversation().markAllMessagesAsRead();
        messageListView.refreshSelectLast();
    }

    @Override
    public void onGroupDeleted() {
        finish();
    }

    @Override
    public void onChatFriendDeleted() {
        finish();
    }

    /**
     * Finished recordings go to the presenter together with their duration. The listener is
     * created lazily on the first permitted press-to-speak touch.
     */
    private class AudioRecorderListener implements EaseVoiceRecorderView.EaseVoiceRecorderCallback {

        @Override
        public void onVoiceRecordComplete(String voiceFilePath, int voiceTimeLength) {
            getPresenter().sendVoiceMessage(voiceFilePath, voiceTimeLength);
        }

    }

    private class ChatExtendMenuListener implements EaseChatExtendMenu.EaseChatExtendMenuItemClickListener {

        @Override
        public void onClick(int itemId, View view) {
            if (itemId == ITEM_PICTURE) {
                // Request code 1 equals ITEM_PICTURE, so the result is routed to the picker branch
                // of onActivityResult.
                ImagePickerActivity.pickSingleImage(ChatActivity.this, REQUEST_RECORD_AUDIO);
            } else if (itemId == ITEM_TAKE_PIC) {
                String dir = LocalResource.getAlbumDir();
                File imageDir = new File(dir);
                // The album directory is created first if it does not exist, so the camera has
                // somewhere to write the photo.
                if (!imageDir.exists()) {
                    imageDir.mkdirs();
                }
                // The photo name is the current time in milliseconds, MD5-hashed, cut to its first
                // 7 characters and upper-cased.
                String fileName = "" + System.currentTimeMillis();
                fileName = CommonUtils.md5_32(fileName);
                fileName = fileName.substring(0, 7).toUpperCase();
                // Request code 2 equals ITEM_TAKE_PIC, so the photo result is handled by the
                // camera branch of onActivityResult.
                CameraUtils.takePhoto(ChatActivity.this, dir, fileName, REQUEST_TAKE_PHOTO);
            }
        }

    }

    private class ChatInputListener implements EaseChatInputMenu.ChatInputMenuListener {

        @Override
        public void onSendMessage(String content) {
            getPresenter().sendTextMessage(content);
        }

        @Override
        public void onBigExpressionClicked(EaseEmojicon emojicon) {

        }

        @Override
        public boolean onPressToSpeakBtnTouch(View v, MotionEvent event) {
            // Without permission, the touch is not consumed. A rationale toast is shown only when
            // the system says one is warranted, and then the permission is requested.
            if (PermissionUtils.hasRecordAudioPermission()) {
                if (audioRecordListener == null) {
                    audioRecordListener = new AudioRecorderListener();
                }
                return voiceRecorderView.onPressToSpeakBtnTouch(v, event, audioRecordListener);
            } else {
                if (PermissionUtils.shouldShowRecordAudioReason(ChatActivity.this)) {
                    toast("需要权限来录音");
                }
                PermissionUtils.requestRecordAudioPermission(ChatActivity.this, REQUEST_RECORD_AUDIO);
                return false;
            }
        }

    }

    /**
     * 下拉刷新监听器
     */
    public class MyOnRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

        @Override
        public void onRefresh() {
            // Loading starts 600 ms after the pull gesture.
            messageListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    EaseChatMessageList messageList = messageListView;
                    final EMConversation conversation = messageList.getConversation();
                    final SwipeRefreshLayout swipeRefreshLayout = messageList.getSwipeRefreshLayout();
                    // Older messages are loaded only when the list is scrolled to its first row,
                    // no load is running and more history is expected. Any other case shows a "no
                    // more messages" toast.
                    if (messageList.getListView().getFirstVisiblePosition() == 0 && !isloading && haveMoreData) {
                        List<EMMessage> messages;
                        try {
                            if (chatType == 1) {
                                // Up to pagesize messages older than the first visible item are
                                // read from the database. Any exception stops the spinner and
                                // leaves haveMoreData unchanged.
                                messages = conversation.loadMoreMsgFromDB(messageList.getItem(0).getMsgId(), pagesize);
                            } else {
                                messages = conversation.loadMoreMsgFromDB(messageList.getItem(0).getMsgId(), pagesize);
                            }
                        } catch (Exception e1) {
                            swipeRefreshLayout.setRefreshing(false);
                            return;
                        }
                        // Example: with pagesize 20 and 12 messages returned, the list seeks to
                        // index 11 (the last of the newly added block) and haveMoreData becomes
                        // false. A full 20 keeps it true, and 0 returned also sets it false.
                        if (messages.size() > 0) {
                            messageList.refreshSeekTo(messages.size() - 1);
                            if (messages.size() != pagesize) {
                                haveMoreData = false;
                            }
                        } else {
                            haveMoreData = false;
                        }
                        isloading = false;
                    } else {
                        toast(R.string.no_more_messages);
                    }
                    // The spinner stops on every path that reaches here, whether or not anything
                    // was loaded.
                    swipeRefreshLayout.setRefreshing(false);
                }
            }, 600);
        }
    }

    public class MessageItemListener implements EaseChatMessageList.MessageListItemClickListener {

        @Override
        public void onResendClick(final EMMessage message) {
            // Action index 0 resends the message by its id; any other index deletes it.
            String[] items = {"重发消息", "删除消息"};
            DialogUtils.showBottomDialog(ChatActivity.this, items, new OnActionListener() {
                @Override
                public void onAction(View v, int actionIndex) {
                    if (actionIndex == 0)
                        getPresenter().resendMessage(message.getMsgId());
                    else {
                        getPresenter().deleteMessage(message);
                    }
                }
            });
        }

        @Override
        public boolean onBubbleClick(EMMessage message) {
            // 图片消息打开大图查看，其余消息交给默认处理
            boolean ret = false;
            EMMessage.Type type = message.getType();
            // Image bubbles open the viewer with the body's remote URL and return true. Every
            // other type returns false so the list's default handling applies.
            if (type == EMMessage.Type.IMAGE) {
                EMImageMessageBody msgBody = (EMImageMessageBody) message.getBody();
                ImageViewerActivity.viewImage(ChatActivity.this, msgBody.getRemoteUrl());
                ret = true;
            }
            return ret;
        }

        @Override
        public void onBubbleLongClick(final EMMessage message) {
            // 消息框长按
            if (message.status() != EMMessage.Status.INPROGRESS) {
                DialogUtils.showBottomDialog(ChatActivity.this, "删除消息", new OnActionListener() {
                    @Override
                    public void onAction(View v, int actionIndex) {
                        getPresenter().deleteMessage(message);
                    }
                });
            }
        }

        @Override
        public void onUserAvatarClick(String username) {
            // The host's user id is turned into a string and compared with the avatar's username.
            // A match opens the user's own profile, and anything else opens that user's info page.
            if (("" + User.getHost().getUser_id()).equals(username)) {
                showActivity(ProfileActivity.class, false);
            } else {
                UserInfoActivity.view(ChatActivity.this, username);
            }
        }

        @Override
        public void onUserAvatarLongClick(String username) {
        }
    }
}
