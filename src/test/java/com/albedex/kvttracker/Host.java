/*
 * The host's part of a device that Robolectric leaves to the code that drives the app, shared by
 * the README's start (Start) and the tests: launching the launcher activity that the manifest
 * names; creating, starting and destroying the services that the app asks for, and listing them
 * as running meanwhile; a GPS provider (GpsDevice) with a location and satellites; R.raw.vip
 * playable by MediaPlayer.
 */
package com.albedex.kvttracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Host {
    static final Map<String, ServiceController<?>> services = new LinkedHashMap<>();
    static MediaPlayer player;

    /** Launches the activity that the manifest names as MAIN/LAUNCHER, as the launcher does. */
    static Activity launch() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        return open(launcher.activityInfo.name, main);
    }

    /** Starts the activity that from asked for, as Android does; null when it asked for none. */
    static Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : open(next.getComponent().getClassName(), next);
    }

    private static Activity open(String name, Intent intent) throws Exception {
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
    }

    /** Runs the main looper, then the service starts and stops that the app asked for. */
    static void idle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        settle();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent i; (i = app.getNextStoppedService()) != null; ) {
            ServiceController<?> running = services.remove(i.getComponent().getClassName());
            if (running != null) running.destroy();
        }
        for (Intent i; (i = app.getNextStartedService()) != null; ) {
            String name = i.getComponent().getClassName();
            ServiceController<?> running = services.get(name);
            if (running == null) {
                running = Robolectric.buildService(
                        Class.forName(name).asSubclass(android.app.Service.class), i).create();
                services.put(name, running);
            }
            running.startCommand(0, services.size());
        }
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        for (ServiceController<?> running : services.values()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new android.content.ComponentName(running.get(), running.get().getClass());
            list.add(info);
        }
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setServices(list);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the service has broadcast its n-th poll and its threads are between polls. */
    static void awaitPoll(int n) throws Exception {
        while (polls() < n) Thread.sleep(10);
        idle();
    }

    private static int polls() {
        int n = 0;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if (i.getIntExtra(MainActivity.PARAM_ACTION, 0) == 1) n++;
        return n;
    }

    /**
     * Lets the 3 s between two polls pass: Robolectric's clock moves on and the service threads'
     * waits end, as they would on a device by then.
     */
    static void passPollTime() throws InterruptedException {
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        for (Thread t : serviceThreads()) t.interrupt();
    }

    /** Lets the service threads end, as they do within 3 s of a destroy. */
    static void awaitEnd() throws Exception {
        passPollTime();
        for (Thread t : serviceThreads()) t.join(10000);
        idle();
    }

    /** Destroys the services still running and waits for their threads. */
    static void shutdown() throws Exception {
        settle();
        for (ServiceController<?> running : services.values()) running.destroy();
        services.clear();
        awaitEnd();
    }

    /**
     * Waits until the service's threads have started and are between polls (its sound thread
     * done), as they are at a person's pace.
     */
    private static void settle() throws InterruptedException {
        while (serviceThreads().stream().anyMatch(t -> t.isAlive() && !betweenPolls(t))) Thread.sleep(10);
    }

    private static List<Thread> serviceThreads() {
        List<Thread> list = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getClass().getName().startsWith(KvtGPSService.class.getName() + "$")) list.add(t);
        return list;
    }

    private static boolean betweenPolls(Thread t) {
        if (t.getState() != Thread.State.TIMED_WAITING) return false;
        for (StackTraceElement e : t.getStackTrace())
            if (e.getMethodName().equals("showLocation")) return false;
        return true;
    }

    /** Turns the GPS provider on or off, with a last location and satellites (inFix of inView used). */
    static void gps(boolean on, Location location, int inView, int inFix) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        GnssStatus.Builder sats = new GnssStatus.Builder();
        for (int i = 0; i < inView; i++)
            sats.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 30, 45, 90, true, true, i < inFix,
                    false, 0, false, 0);
        GpsDevice.satellites = sats.build();
    }
}
