/*
 * Records upload attempts in a SQLite history table, each row holding a service number, a date, a
 * status, log text and a name. quickAdd opens a helper, inserts one row and closes it. Readers
 * call open(), getData() and close() themselves, and they must close the returned cursor.
 */
package com.obnenor.onnandbup.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UploadHistoryDatabase extends SQLiteOpenHelper {
	private static final String db_name = "upload_history.db";
	private static final String TABLE_HISTORY = "history";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_SERVICE = "service";
	public static final String COLUMN_DATE = "date";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_LOG = "log";
	public static final String COLUMN_NAME = "name";
    private static final int version = 1;
    /**
     * Every column except the id is text, so the long date and the int service passed to add are
     * stored as their decimal text.
     */
    private static final String create_group_table = "create table " + TABLE_HISTORY + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_SERVICE + " text,"  + COLUMN_DATE + " text,"
			+ COLUMN_STATUS + " text, " + COLUMN_LOG + " text, " + COLUMN_NAME + " text );";

	private SQLiteDatabase db;

	public UploadHistoryDatabase(Context context) {
		super(context, db_name, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(create_group_table);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A version change wipes the whole history.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_HISTORY);
		onCreate(db);
	}

	public void open(){
		db = this.getWritableDatabase();
	}

	public void close(){
		if (db != null)
			db.close();
	}

	public boolean isClosed(){
		if (db == null)
			return true;
		return !db.isOpen();
	}

	public void add(int service,long date,String status,String log,String name){
		ContentValues values = new ContentValues();
		values.put(COLUMN_DATE, date);
		values.put(COLUMN_LOG, log);
		values.put(COLUMN_NAME, name);
		values.put(COLUMN_SERVICE, service);
		values.put(COLUMN_STATUS, status);
		db.insert(TABLE_HISTORY, null, values);
	}

	public Cursor getData(){
		// No selection or ordering is given, so every row comes back in whatever order SQLite
		// returns it.
		Cursor mCursor = db.query(TABLE_HISTORY, null, null,null,null,null,null);
		return mCursor;
	}

	/**
	 * Uses its own short-lived connection, so the caller does not need to call open().
	 */
	public static void quickAdd(Context c, int service, long date,String status,String log,String name){
		UploadHistoryDatabase u = new UploadHistoryDatabase(c);
		u.open();
		u.add(service, date, status, log, name);
		u.close();
	}

}
