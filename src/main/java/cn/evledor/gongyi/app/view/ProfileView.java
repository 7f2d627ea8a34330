/*
 * Receives the updated user when the host's profile info changes.
 */
package cn.evledor.gongyi.app.view;

import cn.evledor.gongyi.app.base.BaseView;
import cn.evledor.gongyi.app.model.User;

public interface ProfileView extends BaseView {

    void onHostInfoUpdated(User user);

}
