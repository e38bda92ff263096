/*
 * Tests WifiSharingUtils.checkReadyWifiSharingStart and checkWifiSharingIsRunning. It varies the
 * soft AP's key management, the station's frequency, the connection flags, the first_flag_tether
 * global setting and STA/AP concurrency support. setUp turns the flag on before each test, so a
 * test only clears it where it checks that case.
 */
package com.lge.wifihotspotwidget.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.PhoneWifiManager;

@RunWith(RobolectricTestRunner.class)
public class WifiSharingUtilsTest {

    private Application mApp;
    private WifiManager mWifi;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mWifi = mApp.getSystemService(WifiManager.class);
        Settings.Global.putInt(mApp.getContentResolver(), "first_flag_tether", 1);
    }

    /**
     * Builds an AP configuration with just one key-management bit set and stores it as the soft
     * AP's configuration.
     */
    private void apSecurity(int keyMgmt) {
        WifiConfiguration config = new WifiConfiguration();
        config.allowedKeyManagement.set(keyMgmt);
        mWifi.setWifiApConfiguration(config);
    }

    private void frequency(int mhz) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        info.setFrequency(mhz);
        shadowOf(mWifi).setConnectionInfo(info);
    }

    private boolean ready(boolean connected, boolean p2pConnected) {
        return WifiSharingUtils.checkReadyWifiSharingStart(mApp, connected, p2pConnected);
    }

    /**
     * Without concurrency, a WPA2 soft AP on 2412 MHz is ready only when connected is true and
     * p2pConnected is false; 5180 MHz blocks it while 2500 MHz does not; WPA_PSK or a flag of 0
     * blocks it.
     */
    @Test
    public void withoutConcurrencySharingNeedsWpa2AStationOutside5GhzAndTheFlag() {
        apSecurity(WifiConfiguration.KeyMgmt.WPA2_PSK);
        frequency(2412);
        assertTrue(ready(true, false));
        assertFalse(ready(false, false));
        assertFalse(ready(true, true));

        frequency(5180);
        assertFalse(ready(true, false));
        frequency(2500);
        assertTrue(ready(true, false));

        apSecurity(WifiConfiguration.KeyMgmt.WPA_PSK);
        assertFalse(ready(true, false));

        apSecurity(WifiConfiguration.KeyMgmt.WPA2_PSK);
        Settings.Global.putInt(mApp.getContentResolver(), "first_flag_tether", 0);
        assertFalse(ready(true, false));
    }

    @Test
    public void withConcurrencySharingNeedsOnlyWifiOnAndTheFlagAndRunsWithTheAp() {
        // With concurrency on, open security, a 5 GHz frequency and both flags false still give
        // ready, so none of those is checked in this mode.
        shadowOf(mWifi).setStaApConcurrencySupported(true);
        apSecurity(WifiConfiguration.KeyMgmt.NONE);
        frequency(5180);
        assertTrue(ready(false, false));
        assertFalse(WifiSharingUtils.checkWifiSharingIsRunning(mApp));

        // Once the soft AP is ENABLED, sharing counts as running and a new start is no longer
        // ready.
        PhoneWifiManager.phone().setApState(WifiManager.WIFI_AP_STATE_ENABLED);
        assertTrue(WifiSharingUtils.checkWifiSharingIsRunning(mApp));
        assertFalse(ready(false, false));

        // Turning Wi-Fi off makes sharing count as not running, and a start is still not ready.
        mWifi.setWifiEnabled(false);
        assertFalse(WifiSharingUtils.checkWifiSharingIsRunning(mApp));
        assertFalse(ready(false, false));
    }
}
