/*
 * Drives route recording as a user would. Each test launches with sound on and a GPS fix: 8
 * satellites in view, 6 used, speed 10 m/s. User presses the main screen's buttons and answers
 * their dialogs, and results are read from the stat and trac tables, the views, the running
 * service and Robolectric's power and location shadows. Host.idle starts and destroys
 * KvtGPSService as the app asks, so Host.services shows whether a recording runs. awaitPoll and
 * passPollTime step the service's 3 s polls, and @After destroys what still runs so no service
 * thread outlives its test.
 */
package com.albedex.kvttracker;

import static com.albedex.kvttracker.User.answer;
import static com.albedex.kvttracker.User.press;
import static com.albedex.kvttracker.User.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    /**
     * Columns are route number, operation, status and sync flag. Tests below expect operation 1 on
     * start or continue, 2 on a GPS change, 3 on pause and 4 on stop. Status is 1 with GPS on, 0
     * with it off, and sync stays F until sent.
     */
    static final String STAT = "select ntrc, oper, stat, sync from stat order by _id";
    Activity main;

    @Before
    public void launch() throws Exception {
        // Sound starts on in every test; soundButtonSilencesWarning is the test that turns it off.
        KvtGPSService.flSound = true;
        main = Host.launch();
        Location at = new Location(LocationManager.GPS_PROVIDER);
        at.setLongitude(37.6);
        at.setLatitude(55.75);
        // 10 m/s is shown and stored as 36 km/h (10 × 3.6) in recordShowsStoresAndLogsGpsChanges.
        at.setSpeed(10);
        // 6 of 8 satellites used; the warning tests use 3 of 5 instead to get the low-satellite
        // sound.
        Host.gps(true, at, 8, 6);
    }

    @After
    public void shutdown() throws Exception {
        Host.shutdown();
    }

    boolean enabled(int id) {
        return main.findViewById(id).isEnabled();
    }

    int icon(int id) {
        return shadowOf(((Button) main.findViewById(id)).getCompoundDrawables()[0]).getCreatedFromResId();
    }

    /**
     * Host.services holds the controller only while the service runs, so this is called only after
     * a start.
     */
    Service service() {
        return (Service) Host.services.get(KvtGPSService.class.getName()).get();
    }

    void start() throws Exception {
        press(main, R.id.btnStart);
        answer("Да");
    }

    @Test
    public void startRouteAfterConfirm() throws Exception {
        press(main, R.id.btnStart);
        // Cancelling must write no stat row and start no service.
        answer("Отмена");
        assertEquals("", rows(STAT));
        assertTrue(enabled(R.id.btnStart));
        assertTrue(Host.services.isEmpty());

        start();
        assertEquals("1 1 1 F\n", rows(STAT));
        assertTrue(Host.services.containsKey(KvtGPSService.class.getName()));
        assertFalse(enabled(R.id.btnStart));
        assertTrue(enabled(R.id.btnPause));
        assertTrue(enabled(R.id.btnStop));
    }

    @Test
    public void stopThenNextRouteWithGpsOff() throws Exception {
        start();
        press(main, R.id.btnStop);
        answer("Да");
        assertTrue(Host.services.isEmpty());
        // Stop destroys the service within the idle that follows the answer, and it logs operation
        // 4 for route 1.
        assertEquals("1 1 1 F\n1 4 1 F\n", rows(STAT));
        // The button checks wait until the service's threads have ended.
        Host.awaitEnd();
        assertTrue(enabled(R.id.btnStart));
        assertFalse(enabled(R.id.btnPause));
        assertFalse(enabled(R.id.btnStop));

        // With the provider off and no location, the next start gets route number 2 and status 0,
        // and the app opens the location settings screen.
        Host.gps(false, null, 0, 0);
        start();
        // Offset 2 skips route 1's start and stop rows.
        assertEquals("2 1 0 F\n", rows(STAT + " limit 1 offset 2"));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void startAgainWhileRecordingKeepsOneRecording() throws Exception {
        start();
        Host.awaitPoll(1);
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        // A second start request while recording: Host.idle finds the controller already in
        // Host.services and runs startCommand on the running service instead of creating a new
        // one.
        main.startService(new Intent(main, KvtGPSService.class));
        Host.idle();
        Host.passPollTime();
        Host.awaitPoll(2);
        // After two polls trac holds one row, and the wake lock taken before the second request is
        // no longer held.
        assertEquals("1\n", rows("select count(*) from trac"));
        assertFalse(first.isHeld());

        press(main, R.id.btnStop);
        answer("Да");
        Host.awaitEnd();
        // After stop, the newest wake lock is released and no GPS location request remains with
        // the location manager.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void recordShowsStoresAndLogsGpsChanges() throws Exception {
        start();
        Host.awaitPoll(1);
        TextView info = main.findViewById(R.id.tvInfo);
        // Coordinates show with seven decimals, speed 10 m/s as 36.0, and the two satellite counts
        // that Host.gps set.
        assertEquals("Долгота: 37.6000000\nШирота: 55.7500000\nСкорость: 36.0\nСпутников всего: 8\n"
                + "Спутников активных: 6\nЧисло точек: 1\n", info.getText().toString());
        assertEquals(0xFF00FF00, info.getCurrentTextColor());
        // In trac the speed reads 36, the used-satellite count 6 and sync F.
        assertEquals("1 37.6 55.75 36 6 F\n", rows("select ntrc, coord_x, coord_y, speed, sat, sync from trac"));
        Notification shown = shadowOf(service()).getLastForegroundNotification();
        // Tapping the foreground notification leads back to MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Turning GPS off between polls logs operation 2 with status 0 and turns the text red.
        Host.gps(false, null, 0, 0);
        Host.passPollTime();
        Host.awaitPoll(2);
        assertEquals("1 2 0 F\n", rows(STAT + " limit 1 offset 1"));
        assertEquals(0xFFFF0000, info.getCurrentTextColor());
    }

    @Test
    public void pauseAndContinue() throws Exception {
        // Pause before any route starts shows no dialog.
        press(main, R.id.btnPause);
        assertNull(ShadowDialog.getLatestDialog());

        start();
        press(main, R.id.btnPause);
        answer("Да");
        // Offset 1 skips the start row; the pause row is operation 3.
        assertEquals("1 3 1 F\n", rows(STAT + " limit 1 offset 1"));
        assertEquals("Дальше", ((Button) main.findViewById(R.id.btnPause)).getText().toString());
        // While paused, the button reads 'Дальше' with the run icon; continuing restores 'Пауза'
        // and the pause icon.
        assertEquals(R.drawable.run, icon(R.id.btnPause));

        press(main, R.id.btnPause);
        answer("Да");
        assertEquals("1 1 1 F\n", rows(STAT + " limit 1 offset 2"));
        assertEquals("Пауза", ((Button) main.findViewById(R.id.btnPause)).getText().toString());
        assertEquals(R.drawable.pause, icon(R.id.btnPause));
    }

    @Test
    public void reopenWhileRecordingPaused() throws Exception {
        start();
        press(main, R.id.btnPause);
        answer("Да");
        // A new launch while paused has to take the button states from the running service, not
        // the idle defaults.
        main = Host.launch();
        assertFalse(enabled(R.id.btnStart));
        assertTrue(enabled(R.id.btnPause));
        assertTrue(enabled(R.id.btnStop));
        assertEquals("Дальше", ((Button) main.findViewById(R.id.btnPause)).getText().toString());
    }

    @Test
    public void warningSoundWithFewSatellitesWhenSoundOn() throws Exception {
        // Location with no coordinates and 3 of 5 satellites used. Host.launch makes every
        // MediaPlayer report a 300 ms clip, and Host.player holds the last one created.
        Host.gps(true, new Location(LocationManager.GPS_PROVIDER), 5, 3);
        start();
        Host.awaitPoll(1);
        assertTrue(Host.player.isPlaying());
    }

    @Test
    public void soundButtonSilencesWarning() throws Exception {
        press(main, R.id.btnSnd);
        assertFalse(KvtGPSService.flSound);
        assertEquals(R.drawable.sound_off, icon(R.id.btnSnd));
        Host.gps(true, new Location(LocationManager.GPS_PROVIDER), 5, 3);
        start();
        Host.awaitPoll(1);
        // With sound off, the player created for the warning is not playing after the poll.
        assertFalse(Host.player.isPlaying());
        press(main, R.id.btnSnd);
        assertEquals(R.drawable.sound_onn, icon(R.id.btnSnd));
    }
}
