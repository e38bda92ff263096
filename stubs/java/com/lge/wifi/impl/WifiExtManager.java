/*
 * Stand-in for the vendor framework's WifiExtManager: it keeps the configuration for the next
 * Wi-Fi Direct sharing group, and reports the sharing group as up while one has been configured
 * and the vendor property vendor.lge.wlan.wifisharing_ph1 marks sharing as running.
 */
package com.lge.wifi.impl;

import android.net.wifi.WifiConfiguration;
import android.os.SystemProperties;

public class WifiExtManager {

    private static final WifiExtManager sInstance = new WifiExtManager();

    private WifiConfiguration mP2pGroupConfig;

    public static WifiExtManager getInstance() {
        return sInstance;
    }

    public void setP2pGroupConfig(WifiConfiguration config) {
        mP2pGroupConfig = config;
    }

    public boolean isP2pGroupConfigured() {
        return mP2pGroupConfig != null
                && SystemProperties.getBoolean("vendor.lge.wlan.wifisharing_ph1", false);
    }
}
