/*
 * Holds the account data of one user and is built either empty or from a username and password.
 * Only canLogin has logic: it checks both strings for null or empty through TextUtils. The
 * extension is held both as the extProp text and as a UserExtension object, and setting one does
 * not change the other.
 */
package com.garrevan.lib.domain;

import android.text.TextUtils;

/**
 * The logged-in account and its profile.
 */
public class User {
	private String username;
	/**
	 * canLogin only checks that this is non-empty, not what form it takes.
	 */
	private String password;
	private String APIkey;
	private String nickname;
	private String avatar;
	private String headPhoto;
	private String photoName;
	private String email;
	private String telephone;
	private String subscribe;
	private String extProp;
	private UserExtension userExtent;
	private int userType;

	public User() {
	}

	/**
	 * Leaves every other field null and userType at 0.
	 */
	public User(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getAPIkey() {
		return APIkey;
	}

	public void setAPIkey(String APIkey) {
		this.APIkey = APIkey;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getHeadPhoto() {
		return headPhoto;
	}

	public void setHeadPhoto(String headPhoto) {
		this.headPhoto = headPhoto;
	}

	public String getPhotoName() {
		return photoName;
	}

	public void setPhotoName(String photoName) {
		this.photoName = photoName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getSubscribe() {
		return subscribe;
	}

	public void setSubscribe(String subscribe) {
		this.subscribe = subscribe;
	}

	public String getExtProp() {
		return extProp;
	}

	public void setExtProp(String extProp) {
		this.extProp = extProp;
	}

	public UserExtension getUserExtent() {
		return userExtent;
	}

	public void setUserExtent(UserExtension userExtent) {
		this.userExtent = userExtent;
	}

	public int getUserType() {
		return userType;
	}

	/**
	 * Both setUserType(int) and setUserType(Integer) exist. An int argument picks this overload,
	 * and a boxed Integer, including null, picks the other.
	 */
	public void setUserType(int userType) {
		this.userType = userType;
	}

	/** A missing type (null) counts as 0. */
	public void setUserType(Integer userType) {
		this.userType = userType == null ? 0 : userType;
	}

	/** A user can log in (again) when both the username and the md5 password are known. */
	public boolean canLogin() {
		// TextUtils.isEmpty is true for null and for "", so a missing username or password makes
		// this false. A blank " " still counts as present.
		return !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password);
	}
}
