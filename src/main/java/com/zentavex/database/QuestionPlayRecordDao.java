/*
 * Stores how far each question's video has played in iaskuexe_playrecord, one row per question
 * number with the video path and a play time. Choosing between addPlayRecord and updatetime needs
 * isExistRecord first, because a second insert for the same number fails on the primary key.
 * getPlayTime and getPlayRecords read the values back, and clearRecords empties the table.
 */
package com.zentavex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zentavex.entity.QuestionPlayRecord;

import java.util.ArrayList;

public class QuestionPlayRecordDao {

	private DBOpenHelper helper;

	public QuestionPlayRecordDao(Context context) {
		helper = new DBOpenHelper(context);
	}

	/**
	 * 添加播放记录
	 */
	public void addPlayRecord(String questionno, String videopath, int playtime) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		// The transaction is marked successful before the insert runs, so endTransaction commits
		// whatever the insert wrote. A failing insert returns -1 rather than throwing, so nothing
		// is written.
		db.setTransactionSuccessful();
		ContentValues values = new ContentValues();
		values.put("questionno", questionno);
		values.put("videopath", videopath);
		values.put("playtime", playtime);
		db.insert("iaskuexe_playrecord", null, values);
		db.endTransaction();
		db.close();
	}

	/**
	 * 获取所有的播放记录
	 */
	public ArrayList<QuestionPlayRecord> getPlayRecords() {
		ArrayList<QuestionPlayRecord> records = new ArrayList<QuestionPlayRecord>();
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.query("iaskuexe_playrecord", new String[] { "questionno",
				"videopath", "playtime" }, null, null, null, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				QuestionPlayRecord record = new QuestionPlayRecord();
				record.setQuestionno(c.getString(c.getColumnIndex("questionno")));
				record.setVideopath(c.getString(c.getColumnIndex("videopath")));
				// The play time is kept as stored; QuestionPlayRecord.getPlaytimeString reads it
				// as milliseconds.
				record.setPlaytime(c.getInt(c.getColumnIndex("playtime")));
				records.add(record);
			}
			c.close();
		}
		db.close();
		return records;
	}

	/**
	 * 判断视频有没有播放记录
	 */
	public boolean isExistRecord(String questionno) {
		boolean flag = false;
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c=db.query("iaskuexe_playrecord", new String[]{"questionno"}, "questionno=?", new String[]{questionno}, null, null, null);
		if(c!=null&&c.moveToFirst()){
			flag=true;
		}
		c.close();
		db.close();
		return flag;
	}

	/**
	 * 更新视频的播放时间
	 */
	public void updatetime(String questionno, int newplaytime) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		db.setTransactionSuccessful();
		ContentValues values = new ContentValues();
		values.put("playtime", newplaytime);
		db.update("iaskuexe_playrecord", values, "questionno=?",new String[] { questionno });
		db.endTransaction();
		db.close();
	}

	/**
	 * 获取该视频的播放进度
	 */
	public int getPlayTime(String questionno) {
		// Zero comes back both for a question with no record and for one saved at position zero.
		int playtime = 0;
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c=db.query("iaskuexe_playrecord", new String[]{"playtime"}, "questionno=?", new String[]{questionno}, null, null, null);
		if(c!=null&&c.moveToFirst()){
			playtime=c.getInt(c.getColumnIndex("playtime"));
		}
		c.close();
		db.close();
		return playtime;
	}

	/**
	 * 清除播放数据
	 */
	public void clearRecords() {
		SQLiteDatabase db=helper.getWritableDatabase();
		db.beginTransaction();
		db.setTransactionSuccessful();
		// A null where-clause and null arguments delete every row in the table.
		db.delete("iaskuexe_playrecord", null, null);
		db.endTransaction();
		db.close();
	}

}
