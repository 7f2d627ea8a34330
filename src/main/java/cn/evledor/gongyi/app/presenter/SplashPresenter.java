/*
 * Declares a single check of the logged-in user's state.
 */
package cn.evledor.gongyi.app.presenter;

public interface SplashPresenter {
	 
	public void checkLoginedUserState();
	
}
