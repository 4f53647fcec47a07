/*
 * The app's start: launches the manifest's launcher activity in its host, Robolectric, and prints
 * what the main screen shows. Run by the README's start command (not part of the test suite).
 */
package com.albedex.kvttracker;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Activity main = Host.launch();
        StringBuilder out = new StringBuilder(main.getTitle() + "\n");
        print(main.getWindow().getDecorView(), out);
        System.out.println(out);
    }

    private static void print(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof Button)
            out.append("[").append(((Button) v).getText()).append("]")
                    .append(v.isEnabled() ? "" : " (disabled)").append("\n");
        else if (v instanceof TextView && v.getId() != View.NO_ID)
            out.append(((TextView) v).getText()).append("\n");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i), out);
    }
}
