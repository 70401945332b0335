/*
 * Plain holder for one recommended-app entry: an image resource id, a display name and the apk
 * download path. The fields are set either through the three-argument constructor or through the
 * setters.
 */
package com.zentavex.entity;

public class AppRecommend {
	/**
	 * imgResId:单元的ImageView的id
	 */
	private int imgResId;
	/**
	 * 单元名字
	 */
	private String appname;
	/**
	 * apk下载路径
	 */
	private String apkname;
	/**
	 * Leaves imgResId at 0 and both strings null until the setters run.
	 */
	public AppRecommend(){
		
	}
	public AppRecommend(int imgResId, String appname,String apkname) {
		super();
		this.imgResId = imgResId;
		this.appname = appname;
		this.apkname = apkname;
	}
	public String getApkname() {
		return apkname;
	}
	public void setApkname(String apkname) {
		this.apkname = apkname;
	}
	public int getImgResId() {
		return imgResId;
	}
	public void setImgResId(int imgResId) {
		this.imgResId = imgResId;
	}
	public String getAppname() {
		return appname;
	}
	public void setAppname(String appname) {
		this.appname = appname;
	}
}
