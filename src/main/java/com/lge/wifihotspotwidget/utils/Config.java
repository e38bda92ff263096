/*
 * Reads the vendor build properties for target operator and country, with NOT_DEFINED when unset,
 * and keeps two public static connection flags that any caller can read or overwrite.
 */
package com.lge.wifihotspotwidget.utils;

import android.os.SystemProperties;

public class Config {

    public static boolean sWifiConnectedState = false;
    public static boolean sWifiP2pConnectedState = false;

    public static String getOperator() {
        return SystemProperties.get("ro.vendor.lge.build.target_operator", "NOT_DEFINED");
    }
    public static String getCountry() {
        return SystemProperties.get("ro.vendor.lge.build.target_country", "NOT_DEFINED");
    }
    /**
     * A missing or unparsable property yields false.
     */
    public static boolean check5gApSupportedbyCC() {
        return SystemProperties.getBoolean("product.lge.wlan.softap5g", false);
    }
}
