/*
 * Describes one question as the lists and screens use it. Its video flag stays as the server's
 * text, and isHasVideo turns that into a boolean by exact match.
 */
package com.zentavex.entity;

import java.io.Serializable;

/**
 * 试题：编号、题型、是否有视频讲解（服务器返回"True"/"False"）及在列表中的位置
 */
public class Question implements Serializable {

	private String questionno;
	private String questiontype;
	private String isHasVideo;
	private int que_Index;

	public String getQuestionno() {
		return questionno;
	}
	public void setQuestionno(String questionno) {
		this.questionno = questionno;
	}
	public String getQuestiontype() {
		return questiontype;
	}
	public void setQuestiontype(String questiontype) {
		this.questiontype = questiontype;
	}
	public String getIsHasVideo() {
		return isHasVideo;
	}
	public void setIsHasVideo(String isHasVideo) {
		this.isHasVideo = isHasVideo;
	}
	public boolean isHasVideo() {
		// Only "True" in exactly that case counts; "true", "False" and null all give false.
		return "True".equals(isHasVideo);
	}
	public int getQue_Index() {
		return que_Index;
	}
	public void setQue_Index(int que_Index) {
		this.que_Index = que_Index;
	}
}
