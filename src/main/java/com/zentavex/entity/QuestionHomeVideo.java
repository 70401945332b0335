/*
 * Carries the data shown for one question-explanation video: a thumbnail bitmap plus string
 * fields, including the question number, maker, duration and evaluation. getTime formats the
 * duration for display, and toString dumps every field.
 */
package com.zentavex.entity;

import android.graphics.Bitmap;

/**
 * 
 * 类描述:习题解析视频封装类
 */
public class QuestionHomeVideo {

	private Bitmap bmp;
	private String questionno;
	private String qname;
	private String purl;
	private String describe;
	private String maker;
	private String duration;
	private String clickno;
	private String evaluationno;
	private String evaluation;
	
	public Bitmap getBmp() {
		return bmp;
	}
	public void setBmp(Bitmap bmp) {
		this.bmp = bmp;
	}
	public String getQuestionno() {
		return questionno;
	}
	public void setQuestionno(String questionno) {
		this.questionno = questionno;
	}
	public String getQname() {
		return qname;
	}
	public void setQname(String qname) {
		this.qname = qname;
	}
	public String getPurl() {
		return purl;
	}
	public void setPurl(String purl) {
		this.purl = purl;
	}
	public String getDescribe() {
		return describe;
	}
	public void setDescribe(String describe) {
		this.describe = describe;
	}
	public String getMaker() {
		return maker;
	}
	public void setMaker(String maker) {
		this.maker = maker;
	}
	public String getDuration() {
		return duration;
	}
	public void setDuration(String duration) {
		this.duration = duration;
	}
	public String getClickno() {
		return clickno;
	}
	public void setClickno(String clickno) {
		this.clickno = clickno;
	}
	public String getEvaluationno() {
		return evaluationno;
	}
	public void setEvaluationno(String evaluationno) {
		this.evaluationno = evaluationno;
	}
	public String getEvaluation() {
		return evaluation;
	}
	public void setEvaluation(String evaluation) {
		this.evaluation = evaluation;
	}
	
	/**
	 * Treats duration as whole seconds and pads minutes and seconds to two digits. "125" gives
	 * 02:05, and 6000 or more seconds give three-digit minutes. A null or non-numeric duration
	 * makes parseInt throw NumberFormatException.
	 */
	public String getTime(){
		int time=Integer.parseInt(duration);
		int m=time/60;
		int s=time%60;
		String minute=m< 10? "0"+m : ""+m;
		String second= s<10?"0"+s:""+s;
		return "视频时长   "+minute+":"+second;
	}
	
	/**
	 * The bitmap appears through its own toString, not its pixels.
	 */
	@Override
	public String toString() {
		return "QuestionHomeVideo [questionno=" + questionno + ", qname="
				+ qname + ", purl=" + purl + ", describe=" + describe
				+ ", maker=" + maker + ", duration=" + duration + ", clickno="
				+ clickno + ", evaluationno=" + evaluationno + ", evaluation="
				+ evaluation + ", bmp=" + bmp + "]";
	}
}
