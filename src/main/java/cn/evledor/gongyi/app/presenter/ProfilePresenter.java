/*
 * Declares profile editing: filling user info, updating name, gender, age and self-introduction,
 * and uploading an avatar from a path. It also reads back the birthdate and the avatar.
 */
package cn.evledor.gongyi.app.presenter;

import java.util.Calendar;

public interface ProfilePresenter {
	public void fillUserInfo();
	public void updateName(String name);
	public void updateGender(int gender);
	public void updateAge(int age);
	public void updateSelfIntro(String selfIntro);
	public void uploadAvatar(String path);
	public Calendar getBirthdate();
	public String getUserAvatar();
}
