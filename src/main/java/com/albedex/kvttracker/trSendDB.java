/*
 * Uploads unsent track points and status records from the local SQLite tables to a SQL Server
 * database over jTDS on a background thread, reporting progress through the Handler given at
 * construction. run purges rows already marked sync 'T', reads the 'F' rows, and gets a connection
 * through ConnectThread. It then inserts trac rows into kvttrac and stat rows into kvtTracStatus,
 * marking each row 'T' after its insert. The closing message reports error 0 when all went well, 1
 * when the upload failed and 2 when there was no connection or a local failure.
 */
package com.albedex.kvttracker;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

class trSendDB extends Thread {
    protected Handler mHandler;
    trSendDB(Handler hnd){
         mHandler = hnd;
    }
    
    /**
     * Sends a flag-1 message with what=1: total is the current row position (0 on the closing
     * message), msg the row _id or closing text, st 1 while syncing, and er the error code.
     */
    void SetStatus(int total, String msg, int st, int er){
    	Message m = mHandler.obtainMessage();
    	m.what = 1;
		Bundle b = new Bundle();
		b.putInt("flag", 1);
		b.putInt("Total", total);
		b.putString("Comment", msg); 
		b.putInt("sync", st);
		b.putInt("error", er );
		m.setData(b);    			
		mHandler.sendMessage(m);  		
    }

/**
 * Runs the blocking JDBC connect on its own thread so getConnection can stop waiting; conn is
 * volatile so the polling thread sees the value set here.
 */
public class ConnectThread extends Thread{
		
		private volatile Connection conn = null;
		private boolean connecting = true; 
		
		public void run(){
			try {
				Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
				String connURL =
				  "jdbc:jtds:sqlserver://"+MainActivity.srvAdres+"/"+MainActivity.srvDB+";"+
					  	"socketTimeout=10;"+
					  	"loginTimeout=10;";
				conn = DriverManager.getConnection(connURL, MainActivity.srvUser, MainActivity.srvPsw);
			} catch (Exception e1) {
			}
			// connecting is cleared once the connect ends; a failure leaves conn null.
			connecting = false;
		}
				
		/**
		 * Starts a fresh ConnectThread rather than using this one, then polls it once a second for at
		 * most ten checks, about ten seconds. Returns null if the connection never came up or the wait
		 * was interrupted.
		 */
		public Connection getConnection(){
			ConnectThread connector = new ConnectThread();
			connector.start();
			int cnt = 10;  // Предел времени ожидания
			while(true){
				try {
					// A connect that is already done ends the wait before any sleep; otherwise
					// each pass sleeps one second, and cnt running from 10 to 0 stops it after the
					// tenth sleep.
					if(!connector.connecting){
						break;
					}else{
						Thread.sleep(1000);
					}
					cnt--;
					if (cnt <= 0){
						break;
					}
				} catch (InterruptedException e) {
					break;
				}
			}
			// On timeout the connector thread is left running and conn is read as it stands, null
			// unless the connect has finished.
			return connector.conn;
		}
		
}	
	
	
	public void run() {
        SQLiteDatabase db;
        Connection conn;
        PreparedStatement pst1 = null;
        PreparedStatement pst2 = null;
        int er=0;
        try {
        	db = MainActivity.db;
        	// Rows sent in an earlier run are deleted first, so only unsent 'F' rows remain to
        	// count and upload.
        	String sql = "delete from trac where sync = 'T'";
			db.execSQL(sql);
			sql = "delete from stat where sync = 'T'";
			db.execSQL(sql);
        	Cursor dbCur = db.rawQuery("select * from trac where sync = 'F' order by dttm", null);
        	Cursor statCur = db.rawQuery("select * from stat where sync = 'F'", null);
    	    if( dbCur.getCount() < 1 &&  statCur.getCount() < 1){
    	    	dbCur.close();
    	    	statCur.close();
    	    	SetStatus(0, "Завершение", 0, 0);
    	    	return;
    	    }
    	    
    	    // This instance is never started; it only serves to call getConnection, which starts
    	    // its own thread.
    	    ConnectThread connector = new ConnectThread();
    	    conn = connector.getConnection();
    		
    	    if(conn==null){
    	    	SetStatus(0, "Завершение", 0, 2);
    	    	dbCur.close();
    	    	statCur.close();
    	    	return;
    	    }
    	    
    	    try {
    	    	try {
				int firstRegNum = 0;
				int stotal = dbCur.getCount() + statCur.getCount();
			    	// The opening message has flag 0 and puts the combined row count in Total,
			    	// e.g. 3 trac plus 2 stat rows gives 5.
			    	Message m = mHandler.obtainMessage();
			    	m.what = 1;
					Bundle b = new Bundle();
					b.putInt("flag", 0);
					b.putInt("Total", stotal);
					b.putString("Comment", ""); 
					b.putInt("sync", 1);
					b.putInt("error", 0);
					m.setData(b);    			
					mHandler.sendMessage(m);  				

					pst1 = conn.prepareStatement("insert into kvttrac (kodobj, ntrc, dttm, coord_x, coord_y, speed, sat) values (?,?,?,?,?,?,?)");
				while (dbCur.moveToNext()) {
					SetStatus(dbCur.getPosition(), dbCur.getString(dbCur.getColumnIndex("_id")), 1, 0);

					firstRegNum = dbCur.getPosition() + 1;
					pst1.setInt(1, MainActivity.kodObj);
					pst1.setInt(2, dbCur.getInt(dbCur.getColumnIndex("ntrc")));
					pst1.setString(3, dbCur.getString(dbCur.getColumnIndex("dttm")));
					pst1.setDouble(4, dbCur.getDouble(dbCur.getColumnIndex("coord_x")));
					pst1.setDouble(5, dbCur.getDouble(dbCur.getColumnIndex("coord_y")));
					pst1.setDouble(6, dbCur.getDouble(dbCur.getColumnIndex("speed")));
					pst1.setInt(7, dbCur.getInt(dbCur.getColumnIndex("sat")));
					pst1.execute();			

					// A row is marked sent only after its remote insert, so if an insert throws,
					// earlier rows stay 'T' and the rest stay 'F' for the next run.
					sql = "update trac set sync = 'T' where _id = " +dbCur.getInt(dbCur.getColumnIndex("_id"));
					db.execSQL(sql);
				}
				
				pst2 = conn.prepareStatement("insert into kvtTracStatus (kodobj, ntrc, dttm, oper, stat) values (?,?,?,?,?)");			
				while( statCur.moveToNext()){
					// Offsets stat progress by the trac rows: with 3 trac rows firstRegNum is 3,
					// so the first stat row reports 3.
					SetStatus(statCur.getPosition()+firstRegNum, statCur.getString(statCur.getColumnIndex("_id")), 1, 0);

					pst2.setInt(1, MainActivity.kodObj);
					pst2.setInt(2, statCur.getInt(statCur.getColumnIndex("ntrc")));
					pst2.setString(3, statCur.getString(statCur.getColumnIndex("dttm")));
					pst2.setInt(4, statCur.getInt(statCur.getColumnIndex("oper")));
					pst2.setInt(5, statCur.getInt(statCur.getColumnIndex("stat")));
					pst2.execute();			


					sql = "update stat set sync = 'T' where _id = " + statCur.getInt(statCur.getColumnIndex("_id"));
					db.execSQL(sql);
				}
    	    	} finally {
					if (pst1 != null) pst1.close();
					if (pst2 != null) pst2.close();
	    	    	conn.close();
    	    	}
			} catch (Exception e) {
				if (pst1 != null) pst1.close();
				er = 1;
				e.printStackTrace();
			}
    	    dbCur.close();
    	    statCur.close();
    	    conn.close();
        } catch(Exception ex) {
			ex.printStackTrace();
			er = 2;
		}
        SetStatus(0, "Завершение", 0, er );
	}
}
