/*
 * Creates and upgrades the SQLite file zentavex.db, which holds four tables: wrong answers,
 * favourites, a saved page per knowledge-point type, and video play positions. Both callbacks run
 * the same create-if-missing statements. An upgrade therefore only adds tables that are absent and
 * leaves existing tables and rows as they were.
 */
package com.zentavex.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens zentavex.db, the database every DAO in this package uses. Each DAO builds its own helper on
 * the same file.
 */
public class DBOpenHelper extends SQLiteOpenHelper {

	private static final String DBNAME="zentavex.db";
	/**
	 * Raising this number makes the framework call onUpgrade on an older file the next time a DAO
	 * opens it.
	 */
	private static final int VERSION=10;

	public DBOpenHelper(Context context) {
		super(context, DBNAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLite gives columns declared as string numeric affinity, so question numbers that look
		// like integers may be stored as numbers.
		String errsql="create table if not exists iaskuexe_error(questionno string primary key,hasvideo string not null,isright integer)";
		db.execSQL(errsql);
		String favsql="create table if not exists iaskuexe_favorite(questionno string primary key,hasvideo string not null default '')";
		db.execSQL(favsql);
		String queshowsql="create table if not exists iaskuexe_queshow_page(_id integer primary key autoincrement,knowpoint_type string not null,page integer not null default '0')";
		db.execSQL(queshowsql);
		String playrecoed="create table if not exists iaskuexe_playrecord(questionno string primary key,videopath string not null,playtime int not null)";
		db.execSQL(playrecoed);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String errsql="create table if not exists iaskuexe_error(questionno string primary key,hasvideo string not null,isright integer)";
		db.execSQL(errsql);
		String favsql="create table if not exists iaskuexe_favorite(questionno string primary key,hasvideo string not null)";
		db.execSQL(favsql);	
		String queshowsql="create table if not exists iaskuexe_queshow_page(_id integer primary key autoincrement,knowpoint_type string not null,page integer not null default '0')";
		db.execSQL(queshowsql);
		String playrecoed="create table if not exists iaskuexe_playrecord(questionno string primary key,videopath string not null,playtime int not null)";
		db.execSQL(playrecoed);
	}

}
