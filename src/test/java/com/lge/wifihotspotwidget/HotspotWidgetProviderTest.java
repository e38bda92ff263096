/*
 * Drives HotspotWidgetProvider as a home screen would, through TestPhone. placeWidget binds the
 * widget and sends ENABLED and UPDATE. tap clicks the widget image and waits past its 50 ms toggle
 * delay, and shown names the drawable resource the image was last given. Each test starts from
 * TestPhone.ready and sets up settings, wifi, connectivity or user restrictions before or between
 * taps. It then asserts on the AP state, the wifi state, stored settings, toasts and started
 * activities. tearDown sends DISABLED and clears the MDM hotspot block so that neither carries
 * into the next test.
 */
package com.lge.wifihotspotwidget;

import static com.lge.wifihotspotwidget.TestPhone.app;
import static com.lge.wifihotspotwidget.TestPhone.nextStarted;
import static com.lge.wifihotspotwidget.TestPhone.pass;
import static com.lge.wifihotspotwidget.TestPhone.placeWidget;
import static com.lge.wifihotspotwidget.TestPhone.shown;
import static com.lge.wifihotspotwidget.TestPhone.tap;
import static com.lge.wifihotspotwidget.TestPhone.widgetImage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Process;
import android.os.SystemProperties;
import android.os.UserManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.lge.wifi.impl.WifiExtManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import standin.PhoneConnectivityManager;
import standin.PhoneWifiManager;

@RunWith(RobolectricTestRunner.class)
public class HotspotWidgetProviderTest {

    /**
     * The app's WifiManager, whose AP and wifi states the taps are expected to change.
     */
    private WifiManager mWifi;

    @Before
    public void setUp() {
        TestPhone.ready();
        mWifi = app().getSystemService(WifiManager.class);
    }

    @After
    public void tearDown() {
        TestPhone.removeWidget();
        // The MDM adapter is reached through a static getInstance, so a block left on here would
        // still be on in the next test.
        MDMWifiSettingsAdapter.getInstance().setDisallowHotspot(false);
    }

    private static void putGlobal(String name, int value) {
        Settings.Global.putInt(app().getContentResolver(), name, value);
    }

    private static void putSystem(String name, int value) {
        Settings.System.putInt(app().getContentResolver(), name, value);
    }

    /**
     * -1 stands for unset, so an expected 0 proves that the tap wrote the key.
     */
    private static int getGlobal(String name) {
        return Settings.Global.getInt(app().getContentResolver(), name, -1);
    }

    @Test
    public void placedWidgetShowsOffCarriesTheTapAndIsRepushedEvery15Seconds() {
        placeWidget();
        assertEquals("off", shown());

        // Overwriting the image locally exposes the periodic repush: after 15 s the widget's own
        // view has replaced it with off again.
        widgetImage().setImageResource(R.drawable.on);
        pass(15_000);
        assertEquals("off", shown());

        // This first tap passes the debounce because ready moved the clock forward by at least 60
        // minutes beyond any earlier test.
        tap();
        assertEquals(WifiManager.WIFI_AP_STATE_ENABLING, mWifi.getWifiApState());
    }

    @Test
    public void placedWidgetShowsTheLiveState() {
        // With the AP already enabled before placement, the first UPDATE is expected to draw on.
        PhoneWifiManager.phone().setApState(WifiManager.WIFI_AP_STATE_ENABLED);
        placeWidget();
        assertEquals("on", shown());

        // Airplane mode is expected to win over the live AP state once an UPDATE redraws the
        // widget.
        putSystem(Settings.System.AIRPLANE_MODE_ON, 1);
        app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {TestPhone.WIDGET_ID}));
        pass(100);
        assertEquals("airplanemode", shown());
    }

    @Test
    public void tapTurnsTheHotspotOnAndSavesWifi() {
        // Wifi on with settings_db_dont_ask_again_1 set means no wifi-off popup. The tap is
        // expected to turn wifi off itself, record wifi_saved_state 1 and show the wifi-off toast.
        putGlobal("wifi_on", 1);
        putSystem("settings_db_dont_ask_again_1", 1);
        placeWidget();

        tap();
        assertEquals(WifiManager.WIFI_AP_STATE_ENABLING, mWifi.getWifiApState());
        assertFalse(mWifi.isWifiEnabled());
        assertEquals(1, getGlobal("wifi_saved_state"));
        assertEquals(app().getString(R.string.tmo_wifi_off_toast), ShadowToast.getTextOfLatestToast());
        // The first-time-use popup is still requested, because settings_db_dont_ask_again_2 is
        // unset in this test.
        Intent popup = nextStarted();
        assertEquals(WidgetPopup.class.getName(), popup.getComponent().getClassName());
        assertTrue(popup.getBooleanExtra("first_time_use_popup", false));

        // While ENABLING the widget is expected to show loading_ frames; one AP_STEP_MS later the
        // AP is enabled and the image settles on on.
        pass(200);
        assertTrue(shown().startsWith("loading_"));
        pass(PhoneConnectivityManager.AP_STEP_MS);
        assertEquals("on", shown());
    }

    @Test
    public void tapTurnsTheHotspotOffAndBringsSavedWifiBack() {
        PhoneWifiManager.phone().setApState(WifiManager.WIFI_AP_STATE_ENABLED);
        // Wifi off with wifi_saved_state 1 models wifi that the hotspot turned off earlier.
        // Stopping the hotspot is expected to turn wifi back on and reset the saved state to 0.
        mWifi.setWifiEnabled(false);
        putGlobal("wifi_saved_state", 1);
        placeWidget();

        tap();
        assertEquals(WifiManager.WIFI_AP_STATE_DISABLING, mWifi.getWifiApState());
        assertTrue(mWifi.isWifiEnabled());
        assertEquals(0, getGlobal("wifi_saved_state"));
        pass(200);
        assertTrue(shown().startsWith("loading_"));
        pass(PhoneConnectivityManager.AP_STEP_MS);
        assertEquals("off", shown());
        assertEquals(WifiManager.WIFI_AP_STATE_DISABLED, mWifi.getWifiApState());
    }

    @Test
    public void usbTetheringKeepsWifiOffWhenTheHotspotStops() {
        // With USB tethering still active, the saved state is expected to be cleared while wifi
        // stays off.
        PhoneWifiManager.phone().setApState(WifiManager.WIFI_AP_STATE_ENABLED);
        ((PhoneConnectivityManager) Shadow.extract(
                app().getSystemService(ConnectivityManager.class))).setUsbTethered(true);
        mWifi.setWifiEnabled(false);
        putGlobal("wifi_saved_state", 1);
        placeWidget();

        tap();
        assertFalse(mWifi.isWifiEnabled());
        assertEquals(0, getGlobal("wifi_saved_state"));
    }

    /** Every check is failing at first; taking them away one by one shows their order. */
    @Test
    public void tapChecksMdmSimAirplaneDataWifiAndFirstUseInOrder() {
        TelephonyManager phone = TestPhone.telephony();
        MDMWifiSettingsAdapter.getInstance().setDisallowHotspot(true);
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        putSystem(Settings.System.AIRPLANE_MODE_ON, 1);
        shadowOf(phone).setDataEnabled(false);
        putGlobal("wifi_on", 1);
        mWifi.setWifiApConfiguration(TestPhone.apConfig("secret123"));
        placeWidget();

        // Only the MDM block answers here: a block toast, and no activity is started.
        tap();
        assertEquals(app().getString(R.string.sp_block_wifi_hotspot_NORMAL),
                ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());

        MDMWifiSettingsAdapter.getInstance().setDisallowHotspot(false);
        tap();
        // With no SIM the tap opens WidgetPopup with no extras; the popup tests expect the no-SIM
        // dialog from that intent.
        Intent popup = nextStarted();
        assertEquals(WidgetPopup.class.getName(), popup.getComponent().getClassName());
        assertNull(popup.getExtras());

        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
        // In airplane mode the tap is expected to start nothing at all.
        tap();
        assertNull(nextStarted());

        putSystem(Settings.System.AIRPLANE_MODE_ON, 0);
        tap();
        // With airplane mode off but mobile data disabled, the popup is asked for with
        // data_disabled_popup.
        assertTrue(nextStarted().getBooleanExtra("data_disabled_popup", false));

        shadowOf(phone).setDataEnabled(true);
        tap();
        // With data on but wifi on, and dont_ask_again_1 unset, the popup is asked for with
        // wifi_off_popup.
        assertTrue(nextStarted().getBooleanExtra("wifi_off_popup", false));

        putGlobal("wifi_on", 0);
        // With wifi off, an AP configuration stored and first_tether_on_flag unset, WidgetPopup is
        // opened without extras. In the popup tests that intent leads to the configuration dialog,
        // and the AP here stays disabled.
        tap();
        popup = nextStarted();
        assertEquals(WidgetPopup.class.getName(), popup.getComponent().getClassName());
        assertNull(popup.getExtras());
        assertEquals(WifiManager.WIFI_AP_STATE_DISABLED, mWifi.getWifiApState());

        // first_tether_on_flag 0 marks first use as done, so the last check passes and the AP
        // begins enabling.
        putSystem("first_tether_on_flag", 0);
        tap();
        assertEquals(WifiManager.WIFI_AP_STATE_ENABLING, mWifi.getWifiApState());
    }

    @Test
    public void tapsTooSoonOrDuringATransitionAreDropped() {
        // dont_ask_again_2 keeps the first-time-use popup away, so nextStarted can be expected
        // empty at the end.
        putSystem("settings_db_dont_ask_again_2", 1);
        placeWidget();
        tap();
        pass(PhoneConnectivityManager.AP_STEP_MS + 100);
        assertEquals(WifiManager.WIFI_AP_STATE_ENABLED, mWifi.getWifiApState());
        // A second tap this soon after the first is dropped even though the AP has settled, so the
        // state stays ENABLED.
        tap();
        assertEquals(WifiManager.WIFI_AP_STATE_ENABLED, mWifi.getWifiApState());

        // After a further second the debounce no longer applies, so the DISABLING transition is
        // the only reason the next tap is ignored.
        pass(1000);
        PhoneWifiManager.phone().setApState(WifiManager.WIFI_AP_STATE_DISABLING);
        pass(100);
        tap();
        assertEquals(WifiManager.WIFI_AP_STATE_DISABLING, mWifi.getWifiApState());
        assertNull(nextStarted());
    }

    @Test
    public void tetheringRestrictionMakesTheWidgetIgnoreTaps() {
        placeWidget();
        // The user restriction is set after placement, so it is read at tap time: after a second
        // the AP is still disabled and no popup was started.
        shadowOf(app().getSystemService(UserManager.class)).setUserRestriction(
                Process.myUserHandle(), UserManager.DISALLOW_CONFIG_TETHERING, true);
        tap();
        pass(1000);
        assertEquals(WifiManager.WIFI_AP_STATE_DISABLED, mWifi.getWifiApState());
        assertNull(nextStarted());
    }

    @Test
    public void wifiSharingWithStaApConcurrencyTethersAndStops() {
        // first_flag_tether 1 sends the tap down the wifi-sharing path. With STA/AP concurrency
        // supported, the AP comes up while wifi stays enabled, and no popup is started.
        putGlobal("first_flag_tether", 1);
        shadowOf(mWifi).setStaApConcurrencySupported(true);
        placeWidget();

        tap();
        pass(PhoneConnectivityManager.AP_STEP_MS + 100);
        assertTrue(mWifi.isWifiEnabled());
        assertTrue(mWifi.isWifiApEnabled());
        assertEquals("on", shown());
        assertNull(nextStarted());

        pass(1000);
        tap();
        pass(PhoneConnectivityManager.AP_STEP_MS + 100);
        assertFalse(mWifi.isWifiApEnabled());
        assertEquals("off", shown());
    }

    @Test
    public void wifiSharingWithoutConcurrencyRunsAP2pGroup() {
        putGlobal("first_flag_tether", 1);
        putSystem("first_tether_on_flag", 0);
        mWifi.setWifiApConfiguration(TestPhone.apConfig("secret123"));
        // Wifi is reported as connected and there is no concurrency. The tap is expected to set
        // the wifisharing_ph1 property and configure a P2P group instead of the AP, while the
        // widget still shows on.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        placeWidget();

        tap();
        pass(100);
        assertTrue(SystemProperties.getBoolean("vendor.lge.wlan.wifisharing_ph1", false));
        assertTrue(WifiExtManager.getInstance().isP2pGroupConfigured());
        assertEquals("on", shown());
        assertFalse(mWifi.isWifiApEnabled());

        // After the debounce a second tap removes the P2P group, and the widget returns to off.
        pass(1000);
        tap();
        pass(100);
        assertFalse(WifiExtManager.getInstance().isP2pGroupConfigured());
        assertEquals("off", shown());
    }

    @Test
    public void stateBroadcastsRedrawTheWidget() {
        placeWidget();
        // HOTSPOT_ANIMATION and a configuration change each redraw from the live state, replacing
        // the local on image with off.
        widgetImage().setImageResource(R.drawable.on);
        app().sendBroadcast(new Intent(HotspotWidgetProvider.HOTSPOT_ANIMATION));
        pass(100);
        assertEquals("off", shown());

        widgetImage().setImageResource(R.drawable.on);
        app().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        pass(100);
        assertEquals("off", shown());

        putSystem(Settings.System.AIRPLANE_MODE_ON, 1);
        app().sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        pass(100);
        assertEquals("airplanemode", shown());
        putSystem(Settings.System.AIRPLANE_MODE_ON, 0);

        // ENABLING starts the loading animation; WIFI_AP_STATE_FAILED is expected to end it back
        // at off.
        PhoneWifiManager.phone().setApState(WifiManager.WIFI_AP_STATE_ENABLING);
        pass(200);
        assertTrue(shown().startsWith("loading_"));
        PhoneWifiManager.phone().setApState(HotspotWidgetProvider.WIFI_AP_STATE_FAILED);
        pass(200);
        assertEquals("off", shown());

        // The IMS registration broadcast sets the provider's static WFC flag from its
        // IMS_REG_STATUS extra.
        app().sendBroadcast(new Intent(HotspotWidgetProvider.IMS_REGISTRATION)
                .putExtra(HotspotWidgetProvider.IMS_REG_STATUS, true));
        pass(10);
        assertTrue(HotspotWidgetProvider.mbIsWFCRegistered);
    }

    @Test
    public void disabledWidgetStopsItsThreadAndTheIdleRepush() throws InterruptedException {
        placeWidget();
        // After DISABLED the repush is expected to stop: the local on image survives 15 s.
        TestPhone.removeWidget();
        widgetImage().setImageResource(R.drawable.on);
        pass(15_000);
        assertEquals("on", shown());
        // Threads are found by the name UpdateWidgetInfo; each gets up to one second to end before
        // it is checked.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("UpdateWidgetInfo")) {
                thread.join(1000);
                assertFalse(thread.isAlive());
            }
        }
    }
}
