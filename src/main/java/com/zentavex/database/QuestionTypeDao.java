/*
 * Remembers a page number per knowledge-point type in iaskuexe_queshow_page. The type column is
 * not unique, so addData for a type already stored adds another row. getPage reads the first
 * matching row the query yields and returns 0 when none exists, while updatePage rewrites every
 * matching row.
 */
package com.zentavex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class QuestionTypeDao {

	private DBOpenHelper helper;

	public QuestionTypeDao(Context context) {
		helper=new DBOpenHelper(context);
	}
	public void addData(String knowpointtype,int page) {
		SQLiteDatabase db=helper.getWritableDatabase();
		ContentValues values=new ContentValues();
		values.put("knowpoint_type", knowpointtype);
		values.put("page", page);
		db.insert("iaskuexe_queshow_page", null, values);
		db.close();
	}
	public int getPage(String knowpointtype) {
		int page=0;
		SQLiteDatabase db=helper.getReadableDatabase();
		Cursor c=db.query("iaskuexe_queshow_page", new String[]{"page"}, "knowpoint_type=?", new String[]{knowpointtype}, null, null, null);
		if(c!=null&&c.moveToFirst()){
			page=c.getInt(c.getColumnIndex("page"));
		}
		c.close();
		db.close();
		return page;
	}
	/**
	 * A type with no row is not created here; nothing changes and getPage keeps returning 0.
	 */
	public void updatePage(String knowpointtype, int newPage) {
		SQLiteDatabase db=helper.getWritableDatabase();
		ContentValues values=new ContentValues();
		values.put("page", newPage);
		db.update("iaskuexe_queshow_page", values, "knowpoint_type=?", new String[]{knowpointtype});
		db.close();
	}
}
