/*
 * Represents an account and converts it to and from a flat JSON string. normalJson writes the
 * fields, fillNormal reads back only the keys that are present, and copy chains the two to build a
 * new User. A static cache holds the host user: getHost loads it from AuthenticationManagerImpl
 * the first time, unless setHost stored one earlier. toEaseUser maps the id, nickname and avatar
 * into the chat UI's user type.
 */
package cn.evledor.gongyi.app.model;

import cn.evledor.gongyi.app.manager.impl.AuthenticationManagerImpl;
import cn.evledor.gongyi.app.utils.CommonUtils;

import com.hyphenate.easeui.domain.EaseUser;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

	private int user_id;
	private String access_token;
	private String phone;
	private String password;
	private String nickname;
	private int age;
	private int sex;
	private String self_intro;
	private String avatar;
	private String hours;
	
	/* cache host user */
	private static User _sHost;
	
	public void setUser_id(int user_id){
		this.user_id = user_id;
	}
	public int getUser_id(){
		return user_id;
	}
	public void setAccess_token(String access_token){
		this.access_token = access_token;
	}
	public String getAccess_token(){
		return access_token;
	}
	public void setNickname(String nickname){
		this.nickname = nickname;
	}
	public String getNickname(){
		return nickname;
	}
	public void setSex(int sex){
		this.sex = sex;
	}
	public int getSex(){
		return sex;
	}
	public void setSelf_intro(String self_intro){
		this.self_intro = self_intro;
	}
	public String getSelf_intro(){
		return self_intro;
	}
	public void setAge(int age){
		this.age = age;
	}
	public int getAge(){
		return age;
	}
	public void setAvatar(String avatar){
		this.avatar = avatar;
	}
	public String getAvatar(){
		return avatar;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getHours() {
		return hours;
	}
	public void setHours(String hours) {
		this.hours = hours;
	}
	
	/**
	 * The numeric id becomes the chat username as a decimal string, so 42 gives "42". The index
	 * letter comes from CommonUtils.getFirstLetter applied to the nickname.
	 */
	public EaseUser toEaseUser(){
		EaseUser easeUser = new EaseUser(String.valueOf(user_id));
		easeUser.setInitialLetter(CommonUtils.getFirstLetter(nickname));
		easeUser.setNick(nickname);
		easeUser.setAvatar(avatar);
		return easeUser;
	}
	
	/**
	 * Updates fields in place instead of resetting them, so a missing key leaves the current value
	 * as it is. If the input can't be parsed, the stack trace is printed and the object stays
	 * unchanged.
	 */
	public void fillNormal(String jsonString){
		JSONObject json = null;
		try {
			json = new JSONObject(jsonString);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		String val = null;
		int idVal = -1;
		
		// -1 marks a key that is missing or not numeric, so a stored value of -1 for user_id, sex
		// or age is skipped as well.
		idVal = json.optInt("user_id", -1);
		if(idVal != -1) {
			setUser_id(idVal);
		}
		// The null fallback tells an absent key apart from a present one, so an absent key leaves
		// the field as it was.
		val = json.optString("access_token", null);
		if(val != null){
			setAccess_token(val);
		}
		val = json.optString("phone", null);
		if(val != null){
			setPhone(val);
		}
		val = json.optString("password", null);
		if(val != null){
			setPassword(val);
		}
		val = json.optString("nickname", null);
		if(val != null){
			setNickname(val);
		}
		idVal = json.optInt("sex", -1);
		if(idVal != -1) {
			setSex(idVal);
		}
		val = json.optString("self_intro", null);
		if(val != null){
			setSelf_intro(val);
		}
		idVal = json.optInt("age", -1);
		if(idVal != -1) {
			setAge(idVal);
		}
		val = json.optString("avatar", null);
		if(val != null){
			setAvatar(val);
		}
		val = json.optString("hours", null);
		if(val != null){
			setHours(val);
		}
	}
	
	/**
	 * putOpt skips null values, so null string fields are left out of the JSON. The int fields are
	 * always written, including 0. If a put fails, the object built so far is still returned.
	 */
	public String normalJson() {
		JSONObject json = new JSONObject();
		try {
			json.putOpt("user_id", user_id);
			json.putOpt("access_token", access_token);
			json.putOpt("phone", phone);
			json.putOpt("password", password);
			json.putOpt("nickname", nickname);
			json.putOpt("age", age);
			json.putOpt("sex", sex);
			json.putOpt("self_intro", self_intro);
			json.putOpt("avatar", avatar);
			json.putOpt("hours", hours);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
	
	/**
	 * copy from current User
	 */
	public User copy() {
		// The copy is built by writing this object to JSON and parsing it back, so only the ten
		// JSON fields carry over. Because fillNormal skips -1, an int field holding -1 arrives in
		// the copy as 0.
		String normalJson = normalJson();
		User user = new User();
		user.fillNormal(normalJson);
		return user;
	}
	
	public static User getHost() {
		// The lookup runs only while the cache is null. If it returns null, the next call tries
		// again.
		if(_sHost == null) {
			_sHost = new AuthenticationManagerImpl().getHostUser();
		}
		return _sHost;
	}
	
	/**
	 * Replaces the cached host. Passing null makes the next getHost load it again.
	 */
	public static void setHost(User user) {
		_sHost = user;
	}
	
}
