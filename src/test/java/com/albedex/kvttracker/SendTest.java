/*
 * Sends recorded rows to a SQL Server database, answered by SqlServerStub on a loopback port from
 * H2 tables built from src/main/sql/kvtserver.sql. recordRoute types the connection settings on
 * the settings screen and records one point between a start and a stop. send presses the send
 * button and waits for the result dialog. The tests compare the server's kvttrac and kvtTracStatus
 * rows with the local sync flags after a success, an empty send, a refused login and a failed
 * insert.
 */
package com.albedex.kvttracker;

import static com.albedex.kvttracker.User.answer;
import static com.albedex.kvttracker.User.press;
import static com.albedex.kvttracker.User.rows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.location.Location;
import android.location.LocationManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.sql.ResultSet;

import mssql.SqlServerStub;

@RunWith(RobolectricTestRunner.class)
public class SendTest {
    SqlServerStub server;
    Activity main;

    @After
    public void stop() throws Exception {
        if (server != null) server.stop();
    }

    void startServer() throws Exception {
        // Port 0 lets the system pick a free port, read back by port(); the database, user and
        // password must match what recordRoute types, or the login is refused.
        server = new SqlServerStub(0, "kvt", "tracker", "pw", "src/main/sql/kvtserver.sql");
    }

    /** Enters the server's settings as a user does, then records a route: a point, start and stop. */
    void recordRoute(int port, String password) throws Exception {
        main = Host.launch();
        Activity set = SettingsTest.openSettings(main);
        SettingsTest.type(set, R.id.edSrv, "127.0.0.1:" + port);
        SettingsTest.type(set, R.id.edDB, "kvt");
        SettingsTest.type(set, R.id.edUser, "tracker");
        SettingsTest.type(set, R.id.edPasw, password);
        SettingsTest.type(set, R.id.edID, "42");
        press(set, R.id.btnSave);
        Location at = new Location(LocationManager.GPS_PROVIDER);
        at.setLongitude(37.6);
        at.setLatitude(55.75);
        Host.gps(true, at, 8, 6);
        press(main, R.id.btnStart);
        answer("Да");
        // One poll stores the single trac row that the server later receives.
        Host.awaitPoll(1);
        press(main, R.id.btnStop);
        answer("Да");
        Host.awaitEnd();
    }

    String send() throws Exception {
        press(main, R.id.btnSend);
        answer("Да");
        // Waits up to about 30 s (3000 × 10 ms), running the main looper each round so results
        // reach the screen. It skips the progress dialog, returns the first other dialog shown, or
        // returns null when time runs out.
        for (int i = 0; i < 3000; i++) {
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            if (!(shown instanceof ProgressDialog) && shown.isShowing())
                return shadowOf(shown).getMessage().toString();
            Thread.sleep(10);
            Host.idle();
        }
        return null;
    }

    String serverRows(String sql) throws Exception {
        StringBuilder out = new StringBuilder();
        ResultSet r = server.db.createStatement().executeQuery(sql);
        while (r.next()) {
            // JDBC columns count from 1, so only the first gets no leading space, matching
            // User.rows.
            for (int i = 1; i <= r.getMetaData().getColumnCount(); i++) out.append(i == 1 ? "" : " ").append(r.getString(i));
            out.append("\n");
        }
        return out.toString();
    }

    @Test
    public void sendTransfersUnsentRowsAndMarksThem() throws Exception {
        startServer();
        recordRoute(server.port(), "pw");
        String dttm = rows("select dttm from trac");
        assertEquals("Отправка успешно завершена", send());
        // The server datetime is formatted to equal the local dttm text; speed comes back 0.0
        // because this route's location set no speed.
        assertEquals("42 1 " + dttm.trim() + " 37.6 55.75 0.0 6\n",
                serverRows("select kodobj, ntrc, formatdatetime(dttm, 'yyyy-MM-dd HH:mm:ss'), coord_x, coord_y, speed, sat from kvttrac"));
        // Both stat rows, start (operation 1) and stop (operation 4), arrive under object 42.
        assertEquals("42 1 1 1\n42 1 4 1\n", serverRows("select kodobj, ntrc, oper, stat from kvtTracStatus"));
        assertEquals("T\n", rows("select sync from trac"));
        assertEquals("T\nT\n", rows("select sync from stat"));

        assertEquals("Отправка успешно завершена", send());
        // After the second send, neither trac nor stat holds any row.
        assertEquals("", rows("select sync from trac union all select sync from stat"));
    }

    @Test
    public void nothingToSendSucceedsWithoutConnecting() throws Exception {
        main = Host.launch();
        // No server runs in this test, so a success message means that nothing was sent.
        assertEquals("Отправка успешно завершена", send());
    }

    @Test
    public void refusedLoginIsConnectionError() throws Exception {
        startServer();
        recordRoute(server.port(), "wrong");
        assertEquals("Ошибка подключения к основной БД", send());
        // One trac row and two stat rows all stay F when the login is refused.
        assertEquals("F\nF\nF\n", rows("select sync from trac union all select sync from stat"));
    }

    @Test
    public void failedInsertIsTransferErrorAndKeepsSentRowsMarked() throws Exception {
        startServer();
        // With the status table gone, the stat inserts fail after the trac insert has already
        // succeeded.
        server.db.createStatement().execute("drop table kvtTracStatus");
        recordRoute(server.port(), "pw");
        assertEquals("Ошибка при передачи данных", send());
        // The trac row sent before the failure stays marked T; the stat rows stay F.
        assertEquals("T\n", rows("select sync from trac"));
        assertEquals("F\nF\n", rows("select sync from stat"));
    }
}
