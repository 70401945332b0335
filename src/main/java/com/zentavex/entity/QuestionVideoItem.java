/*
 * Holds one video entry in public fields and derives its file name from them.
 */
package com.zentavex.entity;

import android.graphics.Bitmap;

/*
 * QuestionVideoItem 视频信息主题
 */
public class QuestionVideoItem {
	public String queId; // 视频编号
	public String queVideoImgPath; // 视频图片
	public Bitmap queVideoBm; // 视频图片
	public String queVideoTime;
	public String queVideoProducer; // 制造商

	/**
	 * 获取视频下载的连接
	 */
	public String getVideoLink() {
		// Joins the id and producer with an underscore and adds .mp4, so id 12 and producer abc
		// give 12_abc.mp4. A null field appears as the text null.
		return new StringBuffer().append(this.queId).append("_").append(this.queVideoProducer).append(".mp4").toString();
	}
}
