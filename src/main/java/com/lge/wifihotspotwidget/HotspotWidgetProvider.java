/*
 * Drives a one-button home-screen widget that switches either Wi-Fi sharing or the mobile hotspot
 * on or off, and shows an on, off, airplane or blinking loading image. Broadcasts enter through
 * onReceive. A tap arrives as REFRESH_ACTION and passes a chain of checks that may open
 * WidgetPopup instead; otherwise it calls controlHotspot after 50 ms. Wi-Fi AP and P2P broadcasts
 * then update the static flags sIsComplete, sIsWifiSharingOn and sIsMhsOn. UpdateThread takes
 * refresh and animation requests and forwards them to mHandler, whose handleMessage runs refresh,
 * drawblinking, updateWidget or updateWidgetTime. The framework creates a provider instance for
 * each broadcast, so state that must outlive one broadcast is kept in static fields.
 */
package com.lge.wifihotspotwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.UserManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.lge.wifihotspotwidget.utils.Config;
import com.lge.wifihotspotwidget.utils.ELog;
import com.lge.wifihotspotwidget.utils.WifiSharingUtils;

import java.util.Collection;
import java.util.Timer;

/**
 * Handler.Callback lets mHandler, built on the thread that constructs this provider, pass its
 * messages back to handleMessage in this class.
 */
public class HotspotWidgetProvider extends AppWidgetProvider implements Handler.Callback {
    private static final String THREAD_NAME = "UpdateWidgetInfo";
    /**
     * Action of the PendingIntent attached to widget_image, so a tap on the widget comes back to
     * onReceive as a toggle request.
     */
    public static String REFRESH_ACTION = "com.example.android.Hostpot.REFRESH";
    public static String IDLEREFRESH_ACTION = "com.example.android.Hostpot.IDLEREFRESH";
    /**
     * Broadcast action that starts the blinking animation through UpdateThread.startAni without
     * changing any hotspot state.
     */
    public static String HOTSPOT_ANIMATION = "com.lge.HotspotWidget.AnimationStart";
    public static final String WIDGETCONFCHAGE = "android.intent.action.CONFIGURATION_CHANGED";
    /**
     * Intent extra read in the WIFI_AP_STATE_CHANGED branch; its value is compared with the
     * WIFI_AP_STATE_* constants declared below.
     */
    public static final String EXTRA_WIFI_AP_STATE = "wifi_state";
    /**
     * These three boolean extras tell WidgetPopup which dialog to show; a popup intent carrying
     * none of them is used for the SIM-not-ready and first-use cases.
     */
    private static final String EXTRA_WIFI_OFF_POPUP = "wifi_off_popup";
    private static final String EXTRA_FIRST_TIME_USE_POPUP = "first_time_use_popup";
    private static final String EXTRA_DATA_DISABLED_POPUP = "data_disabled_popup";
    private static final boolean WIFI_OFF_POPUP_TRUE = true;
    private static final boolean FIRST_TIME_USE_POPUP_TRUE = true;
    private static final boolean DATA_DISABLED_POPUP_TRUE = true;
    /**
     * Action and boolean extra of a broadcast whose status is copied into the public static
     * mbIsWFCRegistered.
     */
    public static final String IMS_REGISTRATION = "IMS_REGISTRATION";
    public static final String IMS_REG_STATUS = "IMS_REG_STATUS";
    /**
     * Keys in Settings.System; a stored value of DONT_ASK_AGAIN_UNCHECK (0), or no value at all,
     * means the matching popup is still shown.
     */
    private static final String SETTINGS_DB_DONT_ASK_AGAIN_1 = "settings_db_dont_ask_again_1";
    private static final String SETTINGS_DB_DONT_ASK_AGAIN_2 = "settings_db_dont_ask_again_2";
    private Context mContext;
    /**
     * False while a hotspot or sharing transition is in progress. This flag keeps drawblinking
     * reposting itself and makes controlHotspot ignore taps; the ENABLED, DISABLED and FAILED
     * broadcasts set it back to true.
     */
    private static boolean sIsComplete = true;
    /**
     * Cached on/off state of Wi-Fi sharing and of the mobile hotspot. They are static so they
     * survive between broadcasts, and controlHotspot reconciles them with the live state before it
     * acts.
     */
    private static boolean sIsWifiSharingOn;
    private static boolean sIsMhsOn;
    /**
     * One shared background HandlerThread, created lazily wherever it is needed and quit when the
     * widget is disabled.
     */
    private static UpdateThread mUpdateThread = null;
    private WifiConfiguration mWifiConfig = null;
    private static String sPackageName = "com.lge.wifihotspotwidget";
    /**
     * What codes for mHandler, dispatched in handleMessage. SHOW_POPUP has no case there and is
     * ignored.
     */
    private static final int UPDATE = 1;
    private static final int SHOW_POPUP = 2;
    private static final int SHOW_ANIMATION = 3;
    private static final int UPDATE_WIDGET = 4;
    private static final int UPDATE_WIDGET_TIMER = 5;
    /**
     * Written from the IMS_REGISTRATION broadcast.
     */
    public static boolean mbIsWFCRegistered = false;

    public static final int UPSELL_SVC_STOPPED = 0;
    public static final int UPSELL_SVC_STARTED = 1;
    public static final int UPSELL_SVC_GOTO_NOSVC = 2;
    public static final int UPSELL_SVC_GOTO_UPGRADE = 3;
    public static final int UPSELL_SVC_DATA_STOPPED = 4;

    /**
     * AP state codes compared with the EXTRA_WIFI_AP_STATE extra; FAILED (14) is also the default
     * when the extra is missing.
     */
    public static final int WIFI_AP_STATE_DISABLING = 10;
    public static final int WIFI_AP_STATE_DISABLED = 11;
    public static final int WIFI_AP_STATE_ENABLING = 12;
    public static final int WIFI_AP_STATE_ENABLED = 13;
    public static final int WIFI_AP_STATE_FAILED = 14;

    /**
     * Replaced in onUpdate by an array holding only one id.
     */
    private int[] mAppWidgetIds = new int[2];
    /**
     * Created when the provider is constructed, so it runs on the constructing thread's looper;
     * all drawing and the delayed controlHotspot call go through it.
     */
    private Handler mHandler = new Handler(this);
    private Timer mTimerSharedP;
    private Handler mHandlerSharedP;
    private static boolean mIsAirplaneMode = false;
    /**
     * Blink phase for drawblinking: 0 draws the first frame and moves to 1, 1 draws the second and
     * goes back to 0; every final image resets it to 0.
     */
    private static int aniCounting;
    /**
     * Set true in onEnabled and false on disable; updateWidgetTime checks it to stop rescheduling
     * its own 15 s timer.
     */
    private static boolean mWidgetEnabled = true;
    private WifiManager mWifiManager;
    /**
     * Cached views shared by refresh, updateAppWidget, updateWidget and updateWidgetTime. When
     * built by onEnabled, refresh or updateAppWidget it carries the tap PendingIntent.
     */
    private static RemoteViews mUpdateViews;
    private static ComponentName mWatchName;
    private static BroadcastReceiver sConfigurationReceiver;
    /**
     * mInitValue is set when a tap went through the first-use popup path. mIsStartAni is set when
     * controlHotspot has already started the animation. The ENABLING broadcast reads both to
     * decide whether to start it again.
     */
    private static boolean mInitValue = false;
    private static boolean mIsStartAni = false;

    /**
     * Settings.System key read by getInitvalue; a missing value counts as 1, which means true.
     */
    private static final String FIRST_TETHER_ON = "first_tether_on_flag";
    public static final String SHARED_PREFERENCES_NAME = "first_time_use_Settings";
    public static final String SHARED_PREFERENCES_KEY_FIRST_WIFI_HELP_ASK = "wifi_help_ask";

    /**
     * Blink frame period in ms, followed by the idle repush period, 1000 * 15 = 15000 ms.
     */
    private static final int WIDGET_UPDATE_INTERVAL = 100;
    private static final int WIDGET_UPDATE_IDLEINTERVAL = 1000 * 15;

    private static final int DONT_ASK_AGAIN_UNCHECK = 0;

    /**
     * elapsedRealtime of the last tap that isReadyForUserInput accepted; 0 lets the first tap
     * through.
     */
    private static long sPreviousUserInputTime = 0;

    private UserManager mUserManager;

    /**
     * Wi-Fi station and Wi-Fi Direct connection flags. They are passed to
     * WifiSharingUtils.checkReadyWifiSharingStart to choose between sharing and mobile hotspot,
     * and they are mirrored into Config.
     */
    private boolean mWifiConnectedState;

    private boolean mWifiP2pConnectedState;

    // Wifi Direct
    private WifiP2pManager.Channel mP2pChannel;

    private WifiP2pManager mWifiP2pManager;

    AppWidgetManager mAppWidgetManager = null;

    private ConnectivityManager mConnManager;
    private OnStartTetheringCallback mStartTetheringCallback;

    /**
     * Called only when WIFI_SAVED_STATE is 1. The loop compares every tethered interface with
     * every USB tether pattern, so one match in any pair counts as USB tethering.
     */
    private void restoreWifiAfterHotspotOff() {
        ELog.d("[restoreWifiAfterHotspotOff]");
        final ContentResolver cr = mContext.getContentResolver();

        final String[] tethered = mConnManager.getTetheredIfaces();
        final String[] usbRegexs = mConnManager.getTetherableUsbRegexs();
        boolean isUsbTethered = false;
        for (final String s : tethered) {
            for (final String regex : usbRegexs) {
                if (s.matches(regex)) {
                    isUsbTethered = true;
                }
            }
        }
        ELog.d("isUsbTethered = " + isUsbTethered);
        // Wi-Fi is switched back on only when no USB tethering is active. The saved flag is
        // cleared in either case, so a later hotspot-off cannot try to restore Wi-Fi again.
        if (!isUsbTethered) {
            // Do not start Wi-Fi if USB is tethered
            mWifiManager.setWifiEnabled(true);
        }
        Settings.Global.putInt(cr, "wifi_saved_state", 0);
        ELog.d("Set WIFI_SAVED_STATE to 0 (Restore wifi state)");
    }

    /**
     * Starts or stops Wi-Fi tethering through ConnectivityManager. mConnManager must already be
     * set by initForWifiCheck, since it is used here without a null check.
     */
    public void setSoftapEnabled(boolean enable) {
        final ContentResolver cr = mContext.getContentResolver();
        ELog.d("[WidgetProvider] setSoftapEnabled():" + enable);
        mStartTetheringCallback = new OnStartTetheringCallback();

        if (mWifiManager == null) {
            mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        }

        // If wifi is connected and hotspot is activated, wifi should be turned off
        if (!WifiSharingUtils.checkReadyWifiSharingStart(mContext, mWifiConnectedState,
                mWifiP2pConnectedState)) {
            int wifiState = mWifiManager.getWifiState();

            if ((wifiState == WifiManager.WIFI_STATE_ENABLING || wifiState == WifiManager.WIFI_STATE_ENABLED)
                    && WifiSharingUtils.getWifiEnableDB(mContext) && enable) {

                ELog.d("Set WIFI_SAVED_STATE to 1 (Save wifi state)");
                mWifiManager.setWifiEnabled(false);
                Settings.Global.putInt(cr, "wifi_saved_state", 1);
                Toast.makeText(mContext, R.string.tmo_wifi_off_toast, Toast.LENGTH_LONG).show();
            }
        }

        // A SecurityException from the tethering call is logged and swallowed, so the restore step
        // below still runs on disable.
        try {
            if (enable) {
                ELog.d("startTethering : " + enable);
                mConnManager.startTethering(ConnectivityManager.TETHERING_WIFI, true,
                        mStartTetheringCallback);
            } else {
                ELog.d("stopTethering : " + enable);
                mConnManager.stopTethering(ConnectivityManager.TETHERING_WIFI);
            }
        } catch (SecurityException se) {
            ELog.e("SecurityException : " + se.toString());
        }

        // After a stop request, Wi-Fi comes back only if an earlier enable saved it. A missing
        // setting leaves wifiSavedState at 0, which means no restore.
        if (!enable) {
            // Restore Wi-Fi if it was turned off when the hotspot was turned on
            int wifiSavedState = 0;
            try {
                wifiSavedState = Settings.Global.getInt(cr,
                        "wifi_saved_state");
            } catch (Settings.SettingNotFoundException e) {
            }
            if (wifiSavedState == 1) {
                restoreWifiAfterHotspotOff();
            }
        }
    }


    /**
     * Both outcomes are ignored; the resulting state changes reach the widget through
     * WIFI_AP_STATE_CHANGED broadcasts.
     */
    private static final class OnStartTetheringCallback extends
            ConnectivityManager.OnStartTetheringCallback {
        @Override
        public void onTetheringStarted() {}

        @Override
        public void onTetheringFailed() {}
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        ELog.d("onEnabled : (sIsComplete - sIsWifiSharingOn - sIsMhsOn) = " + sIsComplete + " - "
                + sIsWifiSharingOn + " - " + sIsMhsOn);

        mContext = context.getApplicationContext();

        // The tap PendingIntent is attached only when the shared views are created here; existing
        // views keep whatever they already carry.
        if (mUpdateViews == null) {
            mUpdateViews = getRemoteViews();
            Intent refreshIntent = new Intent(context, HotspotWidgetProvider.class);
            refreshIntent.setAction(REFRESH_ACTION);
            PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, 0,
                    refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mUpdateViews.setOnClickPendingIntent(R.id.widget_image, refreshPendingIntent);
        }
        ELog.d(getClass().getName() + " : onEnabled()");
        sPackageName = context.getPackageName();
        ELog.d(getClass().getName() + " : onEnabled():call startUpdateThread();");
        startUpdateThread();

        // Registered on the application context, so it outlives this provider instance until
        // onDisabled unregisters it. On each configuration change it repushes the cached views
        // unchanged.
        sConfigurationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateWidget(mContext);
                ELog.d("android.intent.action.CONFIGURATION_CHANGED");
            }
        };
        mContext.registerReceiver(sConfigurationReceiver, new IntentFilter(WIDGETCONFCHAGE));

        // Seeds sIsWifiSharingOn and sIsMhsOn from live state and sets sIsComplete to true before
        // the refresh below draws them.
        checkWifiApState(mContext);

        if (mUpdateThread == null) {
            mUpdateThread = new UpdateThread(THREAD_NAME);
        }
        ELog.d("mUpdateThread=" + mUpdateThread);
        // startUpdateThread above already asked for a refresh. refresh first removes any queued
        // REFRESH, so two calls close together draw once.
        mUpdateThread.refresh();
        mWidgetEnabled = true;
        mHandler.sendEmptyMessageDelayed(UPDATE_WIDGET_TIMER, WIDGET_UPDATE_IDLEINTERVAL);
    }

    @Override
    public void onDisabled(Context context) {

        ELog.d("onDisabled : (sIsComplete - sIsWifiSharingOn - sIsMhsOn) = " + sIsComplete + " - "
                + sIsWifiSharingOn + " - " + sIsMhsOn);
        if (mTimerSharedP != null) {
            mTimerSharedP.cancel();
            mTimerSharedP = null;
        }
        mHandler.removeMessages(SHOW_ANIMATION);
        mHandler.removeMessages(UPDATE_WIDGET_TIMER);
        mWidgetEnabled = false;
        if (mUpdateThread != null) {
            mUpdateThread.pauseUpdate();
            mUpdateThread.quit();
            mUpdateThread = null;
        }
        if (sConfigurationReceiver != null) {
            context.getApplicationContext().unregisterReceiver(sConfigurationReceiver);
            sConfigurationReceiver = null;
        }

        super.onDisabled(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        ELog.d("onDeleted : (sIsComplete - sIsWifiSharingOn - sIsMhsOn) = " + sIsComplete + " - "
                + sIsWifiSharingOn + " - " + sIsMhsOn);
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        ELog.d(getClass().getName() + " : onUpdate()");
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        final int N = 1;
        int appWidgetId = 0;
        int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context,
                getClass()));

        mAppWidgetIds = new int[N];
        mAppWidgetManager = appWidgetManager;
        // The length check prevents widgetIds[0] from going out of range when no widget is placed.
        if (widgetIds != null && widgetIds.length > 0) {
            for (int i = 0; i < N; i++) {
                appWidgetId = widgetIds[i];
                mAppWidgetIds[i] = widgetIds[i];
                updateAppWidget(context, appWidgetManager, appWidgetId);
            }
        }

        if (mUpdateThread == null) {
            mUpdateThread = new UpdateThread(THREAD_NAME);
        }
    }

    /**
     * Returns a fresh RemoteViews of the widget layout with no click intent. It also initialises
     * mWatchName and mAppWidgetManager lazily, which the callers then use for component-wide
     * pushes.
     */
    private RemoteViews getRemoteViews() {
        if (mWatchName == null) {
            mWatchName = new ComponentName(mContext, HotspotWidgetProvider.class);
        }
        if (mAppWidgetManager == null) {
            mAppWidgetManager = AppWidgetManager.getInstance(mContext);
        }

        RemoteViews updateViews = new RemoteViews(sPackageName, R.layout.hotspotwidget_layout);

        return updateViews;
    }

    private void startUpdateThread() {
        ELog.d(getClass().getName() + " : startUpdateThread()");
        if (mUpdateThread == null) {
            mUpdateThread = new UpdateThread(THREAD_NAME);
        }
        mUpdateThread.refresh();
    }

    /**
     * Background looper that only forwards work: REFRESH becomes UPDATE on mHandler, and
     * START_ANIMATION becomes SHOW_ANIMATION, so the actual drawing happens on mHandler's thread.
     * Its codes live in a separate handler, so REFRESH sharing the value 2 with SHOW_POPUP causes
     * no clash.
     */
    class UpdateThread extends HandlerThread implements Handler.Callback {

        private static final int REFRESH = 2;
        private static final int START_ANIMATION = 3;

        private Handler mThreadHandler = null;

        UpdateThread(String name) {
            super(name);

            ELog.d(getClass().getName() + " : UpdateThread::UpdateThread()");

            // start() must come before requestUpdate, because getLooper only returns a looper for
            // a started thread; without it mThreadHandler would stay null and refresh and startAni
            // would do nothing.
            start();
            requestUpdate();
        }

        /**
         * Creates mThreadHandler once, on the first call that finds a looper; later calls keep the
         * existing handler.
         */
        void requestUpdate() {
            if (mThreadHandler == null) {
                Looper looper = getLooper();

                if (looper != null) {
                    mThreadHandler = new Handler(looper, this);
                }
            }
        }

        /**
         * Drops every pending REFRESH and START_ANIMATION; callers quit the thread right after.
         */
        void pauseUpdate() {
            ELog.d(getClass().getName() + " : UpdateThread::pauseUpdate()");
            if (mThreadHandler != null) {
                mThreadHandler.removeCallbacksAndMessages(null);
                ELog.d("UpdateThread.pauseUpdate");
            }
        }

        /**
         * Remove-then-send keeps at most one REFRESH in the queue, so a burst of broadcasts
         * produces one redraw.
         */
        void refresh() {
            ELog.d(getClass().getName() + " : UpdateThread::refresh()");

            if (mThreadHandler != null) {
                mThreadHandler.removeMessages(REFRESH);
                mThreadHandler.sendEmptyMessage(REFRESH);
            }
        }

        /**
         * Same coalescing as refresh, for animation starts.
         */
        void startAni() {
            ELog.d(getClass().getName() + " : UpdateThread::startAni()");

            if (mThreadHandler != null) {
                mThreadHandler.removeMessages(START_ANIMATION);
                mThreadHandler.sendEmptyMessage(START_ANIMATION);
                ELog.d("clearRAM() is called");
            }
        }

        @Override
        public boolean handleMessage(Message msg) {
            ELog.d(getClass().getName() + " : UpdateThread::handleMessage() : msg = " + msg);

            switch (msg.what) {
                case REFRESH:
                    ELog.d("handleMessage():REFRESH");
                    if (mHandler != null) {
                        mHandler.sendEmptyMessage(UPDATE);
                    }
                    break;
                case START_ANIMATION:
                    ELog.d("handleMessage():START_ANIMATION");
                    startAnimation();
                    break;
                default:
                    break;
            }
            // Returning true marks every message, known or not, as handled by this callback.
            return true;
        }
    }

    /**
     * Draws one frame and, while sIsComplete is false, schedules the next one 100 ms later through
     * SHOW_ANIMATION. Each frame is pushed on fresh views from getRemoteViews. The chain ends on
     * the first call that finds sIsComplete true, which draws the final on or off image.
     */
    private void drawblinking() {

        ELog.d("drawblinking : (sIsComplete - sIsWifiSharingOn - sIsMhsOn) = " + sIsComplete + " - "
                + sIsWifiSharingOn + " - " + sIsMhsOn);
        mIsAirplaneMode = Settings.System.getInt(mContext.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        RemoteViews updateViews;
        updateViews = getRemoteViews();

        if (updateViews == null) {
            return;
        }
        // The outer test picks the off-or-airplane side when nothing is on or airplane mode is
        // active. The else side, used while sharing or hotspot is on, blinks in the opposite
        // order: loading_off first, then loading_on.
        if ((sIsWifiSharingOn != true) && (sIsMhsOn != true) || mIsAirplaneMode == true) {
            if ((sIsWifiSharingOn != true) && (sIsMhsOn != true) && mIsAirplaneMode == false) {
                ELog.d("drawblinking() : sIsComplete=" + sIsComplete + ",aniCounting="
                        + aniCounting);
                // Turning-off blink: phase 0 shows loading_on and moves to 1, phase 1 shows
                // loading_off and returns to 0. With sIsComplete false, three calls give on, off,
                // on.
                if ((aniCounting == 0) && !sIsComplete) {
                    aniCounting++;
                    updateViews.setImageViewResource(R.id.widget_image, R.drawable.loading_on);
                    ELog.d("drawblinking() : updateViews.setImageViewResource(R.id.widget_image, R.drawable.loading_on)");
                } else if ((aniCounting == 1) && !sIsComplete) {
                    aniCounting = 0;
                    updateViews.setImageViewResource(R.id.widget_image, R.drawable.loading_off);
                    ELog.d("drawblinking() : updateViews.setImageViewResource(R.id.widget_image, R.drawable.loading_off)");
                } else if (sIsComplete) {
                    aniCounting = 0;
                    updateViews.setImageViewResource(R.id.widget_image, R.drawable.off);
                    ELog.d("drawblinking() : updateViews.setImageViewResource(R.id.widget_image, R.drawable.off)");
                }
            } else if (mIsAirplaneMode == true) {
                if (!sIsComplete) {
                    aniCounting = 0;
                    updateViews.setImageViewResource(R.id.widget_image, R.drawable.airplanemode);
                    ELog.d("drawblinking() : updateViews.setImageViewResource(R.id.widget_image, R.drawable.airplanemode)");
                }
            } else {
                if (sIsComplete) {
                    aniCounting = 0;
                    updateViews.setImageViewResource(R.id.widget_image, R.drawable.off);
                    ELog.d("drawblinking() :updateViews.setImageViewResource(R.id.widget_image, R.drawable.off)");
                }
            }

        } else {
            ELog.d("drawblinking() : sIsComplete=" + sIsComplete + ",aniCounting=" + aniCounting);
            if ((aniCounting == 0) && !sIsComplete) {
                aniCounting++;
                updateViews.setImageViewResource(R.id.widget_image, R.drawable.loading_off);
                ELog.d("drawblinking() : updateViews.setImageViewResource(R.id.widget_image, R.drawable.loading_off)");

            } else if ((aniCounting == 1) && !sIsComplete) {
                aniCounting = 0;
                updateViews.setImageViewResource(R.id.widget_image, R.drawable.loading_on);
                ELog.d("drawblinking() : updateViews.setImageViewResource(R.id.widget_image, R.drawable.loading_on)");

            } else if (sIsComplete) {
                aniCounting = 0;
                updateViews.setImageViewResource(R.id.widget_image, R.drawable.on);
                ELog.d("drawblinking() : updateViews.setImageViewResource(R.id.widget_image, R.drawable.on)");
            }
        }

        mAppWidgetManager.updateAppWidget(mWatchName, updateViews);

        // A true sIsComplete ends the 100 ms chain here; a later startAni or SHOW_ANIMATION starts
        // a new one.
        if (!sIsComplete) {
            mHandler.sendEmptyMessageDelayed(SHOW_ANIMATION, WIDGET_UPDATE_INTERVAL);
        }
    }

    /**
     * Overwrites both cached flags from live state and resets sIsComplete to true, which discards
     * any in-progress marker. It also replaces mWifiManager from the given context.
     */
    private void checkWifiApState(final Context context) {
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        sIsComplete = true;

        if (WifiSharingUtils.checkWifiSharingIsRunning(mContext)) {
            sIsWifiSharingOn = true;
        } else {
            sIsWifiSharingOn = false;
        }

        // Only the ENABLED state counts as on; enabling, disabling and failed all leave sIsMhsOn
        // false.
        if (mWifiManager.getWifiApState() == WIFI_AP_STATE_ENABLED) {
            sIsMhsOn = true;
        } else {
            sIsMhsOn = false;
        }
    }

    /**
     * Draws one widget id. It builds the shared views with the tap intent if they are missing and
     * reads live state through checkWifiApState. It chooses the image from sIsMhsOn and airplane
     * mode only, so Wi-Fi sharing is not reflected here.
     */
    private void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        ELog.d("updateAppWidget : (sIsComplete - sIsWifiSharingOn - sIsMhsOn) = " + sIsComplete + " - "
                + sIsWifiSharingOn + " - " + sIsMhsOn);
        mIsAirplaneMode = Settings.System.getInt(mContext.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0) != 0;

        if (mUpdateViews == null) {
            mUpdateViews = new RemoteViews(context.getPackageName(), R.layout.hotspotwidget_layout);

            Intent refreshIntent = new Intent(context, HotspotWidgetProvider.class);
            refreshIntent.setAction(REFRESH_ACTION);
            PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, 0,
                    refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            mUpdateViews.setOnClickPendingIntent(R.id.widget_image, refreshPendingIntent);
        }

        if (mWatchName == null) {
            mWatchName = new ComponentName(context.getApplicationContext(),
                    HotspotWidgetProvider.class);
        }

        // This resets sIsComplete to true, so every sIsComplete test below passes and an image is
        // always set here.
        checkWifiApState(context);

        if (sIsMhsOn == true && mIsAirplaneMode != true) {
            ELog.d("updateAppWidget() : sIsComplete=" + sIsComplete + ",sIsMhsOn=" + sIsMhsOn + ",aniCounting=" + aniCounting);
            if (sIsComplete) {
                aniCounting = 0;
                mUpdateViews.setImageViewResource(R.id.widget_image, R.drawable.on);
                ELog.d("updateAppWidget() : updateViews.setImageViewResource(R.id.widget_image, R.drawable.on)");
            }
        } else if (sIsMhsOn != true && mIsAirplaneMode != true) {
            ELog.d("updateAppWidget() : sIsComplete=" + sIsComplete + ",sIsMhsOn=" + sIsMhsOn + ",aniCounting=" + aniCounting);
            if (sIsComplete) {
                aniCounting = 0;
                mUpdateViews.setImageViewResource(R.id.widget_image, R.drawable.off);
                ELog.d("updateAppWidget() : updateViews.setImageViewResource(R.id.widget_image, R.drawable.off)");
            }
        } else if (mIsAirplaneMode == true) {
            if (sIsComplete) {
                aniCounting = 0;
                mUpdateViews.setImageViewResource(R.id.widget_image, R.drawable.airplanemode);
                ELog.d("updateAppWidget() : updateViews.setImageViewResource(R.id.widget_image, R.drawable.airplanemode)");
            }
        } else {
            if (sIsComplete) {
                aniCounting = 0;
                mUpdateViews.setImageViewResource(R.id.widget_image, R.drawable.off);
                ELog.d("updateAppWidget() : updateViews.setImageViewResource(R.id.widget_image, R.drawable.off)");
            }
        }

        appWidgetManager.updateAppWidget(appWidgetId, mUpdateViews);
    }

    /**
     * Settings.System FIRST_TETHER_ON: a missing value (default 1) or a stored 1 gives true, and
     * any other value gives false. A true result with an AP configuration sends a tap to the popup
     * instead of a toggle.
     */
    public boolean getInitvalue() {
        boolean flag_ff;
        int iFileCheck;

        iFileCheck = Settings.System.getInt(mContext.getContentResolver(), FIRST_TETHER_ON, 1);

        if (iFileCheck == 1) {
            flag_ff = true;
        } else {
            flag_ff = false;
        }

        ELog.d("getInitvalue():flag_ff=" + flag_ff);
        return flag_ff;
    }

    /**
     * Reads the wifi_help_ask preference with default 0; 0 gives false and any other stored value
     * gives true.
     */
    private boolean getbFirstTimeUse() {
        int iFirstcheck;
        boolean bfirstcheck;

        iFirstcheck = getSettingInt(SHARED_PREFERENCES_KEY_FIRST_WIFI_HELP_ASK, 0);
        if (iFirstcheck == 0) {
            bfirstcheck = false;
        } else {
            bfirstcheck = true;
        }
        ELog.d("getbFirstTimeUse() : bfirstcheck = " + bfirstcheck);

        return bfirstcheck;
    }

    /**
     * Reads from the private first_time_use_Settings preference file, returning defaultValue when
     * the key is missing.
     */
    private int getSettingInt(String key, int defaultValue) {
        SharedPreferences sharedPref = mContext.getSharedPreferences(
                SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        return sharedPref.getInt(key, defaultValue);
    }

    /**
     * The Wi-Fi Direct flag is true if any peer reports CONNECTED; a null list or one with no
     * connected peer gives false. The result is also published to Config.
     */
    private void handleWifiP2pPeersChanged(WifiP2pDeviceList newPeers) {
        boolean wifiP2pConnectedState = false;
        if (newPeers != null) {
            Collection<WifiP2pDevice> peers = newPeers.getDeviceList();
            for (WifiP2pDevice peer : peers) {
                if (peer.status == WifiP2pDevice.CONNECTED) {
                    wifiP2pConnectedState = true;
                    break;
                }
            }
        }
        mWifiP2pConnectedState = wifiP2pConnectedState;
        Config.sWifiP2pConnectedState = mWifiP2pConnectedState;
    }

    /**
     * Requests the current peer list to update the Wi-Fi Direct connected state.
     */
    private void requestWifiP2pPeers() {
        // The listener is called back later on the channel's looper, so mWifiP2pConnectedState
        // changes only after the current call chain returns.
        mWifiP2pManager.requestPeers(mP2pChannel, new WifiP2pManager.PeerListListener() {
            @Override
            public void onPeersAvailable(WifiP2pDeviceList peers) {
                handleWifiP2pPeersChanged(peers);
            }
        });
    }

    /**
     * Runs on every broadcast before dispatch. It refreshes mConnManager and the Wi-Fi connected
     * flag and fetches mWifiManager. It also opens a new P2P channel and asks for peers, so the
     * P2P flag is updated asynchronously.
     */
    private void initForWifiCheck() {
        ELog.d("initForWifiCheck");
        mConnManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (mConnManager != null) {
            mWifiConnectedState = mConnManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                    .isConnected();
            Config.sWifiConnectedState = mWifiConnectedState;
        }

        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

        // Wifi Direct
        mWifiP2pManager = (WifiP2pManager) mContext
                .getSystemService(Context.WIFI_P2P_SERVICE);

        if (mWifiP2pManager != null) {
            // The main looper is passed, so the peer callback from requestWifiP2pPeers is
            // delivered on the main thread.
            mP2pChannel = mWifiP2pManager.initialize(
                    mContext, mContext.getMainLooper(), null);
            if (mP2pChannel == null) {
                //Failure to set up connection
                ELog.e("Failed to set up connection with wifi p2p service");
            }
        }

        if (mWifiP2pManager != null && mP2pChannel != null) {
            requestWifiP2pPeers();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ELog.d(getClass().getName() + " : onReceive():mContext=" + context + ",intent=" + intent);

        mContext = context.getApplicationContext();
        super.onReceive(context, intent);
        mUserManager = UserManager.get(mContext);
        // When the user may not configure tethering, taps and state broadcasts are all ignored, so
        // the widget neither toggles nor redraws.
        if (mUserManager != null
                && mUserManager.hasUserRestriction(UserManager.DISALLOW_CONFIG_TETHERING)) {
            ELog.d("onReceive : DISALLOW_CONFIG_TETHERING");
            return;
        }

        String action = intent.getAction();
        ELog.d("onReceive : action = " + action);
        ELog.d("onReceive : (sIsComplete - sIsWifiSharingOn - sIsMhsOn) = " + sIsComplete +
                " - " + sIsWifiSharingOn + " - " + sIsMhsOn);

        // Refreshes mConnManager and the connection flags before any branch reads them or
        // setSoftapEnabled uses mConnManager.
        initForWifiCheck();

        // A direct Wi-Fi connection update; it changes the flag that decides between sharing and
        // mobile hotspot on the next tap.
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            NetworkInfo info = intent.getParcelableExtra(
                    WifiManager.EXTRA_NETWORK_INFO);
            mWifiConnectedState = info.isConnected();
            Config.sWifiConnectedState = mWifiConnectedState;
            ELog.d("NETWORK_STATE_CHANGED_ACTION : isConnected = " + mWifiConnectedState);
        } else if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) {
            mIsAirplaneMode = Settings.System.getInt(mContext.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0) != 0;
            ELog.d("onReceive::ACTION_AIRPLANE_MODE_CHANGED : mIsAirplaneMode = " + mIsAirplaneMode);

            if (mUpdateThread == null) {
                mUpdateThread = new UpdateThread(THREAD_NAME);
            }
            ELog.d("mUpdateThread = " + mUpdateThread);
            mUpdateThread.refresh();
        } else if (IMS_REGISTRATION.equals(action)) {
            mbIsWFCRegistered = intent.getBooleanExtra(IMS_REG_STATUS, false);
            ELog.d("IMS Registration status : " + mbIsWFCRegistered + " in Widget");
        } else if (HOTSPOT_ANIMATION.equals(action)) {
            ELog.d("onReceive::HOTSPOT_ANIMATION");
            if (mUpdateThread == null) {
                mUpdateThread = new UpdateThread(THREAD_NAME);
            }
            ELog.d("onReceive::HOTSPOT_ANIMATION : mUpdateThread.startAni()");
            mUpdateThread.startAni();
        } else if (REFRESH_ACTION.equals(action)) {
            ELog.d("onReceive::action.equals(REFRESH_ACTION)");

            if (mWifiManager == null) {
                mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            }

            // The AP configuration is read once per provider instance; a null result skips the
            // first-use popup below.
            if (mWifiConfig == null) {
                mWifiConfig = mWifiManager.getWifiApConfiguration();
            }

            ELog.d("REFRESH_ACTION : (sIsComplete - sIsWifiSharingOn - sIsMhsOn) = " + sIsComplete
                    + " - " + sIsWifiSharingOn + " - " + sIsMhsOn);

            // LGMDM Disallow Hotspot
            MDMWifiSettingsAdapter mdm = MDMWifiSettingsAdapter.getInstance();

            if (mdm.checkDisallowHotspot()) {
                ELog.i("LGMDM Disallow Hotspot");
                mdm.makeToastDisallowHotspot(context);
            } else {
                TelephonyManager tm = (TelephonyManager) mContext.getSystemService(
                        Context.TELEPHONY_SERVICE);
                // Any SIM state other than READY opens the popup with no extra; WidgetPopup
                // decides what to show for it.
                if (tm.getSimState() != TelephonyManager.SIM_STATE_READY) {
                    ELog.d("REFRESH_ACTION : TelephonyManager.SIM_STATE_READY = false");
                    Intent i = new Intent(mContext, WidgetPopup.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(i);
                } else {
                    boolean isAirplaneMode = Settings.System.getInt(
                            mContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0)
                            != 0;

                    ELog.d(getClass().getName() + " : isAirplaneMode = " + isAirplaneMode);

                    if (isAirplaneMode) {
                        ELog.d("isAirplaneMode = " + isAirplaneMode);
                        return;
                    }

                    // A local ConnectivityManager, fetched again here, used only for the
                    // mobile-data check.
                    ConnectivityManager connManager = (ConnectivityManager) mContext
                            .getSystemService(Context.CONNECTIVITY_SERVICE);

                    if (WifiSharingUtils.checkReadyWifiSharingStart(mContext, mWifiConnectedState,
                            mWifiP2pConnectedState)
                            || WifiSharingUtils.checkWifiSharingIsRunning(mContext)) {
                        // Wi-Fi sharing case
                        ELog.d("-- WifiSharing case");
                    } else {
                        // Mobile Hotspot case
                        ELog.d("-- Mobile Hotspot case");
                        // Mobile data matters only when the hotspot is about to be turned on. If
                        // the AP is already up, the tap turns it off and no popup is needed.
                        if (mWifiManager.getWifiApState() == WifiManager.WIFI_AP_STATE_DISABLED
                                && !connManager.getMobileDataEnabled()) {
                            Intent i = new Intent(mContext, WidgetPopup.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.putExtra(EXTRA_DATA_DISABLED_POPUP, DATA_DISABLED_POPUP_TRUE);
                            mContext.startActivity(i);
                            return;
                        }
                    }

                    // The Wi-Fi-off popup appears only in the mobile hotspot case, only while
                    // Wi-Fi is enabling or enabled, and only until the user has checked the first
                    // don't-ask-again box.
                    if (WifiSharingUtils.checkReadyWifiSharingStart(mContext, mWifiConnectedState,
                            mWifiP2pConnectedState)
                            || WifiSharingUtils.checkWifiSharingIsRunning(mContext)) {
                        // Wi-Fi sharing case
                        ELog.d("-- WifiSharing case");
                    } else {
                        // Mobile Hotspot case
                        ELog.d("-- Mobile Hotspot case");
                        int wifiState = mWifiManager.getWifiState();
                        // If wifi is connected and hotspot is activated, wifi
                        // should be turned off
                        if ((getDontAskAgain1() == DONT_ASK_AGAIN_UNCHECK)
                                && (wifiState == WifiManager.WIFI_STATE_ENABLING || wifiState == WifiManager.WIFI_STATE_ENABLED)
                                && (WifiSharingUtils.getWifiEnableDB(mContext))) {

                            ELog.d("-- WidgetPopup call >> Wifi off popup");
                            Intent i = new Intent(mContext, WidgetPopup.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.putExtra(EXTRA_WIFI_OFF_POPUP, WIFI_OFF_POPUP_TRUE);
                            mContext.startActivity(i);
                            return;
                        }
                    }

                    /*
                     * On first use, show the popup activity instead of toggling the hotspot
                     * directly.
                     */
                    if (getInitvalue() && (mWifiConfig != null)) {
                        // Records that this toggle is coming through the first-use popup. The next
                        // ENABLING broadcast then starts the animation even if mIsStartAni is set.
                        mInitValue = true;
                        ELog.d("No default Passwrod : mInitValue = " + mInitValue);
                        Intent i = new Intent(mContext, WidgetPopup.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(i);
                    } else {
                        // Fetched again just before the toggle. The 50 ms delay through mHandler
                        // lets controlHotspot run after onReceive has returned, so a P2P peer
                        // result that has arrived by then is already applied.
                        initForWifiCheck();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                controlHotspot();
                            }
                        }, 50);
                    }
                }
            }
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            ELog.d("WIFI_P2P_CONNECTION_CHANGED_ACTION");
            handleWifiSharingStateChanged();
        } else if (WifiManager.WIFI_AP_STATE_CHANGED_ACTION.equals(action)) {
            ELog.d("WIFI_AP_STATE_CHANGED_ACTION");

            // Wi-Fi sharing case
            if (WifiSharingUtils.checkReadyWifiSharingStart(mContext, mWifiConnectedState,
                    mWifiP2pConnectedState)
                    || WifiSharingUtils.checkWifiSharingIsRunning(mContext)) {
                handleWifiSharingStateChanged();
                return;
            }

            // Mobile Hotspot case
            int state = intent.getIntExtra(EXTRA_WIFI_AP_STATE, WIFI_AP_STATE_FAILED);
            ELog.d("extra state : " + state);
            switch (state) {
                case WIFI_AP_STATE_DISABLING:
                    ELog.d("onReceive::WIFI_AP_STATE_DISABLING");

                    // Marks a transition so drawblinking keeps reposting, then starts the blink.
                    sIsComplete = false;

                    if (mUpdateThread == null) {
                        mUpdateThread = new UpdateThread(THREAD_NAME);
                    }
                    ELog.d("mUpdateThread = " + mUpdateThread);
                    mUpdateThread.startAni();
                    break;
                case WIFI_AP_STATE_ENABLING:
                    ELog.d("onReceive::WIFI_AP_STATE_ENABLING" + " : mInitValue = " + mInitValue
                            + ", !mIsStartAni = " + !mIsStartAni);
                    sIsComplete = false;
                    if (mUpdateThread == null) {
                        mUpdateThread = new UpdateThread(THREAD_NAME);
                    }
                    // If controlHotspot already started the animation (mIsStartAni true) and this
                    // is not a first-use toggle, another startAni is skipped. Both flags are
                    // cleared after the decision, so a later ENABLING without a new tap does
                    // animate.
                    if (mInitValue != true && mIsStartAni == true) {
                        return;
                    }
                    mIsStartAni = false;
                    mInitValue = false;

                    mUpdateThread.startAni();
                    break;
                case WIFI_AP_STATE_ENABLED:
                    ELog.d("onReceive::WIFI_AP_STATE_ENABLED");

                    // Finishing the transition ends the blink chain on its next frame. UPDATE
                    // after 10 ms draws the final image, and UPDATE_WIDGET after 1000 ms pushes
                    // the cached views again.
                    sIsMhsOn = true;
                    sIsComplete = true;
                    mIsStartAni = false;

                    // Refresh now and call updateWidget() delayed to update the status.
                    ELog.d("onReceive::mHandler.sendEmptyMessageDelayed(UPDATE, 10)");
                    mHandler.sendEmptyMessageDelayed(HotspotWidgetProvider.UPDATE, 10);

                    if (mUpdateThread == null) {
                        mUpdateThread = new UpdateThread(THREAD_NAME);
                    }
                    ELog.d("mUpdateThread = " + mUpdateThread);
                    mHandler.sendEmptyMessageDelayed(HotspotWidgetProvider.UPDATE_WIDGET, 1000);
                    break;
                case WIFI_AP_STATE_DISABLED:
                    ELog.d("onReceive::WIFI_AP_STATE_DISABLED");
                    // fall through
                case WIFI_AP_STATE_FAILED:
                    // DISABLED falls through to here, so disabled and failed both end the
                    // transition with the hotspot marked off and redraw the same way as in the
                    // enabled case.
                    ELog.d("onReceive::WIFI_AP_STATE_DISABLED");

                    sIsMhsOn = false;
                    sIsComplete = true;
                    mIsStartAni = false;

                    // Refresh now and call updateWidget() delayed to update the status.
                    ELog.d("onReceive::mHandler.sendEmptyMessageDelayed(UPDATE, 10)");
                    mHandler.sendEmptyMessageDelayed(HotspotWidgetProvider.UPDATE, 10);

                    // Airplane mode is read again before the redraws, so refresh chooses the
                    // airplane image if it has become active.
                    mIsAirplaneMode = Settings.System.getInt(mContext.getContentResolver(),
                            Settings.System.AIRPLANE_MODE_ON, 0) != 0;
                    if (mUpdateThread == null) {
                        mUpdateThread = new UpdateThread(THREAD_NAME);
                    }
                    ELog.d("mUpdateThread = " + mUpdateThread);
                    mHandler.sendEmptyMessageDelayed(HotspotWidgetProvider.UPDATE_WIDGET, 1000);
                    break;
                default:
                    break;
            }
        } else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            if (mUpdateThread == null) {
                mUpdateThread = new UpdateThread(THREAD_NAME);
            }
            ELog.d("mUpdateThread = " + mUpdateThread);
            mUpdateThread.refresh();
        } else if (AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action)) {
            if (mTimerSharedP != null) {
                mTimerSharedP.cancel();
                mTimerSharedP = null;
            }
            mHandler.removeMessages(SHOW_ANIMATION);
            mHandler.removeMessages(UPDATE_WIDGET_TIMER);
            mWidgetEnabled = false;
            if (mUpdateThread != null) {
                mUpdateThread.pauseUpdate();
                mUpdateThread.quit();
                mUpdateThread = null;
            }
            ELog.d("android.appwidget.action.APPWIDGET_DISABLED");
        }
    }

    /**
     * Performs the toggle itself. Taps less than a second apart are dropped, and taps during an
     * unfinished transition are refused. The cached flags are reconciled with live state, then
     * Wi-Fi sharing or the mobile hotspot is switched. Each path starts the blink and sets
     * mIsStartAni, so the ENABLING broadcast does not start it a second time.
     */
    private void controlHotspot() {
        ELog.d("controlHotspot() : sIsComplete = " + sIsComplete + ", sIsWifiSharingOn  = " +
                sIsWifiSharingOn + ", sIsMhsOn = " + sIsMhsOn);

        if (!isReadyForUserInput()) {
            ELog.d("Return : Not ready for User input");
            return;
        }

        // Marks the transition at once, so a second tap is refused until a state broadcast sets
        // sIsComplete back to true.
        if (sIsComplete) {
            sIsComplete = false;

            // Cached flags can be stale after actions taken outside this widget, so each is
            // corrected from live state before it decides which way to toggle.
            if (sIsWifiSharingOn) {
                if (!WifiSharingUtils.checkWifiSharingIsRunning(mContext)) {
                    sIsWifiSharingOn = false;
                }
            } else {
                if (WifiSharingUtils.checkWifiSharingIsRunning(mContext)) {
                    sIsWifiSharingOn = true;
                }
            }

            if (sIsMhsOn) {
                ELog.d("mWifiManager.getWifiApState() = " + mWifiManager.getWifiApState());
                if (mWifiManager.getWifiApState() != WifiManager.WIFI_AP_STATE_ENABLED) {
                    sIsMhsOn = false;
                }
            } else {
                // With station/AP concurrency, an enabled AP counts as the mobile hotspot only
                // when sharing is not running. Without it, an enabled AP is always taken as the
                // hotspot.
                if (mWifiManager.isStaApConcurrencySupported()) {
                    if (!sIsWifiSharingOn
                            && (mWifiManager.getWifiApState() == WifiManager.WIFI_AP_STATE_ENABLED)) {
                        sIsMhsOn = true;
                    }
                } else {
                    if (mWifiManager.getWifiApState() == WifiManager.WIFI_AP_STATE_ENABLED) {
                        sIsMhsOn = true;
                    }
                }
            }

            // Wi-Fi sharing case
            if (WifiSharingUtils.checkReadyWifiSharingStart(mContext, mWifiConnectedState,
                    mWifiP2pConnectedState)
                    || WifiSharingUtils.checkWifiSharingIsRunning(mContext)) {
                if (sIsWifiSharingOn) { // turn off wifi sharing
                    ELog.d("Turn off wifisharing");

                    WifiSharingUtils.stopWifiSharing(mContext);

                    sIsWifiSharingOn = false;
                    sIsComplete = false;

                    if (mUpdateThread == null) {
                        mUpdateThread = new UpdateThread(THREAD_NAME);
                    }
                    mIsStartAni = true;
                    mUpdateThread.startAni();
                } else { // turn on wifi sharing
                    ELog.d("Turn on wifisharing");

                    WifiSharingUtils.startWifiSharing(mContext);

                    sIsWifiSharingOn = true;
                    sIsComplete = false;

                    if (mUpdateThread == null) {
                        mUpdateThread = new UpdateThread(THREAD_NAME);
                    }
                    mIsStartAni = true;
                    mUpdateThread.startAni();
                }
            } else { // Mobile Hotspot case
                // A tap that comes while the AP is enabling or disabling is dropped.
                if (mWifiManager.getWifiApState() == WifiManager.WIFI_AP_STATE_ENABLING
                        || mWifiManager.getWifiApState() == WifiManager.WIFI_AP_STATE_DISABLING) {
                    ELog.e("Skip : in busy");
                    return;
                }
                ELog.d("sIsMhsOn : " + sIsMhsOn);

                if (sIsMhsOn) {
                    ELog.d("Turn off Mobile HotSpot");

                    // Turning off relies on the DISABLING broadcast to start the blink and on the
                    // DISABLED broadcast to finish the transition.
                    setSoftapEnabled(false);
                    sIsMhsOn = false;
                } else {
                    if (mWifiManager == null) {
                        mWifiManager = (WifiManager) mContext.getSystemService(
                                Context.WIFI_SERVICE);
                    }

                    ELog.d("Turn on Mobile HotSpot");
                    if (mUpdateThread == null) {
                        mUpdateThread = new UpdateThread(THREAD_NAME);
                    }
                    mIsStartAni = true;
                    mUpdateThread.startAni();

                    // sIsComplete stays false, so the blink runs until the ENABLED broadcast
                    // completes the transition.
                    sIsComplete = false;
                    setSoftapEnabled(true);
                    // After an enable request, the first-use popup opens unless the second
                    // don't-ask-again box has been checked.
                    if (getDontAskAgain2() == DONT_ASK_AGAIN_UNCHECK) {
                        Intent i = new Intent(mContext, WidgetPopup.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra(EXTRA_FIRST_TIME_USE_POPUP, FIRST_TIME_USE_POPUP_TRUE);
                        mContext.startActivity(i);
                    }

                    // This branch runs only when sIsMhsOn is false, so the flip always leaves it
                    // true.
                    sIsMhsOn = !sIsMhsOn;
                }
            }
        } else {
            ELog.e("######## sIsComplete is false ########");
        }
    }

    /**
     * Both getters read Settings.System integers. A missing value returns DONT_ASK_AGAIN_UNCHECK
     * (0), which keeps the popup enabled; any other stored value suppresses it.
     */
    private int getDontAskAgain1() {
        int dontAskAgain = Settings.System.getInt(
                mContext.getContentResolver(), SETTINGS_DB_DONT_ASK_AGAIN_1,
                DONT_ASK_AGAIN_UNCHECK);
        ELog.d("[getDontAskAgain1] : return (" + dontAskAgain + ")");

        return dontAskAgain;
    }

    private int getDontAskAgain2() {
        int dontAskAgain = Settings.System.getInt(
                mContext.getContentResolver(), SETTINGS_DB_DONT_ASK_AGAIN_2,
                DONT_ASK_AGAIN_UNCHECK);
        ELog.d("[getDontAskAgain2] : return (" + dontAskAgain + ")");

        return dontAskAgain;
    }

    /**
     * Resolves a sharing or P2P state change. If sharing is running, it is shown as on. If sharing
     * is not running and the AP is also off, it is shown as off. If sharing has stopped but the AP
     * is still enabled, nothing changes and the transition stays open.
     */
    private void handleWifiSharingStateChanged() {
        if (WifiSharingUtils.checkWifiSharingIsRunning(mContext)) {
            ELog.d("handleWifiSharingStateChanged - Wi-Fi sharing is Running now");

            sIsComplete = true;
            sIsWifiSharingOn = true;
            mIsStartAni = false;

            // Refresh now and call updateWidget() delayed to update the status.
            mHandler.sendEmptyMessageDelayed(HotspotWidgetProvider.UPDATE, 10);

            if (mUpdateThread == null) {
                mUpdateThread = new UpdateThread(THREAD_NAME);
            }
            mHandler.sendEmptyMessageDelayed(HotspotWidgetProvider.UPDATE_WIDGET, 1000);
        } else {

            ELog.d("handleWifiSharingStateChanged - Wi-Fi sharing is not working now");

            if (!mWifiManager.isWifiApEnabled()) {
                sIsComplete = true;
                sIsWifiSharingOn = false;
                mIsStartAni = false;
                mIsAirplaneMode = Settings.System.getInt(mContext.getContentResolver(),
                        Settings.System.AIRPLANE_MODE_ON, 0) != 0;
                // Refresh now and call updateWidget() delayed to update the status.
                mHandler.sendEmptyMessageDelayed(HotspotWidgetProvider.UPDATE, 10);

                if (mUpdateThread == null) {
                    mUpdateThread = new UpdateThread(THREAD_NAME);
                }
                mHandler.sendEmptyMessageDelayed(HotspotWidgetProvider.UPDATE_WIDGET, 1000);
            }
        }
    }

    /**
     * Pushes the cached views to every instance of this component without changing the image. If
     * the views have to be created here, they carry no tap intent.
     */
    private void updateWidget(Context context) {

        ELog.d("updateWidget : (sIsComplete - sIsWifiSharingOn - sIsMhsOn) = " + sIsComplete
                + " - " + sIsWifiSharingOn + " - " + sIsMhsOn);
        if (mUpdateViews == null) {
            mUpdateViews = new RemoteViews(context.getPackageName(), R.layout.hotspotwidget_layout);
        }

        if (mWatchName == null) {
            mWatchName = new ComponentName(mContext, HotspotWidgetProvider.class);
        }
        if (mAppWidgetManager == null) {
            mAppWidgetManager = AppWidgetManager.getInstance(mContext);
        }

        mAppWidgetManager.updateAppWidget(mWatchName, mUpdateViews);
    }

    /**
     * Same push as updateWidget, then it reschedules itself every 15000 ms, so the views are
     * pushed again periodically. The chain ends once mWidgetEnabled is false.
     */
    private void updateWidgetTime(Context context) {
        ELog.d("updateWidgetTime : (sIsComplete - sIsWifiSharingOn - sIsMhsOn) = " + sIsComplete
                + " - " + sIsWifiSharingOn + " - " + sIsMhsOn);
        if (!mWidgetEnabled) {
            ELog.d("mWidgetEnabled == false ");
            return;
        }
        if (mUpdateViews == null) {
            mUpdateViews = new RemoteViews(context.getPackageName(), R.layout.hotspotwidget_layout);
        }

        if (mWatchName == null) {
            mWatchName = new ComponentName(mContext, HotspotWidgetProvider.class);
        }
        if (mAppWidgetManager == null) {
            mAppWidgetManager = AppWidgetManager.getInstance(mContext);
        }

        mAppWidgetManager.updateAppWidget(mWatchName, mUpdateViews);

        // Periodic idle update
        mHandler.sendEmptyMessageDelayed(HotspotWidgetProvider.UPDATE_WIDGET_TIMER,
                WIDGET_UPDATE_IDLEINTERVAL);
    }

    /**
     * Main redraw, reached from UPDATE. It sets the final image from sharing, hotspot and airplane
     * state and pushes it to all instances; the views are rebuilt with the tap intent if missing.
     * While sIsComplete is false, no image is set, so the blink frames drawn by drawblinking stay
     * on screen.
     */
    private void refresh(Context context) {
        ELog.d("refresh : (sIsComplete - sIsWifiSharingOn - sIsMhsOn) = " + sIsComplete + " - "
                + sIsWifiSharingOn + " - " + sIsMhsOn);

        mIsAirplaneMode = Settings.System.getInt(mContext.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0) != 0;

        if (mWatchName == null || mUpdateViews == null) {
            mUpdateViews = getRemoteViews();

            Intent refreshIntent = new Intent(context, HotspotWidgetProvider.class);
            refreshIntent.setAction(REFRESH_ACTION);
            PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, 0,
                    refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            mUpdateViews.setOnClickPendingIntent(R.id.widget_image, refreshPendingIntent);

            ELog.d("refresh()+++updateViews.setOnClickPendingIntent(R.id.widget_image, ");
        }

        if (mUpdateViews != null) {
            // Airplane mode overrides everything: with the hotspot on and airplane mode active,
            // the first two tests fail and the airplane image is chosen.
            if (((sIsWifiSharingOn == true) || (sIsMhsOn == true)) && mIsAirplaneMode != true) {
                if (sIsComplete) {
                    aniCounting = 0;
                    mUpdateViews.setImageViewResource(R.id.widget_image, R.drawable.on);

                    ELog.d("refresh() : updateViews.setImageViewResource(R.id.widget_image, R.drawable.on)");
                }
            } else if ((sIsWifiSharingOn != true) && (sIsMhsOn != true) && mIsAirplaneMode != true) {
                if (sIsComplete) {
                    aniCounting = 0;
                    mUpdateViews.setImageViewResource(R.id.widget_image, R.drawable.off);

                    ELog.d("refresh() : updateViews.setImageViewResource(R.id.widget_image, R.drawable.off)");
                }
            } else if (mIsAirplaneMode == true) {
                if (sIsComplete) {
                    aniCounting = 0;
                    mUpdateViews.setImageViewResource(R.id.widget_image, R.drawable.airplanemode);

                    ELog.d("refresh() : updateViews.setImageViewResource(R.id.widget_image, R.drawable.airplanemode)");
                }
            } else {
                if (sIsComplete) {
                    aniCounting = 0;
                    mUpdateViews.setImageViewResource(R.id.widget_image, R.drawable.off);

                    ELog.d("refresh() : updateViews.setImageViewResource(R.id.widget_image, R.drawable.off)");
                }
            }

            ELog.d("mAppWidgetManager.updateAppWidget() : mWatchName = " + mWatchName
                    + ", mReViews = " + mUpdateViews);
            if (mAppWidgetManager == null) {
                mAppWidgetManager = AppWidgetManager.getInstance(mContext);
            }
            mAppWidgetManager.updateAppWidget(mWatchName, mUpdateViews);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        ELog.d(getClass().getName() + " : handleMessage() : msg = " + msg);
        mUserManager = UserManager.get(mContext);
        if (mUserManager != null
                && mUserManager.hasUserRestriction(UserManager.DISALLOW_CONFIG_TETHERING)) {
            ELog.d("handleMessage : DISALLOW_CONFIG_TETHERING");
            return false;
        }
        switch (msg.what) {
            case UPDATE:
                ELog.d("handleMessage(UPDATE)");
                refresh(mContext);
                break;
            case SHOW_ANIMATION:
                ELog.d("handleMessage(SHOW_ANIMATION)");
                drawblinking();
                break;
            case UPDATE_WIDGET:
                ELog.d("handleMessage(UPDATE_WIDGET)");
                updateWidget(mContext);
                break;
            case UPDATE_WIDGET_TIMER:
                ELog.d("handleMessage(UPDATE_WIDGET_TIMER)");
                updateWidgetTime(mContext);
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Runs on UpdateThread and only posts SHOW_ANIMATION, so drawblinking runs on mHandler's
     * thread.
     */
    private void startAnimation() {
        ELog.d("startAnimation : (sIsComplete - sIsWifiSharingOn - sIsMhsOn) = " + sIsComplete
                + " - " + sIsWifiSharingOn + " - " + sIsMhsOn);
        mHandler.sendEmptyMessage(SHOW_ANIMATION);
    }

    /**
     * Debounces taps to one per second using elapsedRealtime. The timestamp moves only when a tap
     * is accepted. With a last accepted tap at 5000 ms, a tap at 5800 ms gives 800, which is not
     * over 1000, so it is rejected and the time stays 5000. A tap at 6001 ms gives 1001, so it is
     * accepted and stored.
     */
    private static boolean isReadyForUserInput() {
        long curTime = SystemClock.elapsedRealtime();
        boolean ret = (curTime - sPreviousUserInputTime) > 1000;
        if (ret == true) {
            sPreviousUserInputTime = curTime;
        }
        ELog.d("isReadyForUserInput() = " + ret);
        return ret;
    }

}
