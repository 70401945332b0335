/*
 * Carries the user's profile from the server: real name, phone, email, and the registration and
 * membership expiry times, all kept as strings with no parsing or checks.
 */
package com.zentavex.entity;

/**
 * 用户信息，时间为服务器返回的秒数字符串
 */
public class UserInfo {

	private String truename;
	private String tel;
	private String email;
	private String regist_time;
	private String validate_time;

	public String getTruename() {
		return truename;
	}
	public void setTruename(String truename) {
		this.truename = truename;
	}
	public String getTel() {
		return tel;
	}
	public void setTel(String tel) {
		this.tel = tel;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getRegist_time() {
		return regist_time;
	}
	public void setRegist_time(String regist_time) {
		this.regist_time = regist_time;
	}
	public String getValidate_time() {
		return validate_time;
	}
	public void setValidate_time(String validate_time) {
		this.validate_time = validate_time;
	}
}
