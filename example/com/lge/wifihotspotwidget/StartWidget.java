/*
 * Starts the widget in Robolectric, its host: run with `mvn -q -Pstart test`. It does the home
 * screen's part and no more (binds a widget id, sends ENABLED and UPDATE, taps the widget through
 * its own PendingIntent) on a phone with a ready SIM and mobile data on, and prints after each
 * step the image that the widget shows and any activity that was started.
 */
package com.lge.wifihotspotwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSystemClock;

import standin.Host;

import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class StartWidget {

    private static final int WIDGET_ID = 1;

    private Application mApp;
    private ShadowAppWidgetManager mHome;

    @Test
    public void start() {
        // Robolectric 4.18.1 prints every broadcast's receivers on stderr; that is not the widget.
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        // The phone has been up for a while, as a phone is when a widget is placed.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        mApp = RuntimeEnvironment.getApplication();
        TelephonyManager phone = mApp.getSystemService(TelephonyManager.class);
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(phone).setDataEnabled(true);

        mHome = shadowOf(AppWidgetManager.getInstance(mApp));
        mHome.bindAppWidgetId(WIDGET_ID, new ComponentName(mApp, HotspotWidgetProvider.class));
        mApp.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        step("enabled", Duration.ofMillis(100));
        mApp.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {WIDGET_ID}));
        step("updated", Duration.ofMillis(100));

        tap();
        step("tapped", Duration.ofMillis(300));
        step("main looper ran", Duration.ofSeconds(2));
        tap();
        step("tapped again", Duration.ofMillis(300));
        step("main looper ran", Duration.ofSeconds(2));
    }

    private void tap() {
        mHome.getViewFor(WIDGET_ID).findViewById(R.id.widget_image).performClick();
    }

    private void step(String name, Duration time) {
        Host.pass(time);
        ImageView image = (ImageView) mHome.getViewFor(WIDGET_ID).findViewById(R.id.widget_image);
        int shown = shadowOf(image.getDrawable()).getCreatedFromResId();
        System.out.println(name + ": widget shows "
                + mApp.getResources().getResourceEntryName(shown));
        for (Intent i = shadowOf(mApp).getNextStartedActivity(); i != null;
                i = shadowOf(mApp).getNextStartedActivity()) {
            System.out.println("  started " + i.getComponent().getShortClassName()
                    + (i.getExtras() == null ? "" : " " + new TreeSet<>(i.getExtras().keySet())));
        }
    }
}
