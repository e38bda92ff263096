/*
 * Decides whether Wi-Fi sharing may start, and starts, stops and detects it along one of two paths
 * chosen by WifiManager.isStaApConcurrencySupported(). With concurrency, sharing is Wi-Fi tethering
 * through ConnectivityManager. Without it, sharing is a Wi-Fi Direct group that reuses the soft-AP
 * SSID and passphrase, tracked through a vendor system property and WifiExtManager. The readiness
 * check combines a Settings.Global flag, the Wi-Fi state, the soft-AP security type, the band of
 * the current station link and connection flags supplied by the caller. All helpers are static and
 * keep no state of their own between calls.
 */
package com.lge.wifihotspotwidget.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.provider.Settings;

import com.lge.os.PropertyUtils;
import com.lge.wifi.impl.WifiExtManager;

public class WifiSharingUtils {

    /**
     * Values returned by getSecurityTypeIndex and compared by the isXxxSecurityType helpers.
     */
    public static final int OPEN_INDEX = 0;
    public static final int WPA_INDEX = 1;
    public static final int WPA2_INDEX = 2;
    public static final int WIFI_SHARING_MAXUSER = 3;

    /**
     * Band limits in MHz; is5GHzFrequency treats the lower bound as inclusive and the upper as
     * exclusive, so 2412 is 2.4 GHz, 5180 is 5 GHz and 2500 is neither.
     */
    public static final int LOWER_FREQ_24GHZ = 2400;
    public static final int HIGHER_FREQ_24GHZ = 2500;
    public static final int LOWER_FREQ_5GHZ = 4900;
    public static final int HIGHER_FREQ_5GHZ = 5900;

    private OnStartTetheringCallback mStartTetheringCallback;

    /**
     * Stored as 1 or 0 in the global setting first_flag_tether; both readiness checks need it to
     * read back as 1.
     */
    public static void setWifiSharingDB(Context c, boolean val) {
        ELog.d("setWifiSharing : val = " + val);

        Settings.Global.putInt(c.getContentResolver(), "first_flag_tether", val ? 1 : 0);
    }

    public static boolean getWifiSharingDB(Context c) {
        // An absent setting defaults to 0, and any value other than 1 reads as false, so sharing
        // counts as not enabled until explicitly set.
        int val = Settings.Global.getInt(c.getContentResolver(), "first_flag_tether", 0);

        return val == 1;
    }

    /**
     * WPA_PSK takes precedence: a config allowing both WPA_PSK and WPA2_PSK maps to WPA_INDEX, and
     * only a config with neither maps to OPEN_INDEX.
     */
    public static int getSecurityTypeIndex(WifiConfiguration wifiConfig) {

        int index = WPA_INDEX;
        if (!wifiConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
            if (wifiConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA2_PSK)) {
                index = WPA2_INDEX;
            } else {
                index = OPEN_INDEX;
            }
        }
        return index;
    }

    /**
     * A missing soft-AP configuration gives false, so it is not treated as open.
     */
    public static boolean isOpenSecurityType(Context c) {
        boolean res = false;
        WifiManager wifiManager = (WifiManager)c.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration wifiConfig = wifiManager.getWifiApConfiguration();
        if(wifiConfig != null) {
            int index = getSecurityTypeIndex(wifiConfig);
            if(index == OPEN_INDEX)
                res = true;
        }
        return res;
    }

    /**
     * Also false when no soft-AP configuration exists, and false when WPA_PSK is allowed alongside
     * WPA2_PSK because of the precedence in getSecurityTypeIndex.
     */
    public static boolean isWpa2PskSecurityType(Context c) {
        boolean res = false;
        WifiManager wifiManager = (WifiManager)c.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration wifiConfig = wifiManager.getWifiApConfiguration();
        if(wifiConfig != null) {
            int index = getSecurityTypeIndex(wifiConfig);
            if(index == WPA2_INDEX)
                res = true;
        }
        return res;
    }


    /**
     * Checks the band of the current station connection; 2.4 GHz, out-of-range, unknown (-1)
     * frequency, missing info and a null WifiManager all give false.
     */
    public static boolean is5GHzFrequency(Context c) {
        boolean res = false;
        WifiManager wifiManager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
        if(wifiManager != null) {
            WifiInfo info = wifiManager.getConnectionInfo();
            if ((info != null) && (info.getFrequency() != -1)) {
                int frequency = info.getFrequency() ;
                if((frequency >= LOWER_FREQ_24GHZ) && (frequency < HIGHER_FREQ_24GHZ)) {
                    res = false;
                } else if((frequency >= LOWER_FREQ_5GHZ) && (frequency < HIGHER_FREQ_5GHZ)) {
                    res = true;
                    ELog.d("is5GHzFrequency : (Wi-Fi Sharing) Connected with 5GHz AP now!!");
                } else {
                    res = false;
                    ELog.d("is5GHzFrequency : (Wi-Fi Sharing) Connected with neither 2.4GHz nor 5GHz AP now!!");
                }
            } else {
                res = false;
                ELog.d("is5GHzFrequency : (Wi-Fi Sharing) Connected with neither 2.4GHz nor 5GHz AP now!!");
            }
        }
        return res;
    }

    /**
     * A null WifiManager gives false before either variant runs; otherwise the concurrency
     * capability picks the rule set.
     */
    public static boolean checkReadyWifiSharingStart(Context c, boolean wifiConnectedState, boolean wifiP2pConnectedState) {
        boolean check_result = false;
        WifiManager wifiManager = (WifiManager)c.getSystemService(Context.WIFI_SERVICE);

        if(wifiManager == null) {
            ELog.d("[checkReadyWifiSharingStart] : " + check_result + " (wifiManager is null)");
            check_result = false;
        } else {
            if(!wifiManager.isStaApConcurrencySupported()) {
                /* Origin : no STA/SAP concurrency */
                check_result = checkReadyWifiSharingStartOrigin(c, wifiConnectedState, wifiP2pConnectedState);
            } else {
                /* DBS : STA/SAP concurrency */
                check_result = checkReadyWifiSharingStartDBS(c, wifiP2pConnectedState);
            }
            ELog.d("[checkReadyWifiSharingStart] : " + check_result);
        }

        return check_result;
    }

    /**
     * Refuses when sharing already runs or Wi-Fi Direct is connected, then needs WPA2 soft-AP
     * security, a station link outside 5 GHz, the global flag, Wi-Fi enabled and the caller's
     * connected flag.
     */
    private static boolean checkReadyWifiSharingStartOrigin(Context c, boolean wifiConnectedState, boolean wifiP2pConnectedState) {
        boolean check_result  = false;
        ELog.d("[checkReadyWifiSharingStartOrigin] wifi = " + wifiConnectedState + " / p2p = " + wifiP2pConnectedState);

        WifiManager wifiManager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
        boolean isWifiOn;
        // Only WIFI_STATE_ENABLED counts; enabling or unknown states count as off.
        if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
            isWifiOn = true;
        } else {
            isWifiOn = false;
        }

        boolean isWifiConnected = wifiConnectedState;

        boolean isWifiDirectConnected = wifiP2pConnectedState;

        if (checkWifiSharingIsRunning(c) == true
             || isWifiDirectConnected == true) {
            ELog.d("[checkReadyWifiSharingStartOrigin] : false (already running) or (Wi-Fi Direct is connected)");
            check_result = false;
        } else {
            if (!isWpa2PskSecurityType(c)) {
                ELog.d("[checkReadyWifiSharingStartOrigin] : false (Security type is OPEN or WPA_PSK now!!)");
                check_result = false;
            } else if (is5GHzFrequency(c)) {
                ELog.d("[checkReadyWifiSharingStartOrigin] : false (Connected to 5GHz AP now!!)");
                check_result = false;
            } else {
                // All three must hold; for example flag 1 and Wi-Fi enabled but wifiConnectedState
                // false gives false.
                check_result = getWifiSharingDB(c) && isWifiOn && isWifiConnected;
            }
        }
        return check_result;
    }

    /**
     * Unlike the non-concurrent variant, security type, band and station connection are not
     * checked; only not running, no Wi-Fi Direct, the global flag and Wi-Fi enabled.
     */
    private static boolean checkReadyWifiSharingStartDBS(Context c, boolean wifiP2pConnectedState) {
        boolean check_result  = false;
        ELog.d("[checkReadyWifiSharingStartDBS]");

        WifiManager wifiManager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
        boolean isWifiOn;
        if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
            isWifiOn = true;
        } else {
            isWifiOn = false;
        }

        boolean isWifiDirectConnected = wifiP2pConnectedState;

        if (checkWifiSharingIsRunning(c) == true
             || isWifiDirectConnected == true) {
            ELog.d("[checkReadyWifiSharingStartDBS] : false (already running) or (Wi-Fi Direct is connected)");
            check_result = false;
        } else {
            check_result = getWifiSharingDB(c) && isWifiOn;
        }
        return check_result;
    }


    /**
     * With concurrency, running means station Wi-Fi and the soft AP are both enabled; without it,
     * running means WifiExtManager reports a configured P2P group.
     */
    public static boolean checkWifiSharingIsRunning(Context c) {
        WifiManager wifiManager = (WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiExtManager wifiExtManager = WifiExtManager.getInstance();

        boolean isRunning = false;

        if (wifiManager.isStaApConcurrencySupported()) {
            if (wifiManager.isWifiEnabled() && wifiManager.isWifiApEnabled()) {
                ELog.d("DBS running true");
                isRunning = true;
            } else {
                ELog.d("DBS running false");
                isRunning = false;
            }
        } else {
            if (wifiExtManager.isP2pGroupConfigured()) {
                // Wi-Fi Sharing is on air
                ELog.d("Origin running true");
                isRunning = true;
            } else {
                // Wi-Fi Sharing is off
                ELog.d("Origin running false");
                isRunning = false;
            }
        }

        return isRunning;
    }

    /**
     * Passed to startTethering; both outcomes are ignored, so the caller never learns whether
     * tethering started.
     */
    private final static class OnStartTetheringCallback extends ConnectivityManager.OnStartTetheringCallback {
        @Override
        public void onTetheringStarted() {
        }

        @Override
        public void onTetheringFailed() {
        }
    }

    /**
     * Returns before tethering or group creation completes; outcomes only reach the log.
     */
    public static void startWifiSharing(Context c) {
        ELog.d("[startWifiSharing]");

        Context appContext = c.getApplicationContext();
        WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        WifiP2pManager wifiP2pManager = (WifiP2pManager) appContext.getSystemService(Context.WIFI_P2P_SERVICE);
        WifiP2pManager.Channel p2pChannel = null;

        WifiConfiguration p2pGroupConfig = new WifiConfiguration();
        // The no-argument Handler binds to the calling thread's Looper, so this must run on a
        // thread that has one, such as the main thread.
        Handler handler = new Handler();
        WifiConfiguration wifiApConfig;

        final ConnectivityManager cm =
            (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        OnStartTetheringCallback callback = new OnStartTetheringCallback();

        if(wifiManager.isStaApConcurrencySupported()) {
            ELog.d("turn on DBS Wifi sharing");
            // The true argument asks for provisioning UI to be shown when the carrier requires it;
            // results arrive on the handler above.
            cm.startTethering(ConnectivityManager.TETHERING_WIFI, true, callback, handler);
        } else {
            ELog.d("turn on Origin Wifi sharing");
            if(wifiP2pManager != null) {
                // Channel callbacks run on the main looper; the null listener means channel loss
                // is not reported.
                p2pChannel = wifiP2pManager.initialize(appContext, appContext.getMainLooper(), null);
                if(p2pChannel == null)
                    ELog.e("Failed to set up connection with wifi p2p service");
            }

            wifiApConfig = wifiManager.getWifiApConfiguration();
            // The group copies the soft-AP SSID and passphrase and always uses WPA2_PSK; without a
            // soft-AP configuration the group config stays empty.
            if (wifiApConfig != null) {
                p2pGroupConfig.SSID = wifiApConfig.SSID;
                p2pGroupConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA2_PSK);
                p2pGroupConfig.preSharedKey = wifiApConfig.preSharedKey;
            }

            WifiExtManager wifiExtManager = WifiExtManager.getInstance();
            // The group config is handed to WifiExtManager before createGroup is requested.
            wifiExtManager.setP2pGroupConfig(p2pGroupConfig);

            wifiP2pManager.createGroup(p2pChannel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    // The property is set to true only once the group exists, and stopWifiSharing
                    // sets it back to false.
                    ELog.d("createGroup Success");
                    ELog.d("Set prop : (vendor.lge.wlan.wifisharing_ph1) --> true");
                    // 1112: property id of vendor.lge.wlan.wifisharing_ph1
                    PropertyUtils.getInstance().set(1112, "true");
                }

                @Override
                public void onFailure(int reason) {
                    ELog.e("createGroup Failure : reason = " + reason);
                }
            });
        }
    }

    /**
     * Mirrors startWifiSharing per path, but resolves services from the given context rather than
     * the application context.
     */
    public static void stopWifiSharing(Context c) {
        ELog.d("[stopWifiSharing]");
        WifiP2pManager wifiP2pManager = (WifiP2pManager) c.getSystemService(Context.WIFI_P2P_SERVICE);
        WifiP2pManager.Channel p2pChannel = null;
        WifiManager wifiManager = (WifiManager)c.getSystemService(Context.WIFI_SERVICE);

        ConnectivityManager cm =
            (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);

        if(wifiManager.isStaApConcurrencySupported()) {
            ELog.d("turn off DBS Wifi sharing");
            cm.stopTethering(ConnectivityManager.TETHERING_WIFI);
        } else {
            ELog.d("turn off Origin Wifi sharing");
            if(wifiP2pManager != null) {
                p2pChannel = wifiP2pManager.initialize(c, c.getMainLooper(), null);
                if(p2pChannel == null)
                    ELog.e("Failed to set up connection with wifi p2p service");
            }
            ELog.d("Set prop : (wlan.lge.wifisharing_ph1) --> false");
            // The property is cleared before removal is requested, whether or not removeGroup
            // later succeeds.
            PropertyUtils.getInstance().set(1112, "false");
            wifiP2pManager.removeGroup(p2pChannel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    ELog.d("removeGroup Success");
                }

                @Override
                public void onFailure(int reason) {
                    ELog.e("removeGroup Failure : reason = " + reason);
                }
            });
        }
    }

    /**
     * Reads the global wifi_on setting; an absent value defaults to 0, and only exactly 1 reads as
     * true.
     */
    public static boolean getWifiEnableDB(Context c) {
        int val = Settings.Global.getInt(c.getContentResolver(), "wifi_on", 0);

        return val == 1;
    }


}
