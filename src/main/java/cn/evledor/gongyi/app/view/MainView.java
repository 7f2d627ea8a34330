/*
 * Callbacks for the main screen: contact red dot and unread counts, session unread messages,
 * delayed progress dismissal, an unfilled-info guide, and first-login fetching finished.
 */
package cn.evledor.gongyi.app.view;

import cn.evledor.gongyi.app.base.BaseView;

public interface MainView extends BaseView {

    void onNewContactRedot(boolean show);

    void onNewContactUnreadCount(int count);

    void onSessionsUnreadMsgCount(int count);

    void dismissProgressInMillis(long delay);

    void showInfoNotFilledGuide();

    void onFirstLoginDataFetchingOperationFinished();

}
