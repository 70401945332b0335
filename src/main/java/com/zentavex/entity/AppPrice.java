/*
 * Holds one membership offer as the pay list shows it: duration text that the months are parsed
 * from, the price as text, and the card image.
 */
package com.zentavex.entity;

import android.graphics.Bitmap;

/**
 * 会员价格：使用时长、价格及卡片图片
 */
public class AppPrice {

	private String useTime;
	private String price;
	private Bitmap buyImg;

	public String getUseTime() {
		return useTime;
	}
	public void setUseTime(String useTime) {
		this.useTime = useTime;
	}
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public Bitmap getBuyImg() {
		return buyImg;
	}
	public void setBuyImg(Bitmap buyImg) {
		this.buyImg = buyImg;
	}
}
