/*
 * Keeps the set of favourited questions in iaskuexe_favorite, keyed by question number with its
 * hasvideo value. addData, removeData and isFavoriteQue act on a single number, and getQuestions
 * returns every row as a Question. Each call opens and closes its own database handle.
 */
package com.zentavex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zentavex.entity.Question;

import java.util.ArrayList;

public class QuestionFavoriteDao {
	
	private DBOpenHelper helper;

	public QuestionFavoriteDao(Context conetext) {
		helper=new DBOpenHelper(conetext);
	}

	/**
	 * Adding a number already present fails on the primary key, and insert returns -1 without
	 * throwing, so favouriting twice still leaves one row.
	 */
	public void addData(String questionno,String hasvideo) {
		SQLiteDatabase db=helper.getWritableDatabase();
		ContentValues values=new ContentValues();
		values.put("questionno", questionno);
		values.put("hasvideo", hasvideo);
		db.insert("iaskuexe_favorite", null, values);
		db.close();
	}

	public ArrayList<Question> getQuestions() {
		ArrayList<Question> questions=new ArrayList<Question>();
		SQLiteDatabase db=helper.getReadableDatabase();
		Cursor c=db.query("iaskuexe_favorite", new String[]{"questionno","hasvideo"}, null, null, null, null, null);
		if(c!=null){
			while(c.moveToNext()){
				Question q=new Question();
				String queno=c.getString(c.getColumnIndex("questionno"));
				String hasvideo=c.getString(c.getColumnIndex("hasvideo"));
				q.setQuestionno(queno);
				q.setIsHasVideo(hasvideo);
				System.out.println(q.toString());
				questions.add(q);
			}
		}
		c.close();
		db.close();
		return questions;
	}

	/**
	 * Deleting a number that is not stored changes no rows and raises no error.
	 */
	public void removeData(String questionno) {
		SQLiteDatabase db=helper.getWritableDatabase();
		db.delete("iaskuexe_favorite", "questionno=?", new String[]{questionno});
		db.close();
	}

	public boolean isFavoriteQue(String questionno) {
		boolean flag=false;
		SQLiteDatabase db=helper.getReadableDatabase();
		Cursor c=db.query("iaskuexe_favorite", new String[]{"questionno"}, "questionno=?", new String[]{questionno}, null, null, null);
		if(c!=null&&c.moveToFirst()){
			flag=true;
		}
		c.close();
		db.close();
		return flag;
	}

}
