/*
 * Launches the app through Host and checks what it opens with: the three tables it needs, the idle
 * screen's colours and buttons, and the exit button. A second test first writes a version 1
 * database file that lacks the stat table. It then checks that a launch adds that table and still
 * loads the settings already stored.
 */
package com.albedex.kvttracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchOpensDatabaseAndShowsIdleScreen() throws Exception {
        Activity main = Host.launch();
        // User.rows ends each row with a newline, so the three names, sorted, read as this one
        // string; a missing table drops its line.
        assertEquals("stat\ntrac\nvarcst\n", User.rows("select name from sqlite_master where name in ('trac','stat','varcst') order by name"));
        TextView info = main.findViewById(R.id.tvInfo);
        // The idle screen is black with green text, the same text colour that RecordTest expects
        // while a fix is good.
        assertEquals(0xFF000000, ((ColorDrawable) info.getBackground()).getColor());
        assertEquals(0xFF00FF00, info.getCurrentTextColor());
        // Only Start is usable before a route begins; RecordTest shows Pause and Stop enabled once
        // a route is recording.
        assertTrue(main.findViewById(R.id.btnStart).isEnabled());
        assertFalse(main.findViewById(R.id.btnPause).isEnabled());
        assertFalse(main.findViewById(R.id.btnStop).isEnabled());
        Button sound = main.findViewById(R.id.btnSnd);
        // Index 0 is the button's left compound drawable: the sound-on icon, which pressing the
        // button swaps for sound_off in RecordTest.
        assertEquals(R.drawable.sound_onn, shadowOf(sound.getCompoundDrawables()[0]).getCreatedFromResId());
    }

    @Test
    public void version1DatabaseGetsStatTableAndItsSettingsLoad() throws Exception {
        // Builds the file that an older app left behind, before any launch: trac and varcst exist,
        // stat does not, and the user version is 1.
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath(MainActivity.DBNAME), null);
        v1.execSQL("create table trac (_id integer primary key autoincrement, ntrc integer, dttm text, coord_x real, coord_y real, speed real, sat integer, sync text)");
        v1.execSQL("create table varcst (_id integer primary key autoincrement, name text, valpar text)");
        // kodid is stored as text, so the launch has to parse '7' into the int field kodObj.
        v1.execSQL("insert into varcst (name, valpar) values ('srvadres', '127.0.0.1:1433'), ('kodid', '7')");
        v1.setVersion(1);
        v1.close();
        Host.launch();
        assertEquals("stat\n", User.rows("select name from sqlite_master where name = 'stat'"));
        assertEquals("127.0.0.1:1433", MainActivity.srvAdres);
        assertEquals(7, MainActivity.kodObj);
        // With no pswadmin row, the admin password loads as an empty string, not null.
        assertEquals("", MainActivity.pswAdmin);
    }

    @Test
    public void exitClosesMainScreen() throws Exception {
        Activity main = Host.launch();
        // The check follows the click with no Host.idle, so the activity has to be finishing by
        // the time the click returns.
        main.findViewById(R.id.btnExit).performClick();
        assertTrue(main.isFinishing());
    }
}
