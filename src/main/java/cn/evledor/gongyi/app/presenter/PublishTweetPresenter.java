package cn.evledor.gongyi.app.presenter;

import java.util.List;

/**
 * The tweet text and its images are passed together, the images as strings.
 */
public interface PublishTweetPresenter {
	
	/**
	 * 发表说说
	 * 
	 * @param text 说说文本
	 * @param images 图片
	 */
	public void publishTweet(String text, List<String> images);
	
}
