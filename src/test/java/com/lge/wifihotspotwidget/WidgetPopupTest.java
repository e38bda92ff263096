/*
 * Opens WidgetPopup directly, with intents shaped like those the widget sends, and checks which
 * dialog it chooses and what its buttons do. setUp readies the phone, loads VendorFramework with
 * the app and sets settings_db_dont_ask_again_2. That setting keeps the timed first-time-use popup
 * away unless a test clears it. The helpers take the latest dialog from ShadowDialog, press a
 * button and let 10 ms pass, and read settings with -1 meaning unset. The tests cover no SIM, WFC,
 * mobile data disabled, wifi off, the AP configuration dialog, first-time use, another user and
 * the operator upsell check.
 */
package com.lge.wifihotspotwidget;

import static com.lge.wifihotspotwidget.TestPhone.app;
import static com.lge.wifihotspotwidget.TestPhone.nextStarted;
import static com.lge.wifihotspotwidget.TestPhone.pass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.UserManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;

import standin.PhoneConnectivityManager;
import standin.PhoneWifiManager;
import standin.VendorFramework;

@RunWith(RobolectricTestRunner.class)
public class WidgetPopupTest {

    private WifiManager mWifi;

    @Before
    public void setUp() {
        TestPhone.ready();
        VendorFramework.load(app());
        mWifi = app().getSystemService(WifiManager.class);
        // The first-time-use popup comes from a real timer that would outlive the test; only the
        // tests of that popup let it come.
        putSystem("settings_db_dont_ask_again_2", 1);
    }

    /** Opens WidgetPopup with the intent the widget sends, the extra (if any) set to true. */
    private static Activity open(String extra) {
        // FLAG_ACTIVITY_NEW_TASK matches a start from a non-activity context, as from the widget.
        Intent intent = new Intent(app(), WidgetPopup.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (extra != null) {
            intent.putExtra(extra, true);
        }
        // setup drives the activity through create, start and resume, so its dialog is already
        // shown when open returns.
        return Robolectric.buildActivity(WidgetPopup.class, intent).setup().get();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title() {
        // The title is read through the dialog's shadow and compared with the string resources.
        return shadowOf(dialog()).getTitle().toString();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        pass(10);
    }

    private static void putSystem(String name, int value) {
        Settings.System.putInt(app().getContentResolver(), name, value);
    }

    private static int getSystem(String name) {
        return Settings.System.getInt(app().getContentResolver(), name, -1);
    }

    private static int getGlobal(String name) {
        return Settings.Global.getInt(app().getContentResolver(), name, -1);
    }

    private static String string(int id) {
        return app().getString(id);
    }

    private void apConfig() {
        mWifi.setWifiApConfiguration(TestPhone.apConfig("secret123"));
    }

    /**
     * Consumes the next started activity, so each call expects exactly one fresh upsell launch
     * with Tethering_Type Wifi.
     */
    private static void assertUpsellLaunched() {
        Intent upsell = nextStarted();
        assertEquals("com.lge.upsell.UpsellDialogActivity", upsell.getComponent().getClassName());
        assertEquals("Wifi", upsell.getStringExtra("Tethering_Type"));
    }

    @Test
    public void noSimShowsTheNoSimDialogAndCloseFinishes() {
        // No SIM is expected to give the no_sim_card dialog, and its positive button closes the
        // popup.
        shadowOf(TestPhone.telephony()).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        Activity popup = open(null);
        assertEquals(string(R.string.no_sim_card), title());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(popup.isFinishing());
    }

    @Test
    public void wfcOkTurnsWifiOffSavesItAndChecksUpsell() {
        // With the WFC extra, OK turns wifi off and records wifi_saved_state 1, as a tap does. It
        // then launches the upsell check rather than starting the AP.
        Activity popup = open("WFC");
        assertEquals(string(R.string.wfc_registered_title), title());
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(mWifi.isWifiEnabled());
        assertEquals(1, getGlobal("wifi_saved_state"));
        assertUpsellLaunched();
        assertTrue(popup.isFinishing());
    }

    @Test
    public void dataDisabledOkOpensDataUsageSettings() {
        // With mobile data off, the error dialog's OK opens the data usage screen of the system
        // Settings app.
        shadowOf(TestPhone.telephony()).setDataEnabled(false);
        open("data_disabled_popup");
        assertEquals(string(R.string.wifi_error), title());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("com.android.settings.Settings$DataUsageSummaryActivity",
                nextStarted().getComponent().getClassName());
    }

    @Test
    public void wifiOffPopupSavesWifiStartsTheHotspotThenFirstTimeUse() throws Exception {
        // Clearing dont_ask_again_2 lets the first-time-use popup come; first_tether_on_flag 0
        // skips the configuration dialog.
        putSystem("settings_db_dont_ask_again_2", 0);
        putSystem("first_tether_on_flag", 0);
        open("wifi_off_popup");
        assertEquals(string(R.string.sp_upsell_wifi_off_title), title());
        CheckBox dontAsk = (CheckBox) dialog().findViewById(android.R.id.checkbox);
        // Ticking the box writes settings_db_dont_ask_again_1 at once, before any button is
        // pressed.
        dontAsk.performClick();
        assertEquals(1, getSystem("settings_db_dont_ask_again_1"));

        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, getGlobal("wifi_saved_state"));
        assertFalse(mWifi.isWifiEnabled());
        assertEquals(WifiManager.WIFI_AP_STATE_ENABLING, mWifi.getWifiApState());
        // The first-time-use popup is posted from a real timer, so the test sleeps 700 ms of wall
        // time and then lets 10 ms of host time pass.
        Thread.sleep(700);
        pass(10);
        assertEquals(string(R.string.first_time_use_title_for_mobile_hotspot), title());
    }

    @Test
    public void wifiOffPopupOnFirstUseGoesToTheConfigurationDialog() {
        // With an AP configuration stored and first_tether_on_flag unset, OK opens WifiApDialog
        // instead of starting the AP.
        apConfig();
        open("wifi_off_popup");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(dialog() instanceof WifiApDialog);
        assertEquals(WifiManager.WIFI_AP_STATE_DISABLED, mWifi.getWifiApState());
    }

    @Test
    public void configurationDialogSavesTheConfigAndStartsTethering() {
        apConfig();
        open(null);
        // The dialog is filled from the stored configuration; because it is WPA2, the password
        // field holds the key.
        WifiApDialog ap = (WifiApDialog) dialog();
        EditText ssid = (EditText) ap.findViewById(R.id.ssid);
        EditText password = (EditText) ap.findViewById(R.id.password);
        assertEquals("Phone", ssid.getText().toString());
        assertEquals("secret123", password.getText().toString());

        ssid.setText("Shared");
        ((CheckBox) ap.findViewById(R.id.visibility)).setChecked(true);
        // Save is expected to store the SSID, key and WPA2 and set mhs_hidden_ssid to 1. It also
        // sets first_tether_on_flag to 0 and starts tethering.
        press(DialogInterface.BUTTON_POSITIVE);
        WifiConfiguration saved = mWifi.getWifiApConfiguration();
        assertEquals("Shared", saved.SSID);
        assertEquals("secret123", saved.preSharedKey);
        assertTrue(saved.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA2_PSK));
        assertEquals(1, getSystem("mhs_hidden_ssid"));
        assertEquals(0, getSystem("first_tether_on_flag"));
        assertEquals(WifiManager.WIFI_AP_STATE_ENABLING, mWifi.getWifiApState());
    }

    @Test
    public void configurationDialogSaveNeedsAnSsidAndAnEightCharacterPassword() {
        apConfig();
        open(null);
        WifiApDialog ap = (WifiApDialog) dialog();
        EditText ssid = (EditText) ap.findViewById(R.id.ssid);
        EditText password = (EditText) ap.findViewById(R.id.password);
        // The stored key secret123 has 9 characters, at least the minimum of 8, so Save starts
        // enabled.
        assertTrue(ap.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        // short has 5 characters, below 8, so Save is disabled while WPA2 is selected.
        password.setText("short");
        assertFalse(ap.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((Spinner) ap.findViewById(R.id.security)).setSelection(0);
        pass(10);
        assertTrue(ap.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // An empty SSID disables Save whatever the security.
        ssid.setText("");
        assertFalse(ap.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        ssid.setText("Open");
        press(DialogInterface.BUTTON_POSITIVE);
        WifiConfiguration saved = mWifi.getWifiApConfiguration();
        // An open save has NONE and no key, because getAppliedConfig sets preSharedKey only when
        // secured.
        assertTrue(saved.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertNull(saved.preSharedKey);
    }

    @Test
    public void configurationDialogRestartsTetheringWhenTheHotspotIsUp() {
        apConfig();
        // With the AP up, Save is expected to restart it: a DISABLING broadcast, then ENABLING,
        // then enabled after AP_STEP_MS.
        PhoneWifiManager.phone().setApState(WifiManager.WIFI_AP_STATE_ENABLED);
        open(null);
        ((EditText) dialog().findViewById(R.id.ssid)).setText("Granary");
        ((EditText) dialog().findViewById(R.id.password)).setText("harvest-moon");
        press(DialogInterface.BUTTON_POSITIVE);
        WifiConfiguration saved = mWifi.getWifiApConfiguration();
        assertEquals("Granary", saved.SSID);
        assertEquals("harvest-moon", saved.preSharedKey);
        // The intermediate DISABLING state is found by searching every broadcast sent, since the
        // AP state itself has moved on.
        assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(i ->
                i.getIntExtra(WifiManager.EXTRA_WIFI_AP_STATE, 0)
                        == WifiManager.WIFI_AP_STATE_DISABLING));
        assertEquals(WifiManager.WIFI_AP_STATE_ENABLING, mWifi.getWifiApState());
        pass(PhoneConnectivityManager.AP_STEP_MS + 10);
        assertTrue(mWifi.isWifiApEnabled());
    }

    @Test
    public void configurationDialogCancelBringsSavedWifiBackAndBackFinishes() {
        apConfig();
        // Cancel is expected to turn the saved wifi back on, reset wifi_saved_state to 0 and
        // finish the popup.
        mWifi.setWifiEnabled(false);
        Settings.Global.putInt(app().getContentResolver(), "wifi_saved_state", 1);
        Activity popup = open(null);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(mWifi.isWifiEnabled());
        assertEquals(0, getGlobal("wifi_saved_state"));
        assertTrue(popup.isFinishing());

        popup = open(null);
        // The back key is dispatched to the dialog itself, and the popup is expected to finish.
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(popup.isFinishing());
    }

    @Test
    public void firstTimeUsePopupStoresDontAskAndOpensHelp() {
        // The first-time-use extra gives its own title and message. Its box writes
        // dont_ask_again_2 before OK, and OK opens the help screen.
        open("first_time_use_popup");
        assertEquals(string(R.string.first_time_use_title_for_mobile_hotspot), title());
        assertEquals(string(R.string.first_time_use_msg_for_mobile_hotspot),
                ((TextView) dialog().findViewById(android.R.id.text1)).getText().toString());
        ((CheckBox) dialog().findViewById(android.R.id.checkbox)).performClick();
        assertEquals(1, getSystem("settings_db_dont_ask_again_2"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(WifiHotspotHelp.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void otherUsersSeeOnlyTheRestriction() {
        shadowOf(TestPhone.telephony()).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        // Switched to a second user (id 10), the popup shows only the sp_note_normal dialog, even
        // with no SIM and the wifi_off_popup extra; exactly one dialog is shown.
        shadowOf(app().getSystemService(UserManager.class)).addUser(10, "guest", 0);
        app().getSystemService(ActivityManager.class).switchUser(10);
        open("wifi_off_popup");
        assertEquals(string(R.string.sp_note_normal), title());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void tmoLaunchesTheUpsellCheckOnceInsteadOfTethering() {
        // With the operator property overridden, OK launches the upsell check, sets
        // upsell_check_ongoing to 1 and leaves the AP disabled.
        ShadowSystemProperties.override("persist.vendor.lge.sim.operator", "TMO");
        putSystem("first_tether_on_flag", 0);
        open("wifi_off_popup");
        press(DialogInterface.BUTTON_POSITIVE);
        assertUpsellLaunched();
        assertEquals(1, Settings.Secure.getInt(app().getContentResolver(), "upsell_check_ongoing", 0));
        assertEquals(WifiManager.WIFI_AP_STATE_DISABLED, mWifi.getWifiApState());

        // Once upsell_svc_started is 1, a second OK starts no activity, so the check launches only
        // once.
        Settings.Secure.putInt(app().getContentResolver(), "upsell_svc_started", 1);
        open("wifi_off_popup");
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(nextStarted());
    }
}
