/*
 * Stores GPS tracking data in SQLite: track points go in trac, GPS on/off changes go in stat, and
 * named text settings go in varcst. The nested helpers read and write those settings by name and
 * hand out a counter kept under the name 'curnummrt'. Callers pass in an already open database.
 * Every helper swallows exceptions and falls back to an empty string or 0.
 */
package com.albedex.kvttracker;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DBTracker extends SQLiteOpenHelper {
    /**
     * Passed as the schema version wherever kvt_tracker.db is opened; a stored database with a
     * lower version is routed through onUpgrade instead of onCreate.
     */
    static final int revDB = 2;

    public DBTracker(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table trac (_id integer primary key autoincrement, ntrc integer, dttm text, coord_x real, coord_y real, speed real, sat integer, sync text)");
        db.execSQL("create table stat (_id integer primary key autoincrement, ntrc integer, dttm text, oper integer,  stat integer, sync text)");
        db.execSQL("create table varcst (_id integer primary key autoincrement, name text, valpar text)");
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, final int newVersion) {
        // Any stored database below version 3 gets the stat table added here; with revDB at 2,
        // that means only a version-1 database reaches this path.
        if (oldVersion < 3) db.execSQL("create table stat (_id integer primary key autoincrement, ntrc integer, dttm text, oper integer,  stat integer, sync text)");
    }

    static class sysDbKvint {
        public static String getSysIniStr(String pName, SQLiteDatabase db) {
            // Stays empty when no row has this name or when the query throws.
            String res = "";
            try {
                Cursor cur = db.rawQuery("select valpar from varcst where name = ?", new String[] {pName});
                // Checking the count before moveToFirst avoids reading a missing row; if duplicate
                // names exist, only the first row returned is used.
                if (cur.getCount() > 0) {
                    int i = cur.getColumnIndexOrThrow("valpar");
                    cur.moveToFirst();
                    res = cur.getString(i);
                }
                cur.close();
            } catch (Exception ex) {}
            return res;
        }

        public static int getSysIniInt(String pName, SQLiteDatabase db) {
            // Returns 0 when the name is absent or the query fails.
            int res = 0;
            try {
                Cursor cur = db.rawQuery("select valpar from varcst where name = ?", new String[] {pName});
                if (cur.getCount() > 0) {
                    cur.moveToFirst();
                    res = cur.getInt(cur.getColumnIndexOrThrow("valpar"));
                }
                cur.close();
            } catch (Exception ex) {}
            return res;
        }

        public static void writeSysIniStr(String pName, String val, SQLiteDatabase db){
            try {
                Cursor cur = db.rawQuery("select valpar from varcst where name = ?", new String[] {pName});
                // Works as an upsert: an existing name has its value replaced (every matching row,
                // if duplicates exist), otherwise a new row is inserted.
                if (cur.getCount() > 0)
                    db.execSQL("update varcst set valpar = ? where name = ? ", new Object[] {val, pName});
                else
                    db.execSQL("insert into varcst (name, valpar) values(?,?)", new Object[] {pName, val});
                cur.close();
            } catch (Exception ex) {}
        }

        /**
         * Returns the counter's current value and stores the value plus one. On the very first
         * call it seeds '1', re-queries, returns 1 and leaves 2 stored; the next call returns 2.
         */
        public static int getRegNum(SQLiteDatabase db) {
            int res = 0;
            try {
                Cursor cur = db.rawQuery("select valpar from varcst where name = 'curnummrt'", null);
                if (cur.getCount() < 1) {
                    db.execSQL("insert into varcst(name, valpar) values ('curnummrt', '1')");
                    cur.close();
                    cur = db.rawQuery("select valpar from varcst where name = 'curnummrt'", null);
                }
                if (cur.moveToFirst()){
                    res = cur.getInt(cur.getColumnIndexOrThrow("valpar"));
                    // The new value is written into the SQL as plain integer text, so getInt reads
                    // it back on later calls.
                    db.execSQL("update varcst set valpar = " + Integer.toString(res+1) + " where name = 'curnummrt'");
                }
                cur.close();
            } catch (Exception ex) {}
            return res;
        }
    }
}
