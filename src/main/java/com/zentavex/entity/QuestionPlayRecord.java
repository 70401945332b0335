/*
 * Holds one row of iaskuexe_playrecord (question number, video path and play time) plus a bitmap
 * that the DAO neither reads nor writes, so it must be set separately. getPlaytimeString turns the
 * play time into a padded minutes-and-seconds label.
 */
package com.zentavex.entity;

import android.graphics.Bitmap;

/**
 * 
 * @Description:视频播放记录实体类
 */
public class QuestionPlayRecord {

	private String questionno;
	private String videopath;
	private int playtime;
	private Bitmap bitmap;
	
	public QuestionPlayRecord(){
		
	}
	public QuestionPlayRecord(String questionno,String videopath,int playtime){
		this.questionno=questionno;
		this.videopath=videopath;
		this.playtime=playtime;
	}
	public String getQuestionno() {
		return questionno;
	}
	public void setQuestionno(String questionno) {
		this.questionno = questionno;
	}
	public String getVideopath() {
		return videopath;
	}
	public void setVideopath(String videopath) {
		this.videopath = videopath;
	}
	public int getPlaytime() {
		return playtime;
	}
	public void setPlaytime(int playtime) {
		this.playtime = playtime;
	}
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	public Bitmap getBitmap() {
		return bitmap;
	}
	/**
	 * Play time is taken as milliseconds: 125000 is 125 seconds, so 02:05. The division truncates,
	 * so 125999 also shows 02:05.
	 */
	public String getPlaytimeString(){
		int minute=playtime/1000/60;
		int second=playtime/1000%60;
		String minute1= minute< 10? "0"+minute : String.valueOf(minute);
		String second1= second<10 ? "0"+second : String.valueOf(second);
		return "播放至  "+minute1+":"+second1;
	}
	@Override
	public String toString() {
		return "QuestionPlayRecord [questionno=" + questionno + ", videopath="
				+ videopath + ", playtime=" + playtime + "]";
	}
	
}
