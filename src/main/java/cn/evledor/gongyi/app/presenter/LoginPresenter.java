/*
 * Declares a single login action that takes a phone number and a password.
 */
package cn.evledor.gongyi.app.presenter;

public interface LoginPresenter {
	
	public void login(String phone, String password);
	
}
