/*
 * Runs as a foreground service that records a GPS track. Starting it opens the database, takes a
 * partial wake lock, registers for GPS updates and launches a thread that calls showLocation about
 * every 3 seconds. Each poll logs GPS on/off changes, and every tenth poll stores a point. It also
 * broadcasts the satellite counts and position within the app's package, and plays a warning sound
 * when fewer than four satellites are used in the fix. onDestroy stops that thread and releases
 * the listeners, wake lock and foreground notification. The position, counts and flags are static
 * fields that are reset or updated on every poll.
 */
package com.albedex.kvttracker;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateFormat;
import android.util.Log;

import java.util.Date;

public class KvtGPSService extends Service {
    public static String STOP_ACTION = "com.albedex.kvttracker.stopaction";
    public static String PAUSE_ACTION = "com.albedex.kvttracker.pauseaction";
    public static String CREATEMAIN_ACTION = "com.albedex.kvttracker.createMain";
    final String LOG_TAG = "KvtGPSLogs";
    /**
     * Set in startRecording and cleared in onDestroy, so isServiceCreated reports whether a start
     * has run without a later destroy.
     */
    private static KvtGPSService instance = null;
    static DBTracker dbHelper;
    static SQLiteDatabase db;
    protected GpsListener gpsListener;
    private LocationListener loc_listener;
    private LocationManager locationManager;
    Location location = null;
    private GpsStatus mGpsStatus;
    private PowerManager.WakeLock wl;
    private PollThread mPollThread;
    private long startTime;
    static boolean isGPSEnabled = false;
    static double coord_x = 0.0;
    static double coord_y = 0.0;
    static double speed = 0.0;
    static int gpsStatus = 0;
    /**
     * Written into the ntrc column of every trac and stat row this service inserts.
     */
    static int curMrt = 0;
    static int iTempCountInView=0;
    static int iTempCountInUse=0;
    /**
     * Counts the polls that reach the store step while GPS is enabled, and is broadcast as cnt.
     */
    static int cntPoint = 0;
    /**
     * lsStat holds the last GPS state written to stat (1 on, 0 off); lsCurStat holds the state
     * read on the current poll.
     */
    static int lsStat = 0;
    static int lsCurStat = 0;
    static String snmea = null;
    /**
     * When true, the polling thread skips showLocation but keeps its 3-second rhythm and counter.
     */
    static boolean flPause = false;
    static boolean flCurPause = false;
    static boolean flStopSrv = false;
    static boolean flSound = true;
    private MediaPlayer mp;

    /**
     * Проверка запущен ли сервис
     *
     * @return true если запущен
     */
    public static boolean isServiceCreated() {
        return instance != null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(LOG_TAG, "onCreate");

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(LOG_TAG, "onStartCommand");
        // Every start command runs startRecording. START_STICKY asks the system to recreate the
        // service if it is killed.
        flStopSrv = false;
        startRecording();
        return START_STICKY;
    }

    public void onDestroy() {
        // Setting the stop flag first lets the polling thread leave its loop after the current
        // wait, which can take up to 3 seconds; it then sends the action-2 broadcast.
        mPollThread.flStop = true;
        flStopSrv = true;
        if (mp.isPlaying())
            mp.stop();
        mp.release();
        mp = null;
        Log.d(LOG_TAG, "thread Exit");
        removeLocation();
        stopForeground(true);
        instance = null;
        wl.release();
        super.onDestroy();
        Log.d(LOG_TAG, "onDestroy");

    }

    public IBinder onBind(Intent intent) {
        Log.d(LOG_TAG, "onBind");
        return null;
    }

    void startRecording() {
        // Order matters: the sound player, the database and the wake lock must exist before the
        // polling thread starts at the end, because showLocation uses all of them.
        if (mp != null) mp.release();
        mp = MediaPlayer.create(this, R.raw.vip);
        flStopSrv = false;
        flPause = false;
        instance = this;
        dbHelper = new DBTracker(this, MainActivity.DBNAME, null, DBTracker.revDB);
        db = dbHelper.getWritableDatabase();
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (wl != null) wl.release();
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "KvintGPSTracker");
        wl.acquire();
        createLocation();
        startTime = System.currentTimeMillis();
        // Добавляем в статус бара значки и уведомление о записи трека
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this,
                0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Resources res = getResources();
        builder.setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.tracker1)
                .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.tracker))
                .setTicker("Запущена запись маршрута")
                .setWhen(startTime)
                .setAutoCancel(false)
                .setContentTitle("Квинт GPS Router")
                .setContentText("Квинт GPS Router активен"); // Текст уведомления

        // строим уведомление
        Notification notif;
        notif = builder.build();
        // These flags keep the user from clearing the notification while recording runs;
        // startForeground then shows it with id 1.
        notif.flags |= Notification.FLAG_NO_CLEAR;
        notif.flags |= Notification.FLAG_ONGOING_EVENT;
        startForeground(1, notif);

        // A later start command on the running service keeps its polling thread.
        if (mPollThread == null) {
            mPollThread = new PollThread();
            mPollThread.start();
        }
    }

    private void createLocation() {
        if (flStopSrv) return;
        if (gpsListener != null) removeLocation();
        gpsListener = new GpsListener();
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        locationManager.addGpsStatusListener(gpsListener);
        loc_listener = new LocationListener() {
            public void onLocationChanged(Location location) {
            }
            public void onProviderDisabled(String provider) {}
            public void onProviderEnabled(String provider) {}
            public void onStatusChanged(String provider, int status, Bundle extras) {}

        };
        // Asks for fixes at most every 1000 ms or 30 m. The listener ignores its callbacks, and
        // positions are read instead by polling getLastKnownLocation in showLocation.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 30, loc_listener);

        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (isGPSEnabled) lsCurStat = 1;
        else lsCurStat = 0;
        lsCurStat = lsStat;
    }

    private void removeLocation() {
        // Unregisters both listeners that createLocation registered; a later start registers fresh
        // ones.
        locationManager.removeGpsStatusListener(gpsListener);
        locationManager.removeUpdates(loc_listener);
        gpsListener = null;
        loc_listener = null;
    }

    /**
     * Writings as point in track
     */
    private void writeLocation() {
        try {
            ContentValues cv = new ContentValues();
            cv.put("ntrc", curMrt);
            cv.put("dttm", (String)DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()));

            cv.put("coord_x", coord_x);

            cv.put("coord_y", coord_y);
            cv.put("speed", speed);
            cv.put("sat", iTempCountInUse);
            // Each point is stored with sync 'F'.
            cv.put("sync", "F");
            db.insert("trac", null, cv);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Show the current location
     */
    private void showLocation(int cntP) {
        // Resetting these values first means the broadcast reports zeros whenever GPS is off or no
        // last known location exists.
        iTempCountInView=0;
        iTempCountInUse=0;
        coord_x = 0.0;
        coord_y = 0.0;
        speed = 0.0;

        //Save GPS state On/Off in stat
        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (isGPSEnabled) lsCurStat = 1;
        else lsCurStat = 0;
        // A stat row with oper 2 is written only when the state changes. Because lsStat starts at
        // 0, the first poll with GPS on writes stat 1.
        if ( lsStat != lsCurStat ) {
            ContentValues cv = new ContentValues();
            cv.put("ntrc", curMrt);
            cv.put("dttm", (String) DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()));
            cv.put("oper",2);
            cv.put("stat", lsCurStat);
            cv.put("sync", "F");
            db.insert("stat", null, cv);
            lsStat = lsCurStat;
        }

        if (locationManager != null && isGPSEnabled) {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            mGpsStatus = locationManager.getGpsStatus(mGpsStatus);
            // The loop passes 10 on its first poll and then 1 through 10 in turn, so the count and
            // store steps run on polls 1, 11, 21 and so on, about every 30 seconds.
            if (cntP >= 10)	cntPoint++;
            // Without a last known location, the satellite counts stay 0 and a store poll still
            // writes a point with zero coordinates.
            if (location != null) {
                Iterable<GpsSatellite> satellites = mGpsStatus.getSatellites();
                if (satellites != null)
                    for(GpsSatellite gpsSatellite : satellites) {
                        iTempCountInView++;
                        if (gpsSatellite.usedInFix())
                            iTempCountInUse++;
                    }

                coord_x = location.getLongitude();
                coord_y = location.getLatitude();
                // getSpeed returns metres per second; multiplying by 3.6 gives km/h, so 10 m/s
                // becomes 36.
                speed = (location.getSpeed() * 3.6);

            }
            if (cntP >= 10)	writeLocation();
        }

        // Sent with action 1 and limited to this app's package. Note that lat carries coord_y
        // (latitude) and long carries coord_x (longitude).
        Intent intent = new Intent(MainActivity.BROADCAST_ACTION);
        if (intent!=null) {
            try {
                intent.setPackage(getPackageName());
                intent.putExtra(MainActivity.PARAM_ACTION, 1);
                intent.putExtra(MainActivity.PARAM_CNTSAT, iTempCountInView);
                intent.putExtra(MainActivity.PARAM_FIXSAT, iTempCountInUse);
                intent.putExtra(MainActivity.PARAM_CNT, cntPoint);
                intent.putExtra(MainActivity.PARAM_LAT, coord_y);
                intent.putExtra(MainActivity.PARAM_LONG, coord_x);
                intent.putExtra(MainActivity.PARAM_SPEED,speed);
                sendBroadcast(intent);
            } catch (Exception ex) {}
        }
        try {
            // The sound plays only on store polls, only when sound is enabled and the player is
            // idle, and only when fewer than four satellites are used. It is started on its own
            // thread.
            if (iTempCountInUse < 4 && flSound && cntP >= 10 && !mp.isPlaying() ) {
                RunSound rs = new RunSound();
                rs.start();
            }
        } catch (Exception ex) {}

    }

    class GpsListener implements android.location.GpsStatus.Listener {
        public void onGpsStatusChanged(int event)
        {
        }
    }

    class NmeaListener implements GpsStatus.NmeaListener {
        // NMEA message receiver
        public void onNmeaReceived(long timestamp, String nmea) {
            snmea = nmea;
        }
    }

    private final class RunSound extends Thread{
        /**
         * Проигрывание звука
         */
        public void run() {
            try {
                mp.start();
            } catch (Exception ex) {}
        }
    }

    /**
     * Отдельный поток периодического опроса GPS
     */
    private final class PollThread extends Thread {
        boolean flStop;

        public void run() {
            flStop = false;
            // Starting at 10 makes the very first poll count and store a point immediately.
            int i = 10;
            while (!flStop) {
                if (!flPause) try {
                    showLocation(i);
                } catch (Exception ex) {
                }
                if (++i > 10) i = 1;
                // wait can return early, so the inner loop keeps waiting until the full 3 seconds
                // have passed; nothing in this class calls notify.
                long endTime = System.currentTimeMillis() + 3000;
                while (System.currentTimeMillis() < endTime) {
                    synchronized (this) {
                        try {
                            wait(Math.max(1, endTime - System.currentTimeMillis()));
                        } catch (Exception e) {
                        }
                    }
                }
            }
            // Sent once the loop ends, with action 2, to signal that polling has stopped.
            Intent intent = new Intent(MainActivity.BROADCAST_ACTION);
            if (intent!=null)
                try {
                    intent.putExtra(MainActivity.PARAM_ACTION, 2);
                    sendBroadcast(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            Log.d(LOG_TAG, "thread stoped");
        }
    }
}
