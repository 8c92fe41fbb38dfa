/*
 * Stores FTP upload targets (address, port, protocol number, user, password and remote location)
 * in one SQLite table in its own file. The instance methods work on a handle that open() sets and
 * close() releases. The static add, delete and getFTP each build a helper, open it, do one
 * operation and close it, so callers need not manage the lifecycle. getFTP turns a row into the
 * FTP holder, and UploadServiceDatabase keeps the row ids that add returns.
 */
package com.obnenor.onnandbup.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UploadFTPServiceDatabase extends SQLiteOpenHelper {
	private static final String name = "ftp.db";
	private static final String TABLE_SERVICES = "services";
	private static final String COLUMN_ID = "_id";
	private static final String COLUMN_PROTOCOL = "protocol";
	private static final String COLUMN_ADDRESS = "address";
	private static final String COLUMN_PORT = "port";
	private static final String COLUMN_USERNAME = "user";
	private static final String COLUMN_PASSWORD = "pass";
	private static final String COLUMN_UPLOAD_LOCATION = "location";
	private static final int version = 1;
	/**
	 * Every column, port and protocol included, is declared text, so the ints passed to insert and
	 * update are stored as text.
	 */
	private static final String create_group_table = "create table " + TABLE_SERVICES + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_PROTOCOL + " text,"  + COLUMN_ADDRESS + " text,"
			+ COLUMN_PORT + " text," + COLUMN_USERNAME + " text," + COLUMN_PASSWORD + " text,"
			+ COLUMN_UPLOAD_LOCATION + " text );";

	private SQLiteDatabase db;

	public UploadFTPServiceDatabase(Context context) {
		super(context, name, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(create_group_table);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Changing the version discards all saved servers, because the table is dropped and
		// recreated empty.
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

	/**
	 * The helper must be open first. Returns the new row id, or -1 if SQLite rejects the insert.
	 */
	public int insert(String address, int port, int protocol, String user, String pass, String location){
		ContentValues values = new ContentValues();
		values.put(COLUMN_ADDRESS, address);
		values.put(COLUMN_PASSWORD, pass);
		values.put(COLUMN_PORT, port);
		values.put(COLUMN_PROTOCOL, protocol);
		values.put(COLUMN_UPLOAD_LOCATION, location);
		values.put(COLUMN_USERNAME, user);
		return (int) db.insert(TABLE_SERVICES, null, values);
	}
	
	public Cursor getEntry(int id){
		Cursor mCursor = db.query(TABLE_SERVICES, null, COLUMN_ID+"=?",new String[]{""+id},null,null,null);
		return mCursor;
	}

    /**
     * Opens and closes its own connection. That lets UploadServiceDatabase call it while its own
     * handle on a different file is open.
     */
    public static int add(Context c, String address, int port, int protocol, String user, String pass, String location){
        UploadFTPServiceDatabase s = new UploadFTPServiceDatabase(c);
        s.open();
        int p = s.insert(address, port, protocol, user, pass, location);
        s.close();
        return p;
    }
	
	public void update(int id, String address, int port, int protocol, String user, String pass, String location){
		ContentValues values = new ContentValues();
		values.put(COLUMN_ADDRESS, address);
		values.put(COLUMN_PASSWORD, pass);
		values.put(COLUMN_PORT, port);
		values.put(COLUMN_PROTOCOL, protocol);
		values.put(COLUMN_UPLOAD_LOCATION, location);
		values.put(COLUMN_USERNAME, user);
		db.update(TABLE_SERVICES,values,COLUMN_ID+"=?",new String[]{""+id});
	}
	
	public void deleteEntry(int id){
		db.delete(TABLE_SERVICES,COLUMN_ID+"=?",new String[]{""+id});
	}

    public static void delete(Context c, int id){
        UploadFTPServiceDatabase s = new UploadFTPServiceDatabase(c);
        s.open();
        s.deleteEntry(id);
        s.close();
    }

    /**
     * port stays a String because the column is text and getFTP reads it with getString. protocol
     * is read back with getInt, which converts the stored text.
     */
    public static class FTP{
        public String address, port, user, pass, location;
        public int protocol;
    }

    /**
     * The FTP object is built before the lookup and is replaced with null when no row matches.
     * Both branches close the cursor and the helper.
     */
    public static FTP getFTP(Context c, int id){
        FTP f = new FTP();
        UploadFTPServiceDatabase s = new UploadFTPServiceDatabase(c);
        s.open();
        Cursor data = s.getEntry(id);
        if (data.getCount() == 0) {
            f = null;
            data.close();
            s.close();
        } else{
            data.moveToFirst();
            f.address = data.getString(data.getColumnIndex(COLUMN_ADDRESS));
            f.pass = data.getString(data.getColumnIndex(COLUMN_PASSWORD));
            f.user = data.getString(data.getColumnIndex(COLUMN_USERNAME));
            f.location = data.getString(data.getColumnIndex(COLUMN_UPLOAD_LOCATION));
            f.protocol = data.getInt(data.getColumnIndex(COLUMN_PROTOCOL));
            f.port = data.getString(data.getColumnIndex(COLUMN_PORT));
            data.close();
            s.close();
        }
        return f;
    }

}
