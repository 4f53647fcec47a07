/* What a user does in the tests: press a button, answer the dialog; and a look at the app's rows. */
package com.albedex.kvttracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.Button;

import org.robolectric.shadows.ShadowDialog;

class User {
    static void press(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        Host.idle();
    }

    /** Presses the button of the shown dialog that reads word. */
    static void answer(String word) throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            Button b = dialog.getButton(which);
            if (b != null && word.contentEquals(b.getText())) b.performClick();
        }
        Host.idle();
    }

    /** The rows of a query, each as its columns joined by ' '. */
    static String rows(String sql) {
        StringBuilder out = new StringBuilder();
        Cursor c = MainActivity.db.rawQuery(sql, null);
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++) out.append(i == 0 ? "" : " ").append(c.getString(i));
            out.append("\n");
        }
        c.close();
        return out.toString();
    }
}
