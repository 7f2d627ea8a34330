/*
 * Publishes a friend tweet through FriendTweetsManagerImpl and tells the view it is done right
 * away, without waiting for the server. The outcome is reported later as a toast on the
 * application context, so it still appears after the screen has gone.
 */
package cn.evledor.gongyi.app.presenter.impl;

import android.widget.Toast;

import cn.evledor.gongyi.app.App;
import cn.evledor.gongyi.app.base.BasePresenter;
import cn.evledor.gongyi.app.base.RefCallback;
import cn.evledor.gongyi.app.manager.FriendTweetsManager;
import cn.evledor.gongyi.app.manager.impl.FriendTweetsManagerImpl;
import cn.evledor.gongyi.app.presenter.PublishTweetPresenter;
import cn.evledor.gongyi.app.view.PublishTweetView;

import java.util.List;

public class PublishTweetPresenterImpl
        extends BasePresenter<PublishTweetView>
        implements PublishTweetPresenter {

    public PublishTweetPresenterImpl(PublishTweetView baseView) {
        super(baseView);
    }
    
    @Override
    public void publishTweet(String content, List<String> imagePaths) {
        FriendTweetsManager mgr = new FriendTweetsManagerImpl();
        mgr.publishTweet(content, imagePaths, new PublishCallback(this));
        
        // Runs as soon as the request is handed off, before any result.
        getBaseView().onTweetPublished();
    }
    
    private static class PublishCallback
            extends RefCallback<PublishTweetPresenterImpl, Boolean> {
        
        public PublishCallback(PublishTweetPresenterImpl presenter) {
            super(presenter);
        }
        
        @Override
        protected void onCall(PublishTweetPresenterImpl sender,
                Boolean result, String exception) {
            // The sender is not checked here; the toast uses App.getInstance(), so it still shows
            // once the presenter is destroyed.
            if (result == true) {
                Toast.makeText(App.getInstance(), "动态发表成功", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(App.getInstance(), "动态发表失败, " + exception, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
