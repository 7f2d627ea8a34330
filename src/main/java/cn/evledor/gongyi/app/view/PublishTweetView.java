/*
 * A single callback, invoked once a tweet has been published.
 */
package cn.evledor.gongyi.app.view;

import cn.evledor.gongyi.app.base.BaseView;

public interface PublishTweetView extends BaseView {

    void onTweetPublished();
}
