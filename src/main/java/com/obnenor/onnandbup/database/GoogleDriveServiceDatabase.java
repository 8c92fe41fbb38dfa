/*
 * Stores Google Drive upload targets in a SQLite table in its own database file, one row per
 * account with a folder id and a folder name. Callers open() the helper, use the instance methods
 * on the shared db handle, then close(). getGDriveEntry runs that whole sequence for one lookup by
 * row id. The row ids returned by add are what UploadServiceDatabase keeps to point back here.
 */
package com.obnenor.onnandbup.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class GoogleDriveServiceDatabase extends SQLiteOpenHelper {

    private static final String name = "gd.db";
    private static final String TABLE_SERVICES = "gd";
    private static final String COLUMN_ID = "_id";
    public static final String COLUMN_ACCOUNT = "account";
    public static final String COLUMN_FOLDER_ID = "folder";
    public static final String COLUMN_FOLDER_NAME = "foldername";
    private static final int version = 1;
    /**
     * The column order here differs from the argument order of add(), but ContentValues maps
     * values by column name, so the order has no effect.
     */
    private static final String create_group_table = "create table " + TABLE_SERVICES + "(" + COLUMN_ID + " integer primary key autoincrement, " + COLUMN_ACCOUNT + " text,"  + COLUMN_FOLDER_NAME + " text,"
            + COLUMN_FOLDER_ID + " text );";

    /**
     * This is null until open() runs, so every instance query, insert, update and delete needs
     * open() first or it throws NullPointerException.
     */
    private SQLiteDatabase db;

    public GoogleDriveServiceDatabase(Context context) {
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(create_group_table);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table, so all stored entries are lost and an empty table is
        // recreated.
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

    public Cursor getEntry(int id){
        // The id is passed as a string bind argument. Because _id is the primary key, the cursor
        // holds zero or one row, and the caller must close it.
        Cursor mCursor = db.query(TABLE_SERVICES, null, COLUMN_ID+"=?",new String[]{""+id},null,null,null);
        return mCursor;
    }

    public void deleteEntry(int id){
        db.delete(TABLE_SERVICES,COLUMN_ID+"=?",new String[]{""+id});
    }

    public int add(String account, String folder, String fname){
        ContentValues values = new ContentValues();
        values.put(COLUMN_ACCOUNT,account);
        values.put(COLUMN_FOLDER_ID, folder);
        values.put(COLUMN_FOLDER_NAME,fname);
        // insert returns the new row id as a long, or -1 on failure. The int cast of that value is
        // what callers keep as the entry's id.
        return (int) db.insert(TABLE_SERVICES, null, values);
    }

    public void update(int id, String account, String folder, String fname){
        ContentValues values = new ContentValues();
        values.put(COLUMN_ACCOUNT, account);
        values.put(COLUMN_FOLDER_ID, folder);
        values.put(COLUMN_FOLDER_NAME, fname);
        db.update(TABLE_SERVICES,values,COLUMN_ID+"=?",new String[]{""+id});
    }

    public static class GDrive{
        public String account;
        public String fname;
        public String folderid;
    }

    public static GDrive getGDriveEntry(Context c, int id){
        GDrive gd;
        GoogleDriveServiceDatabase d = new GoogleDriveServiceDatabase(c);
        d.open();
        Cursor data = d.getEntry(id);
        // When no row matches the id, the cursor and the helper are still closed before null is
        // returned.
        if (data.getCount() == 0){
            data.close();
            d.close();
            gd = null;
        }else {
            data.moveToFirst();
            gd = new GDrive();
            gd.account = data.getString(data.getColumnIndex(COLUMN_ACCOUNT));
            gd.fname = data.getString(data.getColumnIndex(COLUMN_FOLDER_NAME));
            gd.folderid = data.getString(data.getColumnIndex(COLUMN_FOLDER_ID));
            data.close();
            d.close();
        }
        return gd;
    }
}
