/*
 * Test helpers: the phone as the tests find it (SIM ready, mobile data on, up for a while), the
 * home screen's part for the widget, and what the widget shows.
 */
package com.lge.wifihotspotwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import standin.Host;

import java.time.Duration;

final class TestPhone {

    static final int WIDGET_ID = 1;

    /**
     * The app's static state outlives a test, as it outlives a broadcast in one process; each test
     * starts later than the last one, so a tap of the last test is not a tap a moment ago.
     */
    private static long sUptimeMinutes;

    private TestPhone() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static TelephonyManager telephony() {
        return app().getSystemService(TelephonyManager.class);
    }

    /** SIM ready, mobile data on, and up long enough for a first tap to pass the debounce. */
    static void ready() {
        sUptimeMinutes += 60;
        ShadowSystemClock.advanceBy(Duration.ofMinutes(sUptimeMinutes));
        shadowOf(telephony()).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony()).setDataEnabled(true);
    }

    static void pass(long millis) {
        Host.pass(Duration.ofMillis(millis));
    }

    static void placeWidget() {
        shadowOf(AppWidgetManager.getInstance(app())).bindAppWidgetId(WIDGET_ID,
                new ComponentName(app(), HotspotWidgetProvider.class));
        app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {WIDGET_ID}));
        pass(100);
    }

    static void removeWidget() {
        app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        pass(100);
    }

    static ImageView widgetImage() {
        return (ImageView) shadowOf(AppWidgetManager.getInstance(app())).getViewFor(WIDGET_ID)
                .findViewById(R.id.widget_image);
    }

    /** Taps the widget and lets its 50 ms toggle delay pass. */
    static void tap() {
        widgetImage().performClick();
        pass(60);
    }

    static String shown() {
        return app().getResources().getResourceEntryName(
                shadowOf(widgetImage().getDrawable()).getCreatedFromResId());
    }

    /** An AP configuration named Phone: WPA2 with the key, or open without one. */
    static WifiConfiguration apConfig(String key) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "Phone";
        if (key == null) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA2_PSK);
            config.preSharedKey = key;
        }
        return config;
    }

    static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }
}
