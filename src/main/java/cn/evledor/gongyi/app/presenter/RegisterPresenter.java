/*
 * Declares registration steps: requesting an SMS code with phone and password, verifying the code,
 * and setting avatar path, name, gender, age and sign. A separate registerUserFinally call
 * completes the registration.
 */
package cn.evledor.gongyi.app.presenter;

public interface RegisterPresenter {
	
	public void requestSmsCode(String phone, String password);
	public void verifySmsCode(String smsCode);
	public void setProfileAvatarPath(String imgPath);
	public void setProfileName(String name);
	public void setProfileGender(int gender);
	public void setProfileAge(int age);
	public void setProfileSign(String sign);
	public void registerUserFinally();

}
