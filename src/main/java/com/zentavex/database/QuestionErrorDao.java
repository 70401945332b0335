/*
 * Records answered questions in iaskuexe_error with a flag for whether the answer was right, and
 * lists the ones still wrong. The question number is the primary key, so a caller checks
 * isExistQuestion before choosing insertData or update. Every method opens the database, runs one
 * statement and closes it before returning.
 */
package com.zentavex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zentavex.entity.Question;

import java.util.ArrayList;

public class QuestionErrorDao {

	private DBOpenHelper helper;
	
	public QuestionErrorDao(Context context) {
		helper=new DBOpenHelper(context);
	}

	/**
	 * A repeated question number violates the primary key. SQLiteDatabase.insert then returns -1
	 * rather than throwing, so the existing row keeps its old flag.
	 */
	public void insertData(String questionno,String hasVideo, int isRight) {
		SQLiteDatabase db=helper.getWritableDatabase();
		ContentValues values=new ContentValues();
		values.put("questionno", questionno);
		values.put("hasvideo", hasVideo);
		values.put("isright", isRight);
		db.insert("iaskuexe_error", null, values);
		db.close();
	}

	public boolean isExistQuestion(String questionno) {
		boolean flag=false;
		SQLiteDatabase db=helper.getReadableDatabase();
		Cursor c=db.query("iaskuexe_error", new String[]{"questionno","isright"}, "questionno=?", new String[]{questionno}, null, null, null);
		if(c!=null&&c.moveToFirst()){
			flag=true;
		}
		c.close();
		db.close();
		return flag;
	}

	public void update(String questionno, int isRight) {
		SQLiteDatabase db=helper.getWritableDatabase();
		ContentValues values=new ContentValues();
		values.put("isright", isRight);
		db.update("iaskuexe_error", values, "questionno=?", new String[]{questionno});
		db.close();
	}

	/**
	 * Reads every row and keeps only those whose isright is 0, so rows holding 1 or any other
	 * value are left out.
	 */
	public ArrayList<Question> getAllQues() {
		ArrayList<Question> questions=new ArrayList<Question>();
		SQLiteDatabase db=helper.getReadableDatabase();
		Cursor c=db.query("iaskuexe_error", new String[]{"questionno","hasvideo","isright"}, null, null, null, null, null);
		if(c!=null){
			while(c.moveToNext()){
				if(c.getInt(c.getColumnIndex("isright"))==0){
					Question q=new Question();
					String s=c.getString(c.getColumnIndex("questionno"));
					q.setQuestionno(s);
					q.setIsHasVideo(c.getString(c.getColumnIndex("hasvideo")));
					System.out.println(q.toString());
					questions.add(q);
				}
			}
		}
		c.close();
		db.close();
		return questions;
	}

	/**
	 * Returns true only when a row exists and its isright is 1. A missing question reads as false,
	 * the same as a wrong one.
	 */
	public boolean isRight(String questionno) {
		SQLiteDatabase db=helper.getReadableDatabase();
		boolean isRight=false;
		Cursor c=db.query("iaskuexe_error", new String[]{"isright"}, "questionno=?", new String[]{questionno}, null, null, null);
		if(c!=null&&c.moveToFirst()){
			isRight=c.getInt(c.getColumnIndex("isright"))==1? true:false;
		}
		c.close();
		db.close();
		return isRight;
	}

}
