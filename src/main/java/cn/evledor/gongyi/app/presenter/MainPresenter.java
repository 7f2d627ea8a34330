/*
 * Declares two checks: whether the host's info is filled, and first login.
 */
package cn.evledor.gongyi.app.presenter;

public interface MainPresenter {
	public void checkHostInfoFilled();
	public void checkFirstLogin();
}
