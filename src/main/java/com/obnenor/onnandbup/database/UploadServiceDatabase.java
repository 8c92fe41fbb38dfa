/*
 * Keeps an index of configured upload targets. Each row holds a type (0 for FTP, 1 for Google
 * Drive), the row id of the entry in that type's own database, and a display string. The add
 * methods first insert the details into UploadFTPServiceDatabase or GoogleDriveServiceDatabase,
 * then record the returned id here through this instance's open handle. The static remove methods
 * delete from the detail database first and then remove the index row. A target is identified by
 * dbid and type together, because the two detail databases number their rows independently and
 * their ids can overlap.
 */
package com.obnenor.onnandbup.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UploadServiceDatabase extends SQLiteOpenHelper {
	private static final String name = "upload_services.db";
	private static final String TABLE_SERVICES = "services";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_SERVICE_TYPE = "type";
	public static final String COLUMN_DATABASE_ID = "dbid";
	public static final String COLUMN_EXTRA_1 = "extra1";
	private static final int version = 1;
	private static final String create_group_table = "create table " + TABLE_SERVICES + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_SERVICE_TYPE + " text,"  + COLUMN_DATABASE_ID + " text,"
			+ COLUMN_EXTRA_1 + " text );";

	private SQLiteDatabase db;

	public UploadServiceDatabase(Context context) {
		super(context, name, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(create_group_table);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SERVICES);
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
	
	public Cursor getServices(){
		Cursor mCursor = db.query(TABLE_SERVICES, null, null,null,null,null,null);
		return mCursor;
	}
	
	/**
	 * This instance must already be open. The FTP details are written through a separate helper,
	 * and only their row id and the address are kept here.
	 */
	public void addFTPService(Context c, String address, int port, int protocol, String user, String pass, String location){
		int dbid = UploadFTPServiceDatabase.add(c, address, port, protocol, user, pass, location);
		ContentValues values = new ContentValues();
		values.put(COLUMN_DATABASE_ID, dbid);
		values.put(COLUMN_EXTRA_1, address);
		// Type 0 marks FTP rows, and removeFTP matches on this value.
		values.put(COLUMN_SERVICE_TYPE, 0);
		db.insert(TABLE_SERVICES, null, values);
	}
	
	public void addGoogleDriveService(Context c, String account, String folderid, String folder_name){
		GoogleDriveServiceDatabase gd = new GoogleDriveServiceDatabase(c);
		gd.open();
		int dbid = gd.add(account, folderid, folder_name);
		gd.close();
		ContentValues values = new ContentValues();
		values.put(COLUMN_DATABASE_ID, dbid);
		values.put(COLUMN_EXTRA_1, account);
		values.put(COLUMN_SERVICE_TYPE, 1);
		db.insert(TABLE_SERVICES, null, values);
	}

	public static void updateEntryExtra(Context c, int id, int type, String data){
		UploadServiceDatabase u = new UploadServiceDatabase(c);
		u.open();
		ContentValues values = new ContentValues();
		values.put(COLUMN_EXTRA_1, data);
		// Matches on dbid and type rather than _id, so id here is the row id from the detail
		// database. The values stored as text compare equal to the string arguments.
		u.db.update(TABLE_SERVICES,values,COLUMN_DATABASE_ID+"=? AND "+COLUMN_SERVICE_TYPE+"=?",new String[]{""+id, ""+type});
		u.close();
	}

    public static void removeFTP(Context c, int dbid){
        UploadFTPServiceDatabase.delete(c, dbid);
        UploadServiceDatabase u = new UploadServiceDatabase(c);
        u.open();
        u.db.delete(TABLE_SERVICES, COLUMN_DATABASE_ID + "=? AND "+COLUMN_SERVICE_TYPE+"=?", new String[]{"" + dbid,"0"});
        u.close();
    }

	public static void removeGoogleDrive(Context c, int dbid){
		GoogleDriveServiceDatabase gd = new GoogleDriveServiceDatabase(c);
		gd.open();
		gd.deleteEntry(dbid);
		gd.close();
		UploadServiceDatabase u = new UploadServiceDatabase(c);
		u.open();
		// Type 1 limits the delete to the Google Drive index row, so an FTP row with the same dbid
		// is left untouched.
		u.db.delete(TABLE_SERVICES, COLUMN_DATABASE_ID + "=? AND "+COLUMN_SERVICE_TYPE+"=?", new String[]{"" + dbid,"1"});
		u.close();
	}
}
