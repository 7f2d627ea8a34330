/*
 * Edits the host user's profile. Every field change goes through updateUserInfo as a one-entry
 * map, and UpdateInfoCallback writes the value into the static User.getHost() on success. Whatever
 * the result, the view is refreshed from that host object, so after a failure it shows the stored
 * values again. An avatar change takes two requests: the upload returns a URI, which is then saved
 * with updateUserInfo under the "avatar" key.
 */
package cn.evledor.gongyi.app.presenter.impl;

import cn.evledor.gongyi.R;
import cn.evledor.gongyi.app.base.BasePresenter;
import cn.evledor.gongyi.app.base.RefCallback;
import cn.evledor.gongyi.app.manager.UserManager;
import cn.evledor.gongyi.app.manager.impl.UserManagerImpl;
import cn.evledor.gongyi.app.model.User;
import cn.evledor.gongyi.app.presenter.ProfilePresenter;
import cn.evledor.gongyi.app.view.ProfileView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * 当请求修改用户头像成功时, 收到 {@link ProfileView#onHostInfoUpdated(User)}消息 <br>
 * 当修改用户信息成功时, 也收到 {@link ProfileView#onHostInfoUpdated(User)}消息
 */
public class ProfilePresenterImpl extends BasePresenter<ProfileView>
        implements ProfilePresenter {

    public ProfilePresenterImpl(ProfileView baseView) {
        super(baseView);
    }

    @Override
    public void fillUserInfo() {
        getBaseView().onHostInfoUpdated(User.getHost());
    }
    
    @Override
    public void uploadAvatar(String avatarPath) {
        getBaseView().showProgress(R.string.images_uploading);
        UserManager mgr = new UserManagerImpl();
        mgr.uploadAvatar(
                User.getHost().getAccess_token(),
                avatarPath,
                new UploadAvatarCallback(this));
    }

    @Override
    public void updateGender(int gender) {
        updateUserInfo("sex", gender);
    }

    @Override
    public Calendar getBirthdate() {
        Calendar calendar = Calendar.getInstance();
        // Derives a birth date from the stored age alone: today minus age years. An age of 25
        // gives today's month and day 25 years back.
        calendar.add(Calendar.YEAR, -User.getHost().getAge());
        return calendar;
    }
    
    @Override
    public void updateAge(int age) {
        updateUserInfo("age", age);
    }

    @Override
    public void updateName(String name) {
        updateUserInfo("username", name);
    }

    @Override
    public void updateSelfIntro(String selfIntro) {
        updateUserInfo("self_intro", selfIntro);
    }

    @Override
    public String getUserAvatar() {
        return User.getHost().getAvatar();
    }
    
    /**
     * The key is used both as the server field name and, in the callback, to pick which host
     * setter receives the value. A key with no matching branch is sent but never stored locally.
     */
    private void updateUserInfo(String key, Object val) {
        getBaseView().showProgress(R.string.updating);
        UserManager mgr = new UserManagerImpl();
        // The map has capacity 1 because each request carries exactly one field.
        Map<String, Object> updateMap = new HashMap<String, Object>(1);
        updateMap.put(key, val);
        mgr.updateUser(User.getHost().getAccess_token(),
                    updateMap,
                    new UpdateInfoCallback(this, key, val));
    }

    /**
     * {@link #updateUserInfo(String, Object)}
     */
    private static class UpdateInfoCallback
            extends RefCallback<ProfilePresenterImpl, Boolean> {
        
        private final String key;
        private final Object val;
        
        public UpdateInfoCallback(ProfilePresenterImpl sender,
                String key, Object val) {
            super(sender);
            this.key = key;
            this.val = val;
        }

        @Override
        protected void onCall(ProfilePresenterImpl sender,
                Boolean result, String exception) {
            if (sender != null && !sender.isDestroyed()) {
                ProfileView baseView = sender.getBaseView();
                baseView.dismissProgress();
                if (result == true) {
                    // 更改静态变量
                    if ("username".equals(key)) {
                        User.getHost().setNickname((String)val);
                    } else if ("sex".equals(key)) {
                        User.getHost().setSex((Integer)val);
                    } else if ("age".equals(key)) {
                        User.getHost().setAge((Integer)val);
                    } else if ("self_intro".equals(key)) {
                        User.getHost().setSelf_intro((String)val);
                    } else if ("avatar".equals(key)) {
                        User.getHost().setAvatar((String)val);
                    }
                } else { // failed
                    baseView.toast(exception);
                }
                // Runs after both success and failure, so the view always ends up matching the
                // host object.
                baseView.onHostInfoUpdated(User.getHost());
            }
        }
    }
    
    private static class UploadAvatarCallback 
            extends RefCallback<ProfilePresenterImpl, String> {
        public UploadAvatarCallback(ProfilePresenterImpl presenter) {
            super(presenter);
        }

        @Override
        protected void onCall(ProfilePresenterImpl sender, String avatarURI,
                String exception) {
            if (sender != null && !sender.isDestroyed()) {
                // The avatar takes two requests: upload the file, then save the returned URI on
                // the user record. The second request shows its own progress. A failed upload
                // stops here with its message.
                if (exception == null) {
                    sender.updateUserInfo("avatar", avatarURI);
                } else {
                    // The upload's progress is dismissed here only on failure; on success the
                    // update request takes it over.
                    sender.getBaseView().dismissProgress();
                    sender.getBaseView().toast(exception);
                }
            }
        }
    }
}
