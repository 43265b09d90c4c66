/*
 * Starts the app by building MainActivity under Robolectric in a JUnit test, gives its background
 * calls about a second to return while the main looper runs their callbacks, and then prints the
 * text of every visible view, going depth first through the window's view tree.
 */
package com.example.sleeptracker;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// 程式的啟動：Robolectric 只在 JUnit 中執行。mvn -q test -Dtest=StartApp [-Dsleeptracker.server=…]
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 讓主執行緒處理到 App 的呼叫都已回來
        for (int i = 0; i < 20; i++) {
            // 20 rounds of 50 ms is about one second; answers slower than that are not printed.
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        print(activity.getWindow().getDecorView());
    }

    private static void print(View v) {
        // A hidden view is skipped along with all its children.
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // An empty field prints its hint instead.
            CharSequence shown = t.length() > 0 ? t.getText() : t.getHint();
            if (shown != null) System.out.println(shown);
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
