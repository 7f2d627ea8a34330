/*
 * Lists chat conversations with a label for an empty list and a banner for a lost chat connection.
 * SessionsPresenterImpl gets this fragment as its view; after the view loads it is asked to load
 * sessions and then reports back through onSessionsUpdated and the connection and account
 * callbacks. A tap opens ChatActivity for that conversation, and a long press offers deletion,
 * after which the presenter refreshes. The list is refreshed again each time the fragment is
 * shown, or when the host calls refresh.
 */
package cn.evledor.gongyi.app.view.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import cn.evledor.gongyi.R;
import cn.evledor.gongyi.app.base.BaseFragment;
import cn.evledor.gongyi.app.presenter.SessionsPresenter;
import cn.evledor.gongyi.app.presenter.impl.SessionsPresenterImpl;
import cn.evledor.gongyi.app.utils.CommonUtils;
import cn.evledor.gongyi.app.utils.DialogUtils;
import cn.evledor.gongyi.app.view.SessionsView;
import cn.evledor.gongyi.app.view.activity.ChatActivity;
import cn.evledor.gongyi.app.widget.OnActionListener;

import com.hyphenate.chat.EMConversation;
import com.hyphenate.easeui.widget.EaseConversationList;

import java.util.ArrayList;
import java.util.List;

public class SessionsFragment extends BaseFragment<SessionsPresenter>
        implements SessionsView {

    private EaseConversationList mLvSessions;
    /**
     * Backing list handed to EaseConversationList.init in onViewDidLoad; it is updated in place,
     * and long-press positions index into it.
     */
    private ArrayList<EMConversation> mSessionsList;
    private View mTvEmpty, mTvErrorNet;

    @Override
    protected int onInitLayout() {
        return R.layout.fragment_sessions;
    }

    @Override
    protected void onInitView(View view, Bundle savedInstanceState) {

        mLvSessions = (EaseConversationList) view.findViewById(R.id.sessions_list);
        mLvSessions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EMConversation session = mLvSessions.getItem(position);
                // 1: single chat, 2: group chat
                int chatType = 1;
                EMConversation.EMConversationType type = session.getType();
                if (type == EMConversation.EMConversationType.GroupChat) {
                    chatType = 2;
                }
                showActivity(ChatActivity.class,
                        ChatActivity.args(session.getUserName(), chatType),
                        false);
            }
        });
        mLvSessions.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press, so no click follows it.
                showOptions(mSessionsList.get(position));
                return true;
            }
        });
        mTvErrorNet = view.findViewById(R.id.tv_error_net);
        mTvEmpty = view.findViewById(R.id.tv_empty);
    }

    private void showOptions(final EMConversation conv) {
        // Shows one "删除" option; choosing it deletes the conversation through the presenter and
        // then asks for a refresh so the list drops it.
        DialogUtils.showBottomDialog(getContext(), "删除", new OnActionListener() {
            @Override
            public void onAction(View v, int action) {
                getPresenter().deleteSession(conv);
                getPresenter().refreshSessions();
            }
        });
    }

    @Override
    protected SessionsPresenter onInitPresenter() {
        return new SessionsPresenterImpl(this);
    }

    @Override
    protected void onViewDidLoad() {
        // The list is created here rather than in onInitView, so it exists only from this point
        // on.
        mLvSessions.init(mSessionsList = new ArrayList<>());
        getPresenter().loadSessions();
        // Refreshes the widget a second time after a delay of 100 ms, besides the refresh in
        // onSessionsUpdated.
        mLvSessions.postDelayed(new Runnable() {
            @Override
            public void run() {
                mLvSessions.refresh();
            }
        }, 100);
    }

    @Override
    public void onSessionsUpdated(List<EMConversation> sessions) {
        mSessionsList.clear();
        // Refills the list the widget holds, then redraws it; an empty result shows the empty
        // label.
        mSessionsList.addAll(sessions);
        mLvSessions.refresh();

        mTvEmpty.setVisibility(CommonUtils.isEmpty(sessions) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Each time the fragment is shown again, the sessions are reloaded through the presenter.
        if (!hidden) getPresenter().refreshSessions();
    }

    @Override
    public void onChatNetConnected() {
        // Hides the network banner when the chat connection is restored; onChatNetDisconnected
        // shows it.
        mTvErrorNet.setVisibility(View.GONE);
    }

    @Override
    public void onChatNetDisconnected() {
        mTvErrorNet.setVisibility(View.VISIBLE);
    }

    @Override
    public void onHostChatUserRemoved() {
        DialogUtils.showInfoDialog();
    }

    @Override
    public void onHostChatKickedOut() {
        DialogUtils.showInfoDialog();
    }

    /**
     * Lets the host ask for a session reload through the presenter without going through
     * show/hide.
     */
    public void refresh() {
        getPresenter().refreshSessions();
    }
}
