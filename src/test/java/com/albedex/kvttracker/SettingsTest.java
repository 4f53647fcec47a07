/*
 * Opens the settings screen, SetActivit, from the main menu, and checks its admin password gate
 * and how server settings are saved. openSettings, type, text and openSettingsWith are shared with
 * SendTest. Opening clicks the menu item and runs the looper, so the app either starts the next
 * activity or shows the password dialog. Host.follow then builds that activity, giving null when
 * none was started. Saved values are checked in MainActivity's static fields, in varcst rows and
 * in the fields after a later launch.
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
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    static Activity openSettings(Activity main) throws Exception {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Host.idle();
        // Null when the click started no activity, as when a password dialog appears instead.
        return Host.follow(main);
    }

    /**
     * Sets the text directly, with no key events or focus changes.
     */
    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static String text(Activity screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsOpenAtOnceOrBehindAdminPassword() throws Exception {
        assertTrue(openSettings(Host.launch()) instanceof SetActivit);
        // With a pswadmin row stored, the next launch asks for the password before opening
        // settings.
        DBTracker.sysDbKvint.writeSysIniStr("pswadmin", "7531", MainActivity.db);
        Activity main = Host.launch();
        // A wrong password starts no activity and shows this toast.
        assertNull(openSettingsWith(main, "1111"));
        assertEquals("Не верный пароль!", ShadowToast.getTextOfLatestToast());

        shadowOf(main).clickMenuItem(R.id.action_settings);
        Host.idle();
        assertEquals("Пароль администратора", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The dialog's view is the password field, and its input is masked.
        EditText field = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertTrue(field.getTransformationMethod() instanceof PasswordTransformationMethod);
        answer("Отмена");
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Cancel closes the dialog and starts no activity.
        assertNull(Host.follow(main));

        assertTrue(openSettingsWith(main, "7531") instanceof SetActivit);
    }

    static Activity openSettingsWith(Activity main, String password) throws Exception {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Host.idle();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(password);
        // answer presses whichever of the positive and negative buttons reads this word.
        answer("Вход");
        return Host.follow(main);
    }

    @Test
    public void saveKeepsSettingsForNextLaunch() throws Exception {
        Activity set = openSettings(Host.launch());
        // A database with no kodid row shows object id 0.
        assertEquals("0", text(set, R.id.edID));
        type(set, R.id.edSrv, "127.0.0.1:1433");
        type(set, R.id.edDB, "kvt");
        type(set, R.id.edUser, "tracker");
        type(set, R.id.edPasw, "pw");
        type(set, R.id.edID, "42");
        type(set, R.id.edAdm, "adm");
        press(set, R.id.btnSave);
        assertEquals("127.0.0.1:1433", MainActivity.srvAdres);
        // Ordered by _id, these are the six rows in the order that saving wrote them.
        assertEquals("srvadres 127.0.0.1:1433\nsrvdb kvt\nsrvuser tracker\nsrvpsw pw\npswadmin adm\nkodid 42\n",
                rows("select name, valpar from varcst order by _id"));
        press(set, R.id.btnExit);
        assertTrue(set.isFinishing());

        // Clears the statics so that the next launch has to load them back from varcst.
        MainActivity.srvAdres = MainActivity.srvDB = MainActivity.srvUser = MainActivity.srvPsw = null;
        // The admin password saved as 'adm' now guards the settings screen.
        set = openSettingsWith(Host.launch(), "adm");
        assertEquals("127.0.0.1:1433 kvt tracker pw 42 adm", text(set, R.id.edSrv) + " " + text(set, R.id.edDB) + " "
                + text(set, R.id.edUser) + " " + text(set, R.id.edPasw) + " " + text(set, R.id.edID) + " "
                + text(set, R.id.edAdm));

        // An empty id saves as 0 in the field, in kodObj and in varcst.
        type(set, R.id.edID, "");
        press(set, R.id.btnSave);
        assertEquals("0", text(set, R.id.edID));
        assertEquals(0, MainActivity.kodObj);
        assertEquals("kodid 0\n", rows("select name, valpar from varcst where name = 'kodid'"));

        type(set, R.id.edSrv, "localhost:1433");
        // 99999999999 is beyond int's range (2147483647), so it also saves as 0, while other
        // fields such as the server address still save.
        type(set, R.id.edID, "99999999999");
        press(set, R.id.btnSave);
        assertEquals("0", text(set, R.id.edID));
        assertEquals(0, MainActivity.kodObj);
        assertEquals("srvadres localhost:1433\n", rows("select name, valpar from varcst where name = 'srvadres'"));
    }
}
