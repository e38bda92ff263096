/*
 * Device stand-in (Robolectric shadow) for the phone's tethering service, which Robolectric does not
 * have. Starting Wi-Fi tethering moves the soft AP to ENABLING and, AP_STEP_MS later, ENABLED;
 * stopping moves it to DISABLING, then DISABLED. The soft AP interface is tethered while enabled,
 * and a USB interface while a run says USB is tethered. Mobile data is the default subscription's.
 */
package standin;

import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.util.ArrayList;
import java.util.List;

@Implements(ConnectivityManager.class)
public class PhoneConnectivityManager extends ShadowConnectivityManager {

    public static final long AP_STEP_MS = 500;
    private static final String SOFTAP_IFACE = "swlan0";
    private static final String USB_IFACE = "rndis0";

    private boolean mUsbTethered;

    public void setUsbTethered(boolean tethered) {
        mUsbTethered = tethered;
    }

    @Implementation
    protected void startTethering(int type, boolean showProvisioningUi,
            final ConnectivityManager.OnStartTetheringCallback callback, Handler handler) {
        if (type != ConnectivityManager.TETHERING_WIFI) {
            callback.onTetheringFailed();
            return;
        }
        PhoneWifiManager.phone().setApState(WifiManager.WIFI_AP_STATE_ENABLING);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            PhoneWifiManager.phone().setApState(WifiManager.WIFI_AP_STATE_ENABLED);
            callback.onTetheringStarted();
        }, AP_STEP_MS);
    }

    @Implementation
    protected void stopTethering(int type) {
        if (type != ConnectivityManager.TETHERING_WIFI) {
            return;
        }
        PhoneWifiManager.phone().setApState(WifiManager.WIFI_AP_STATE_DISABLING);
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> PhoneWifiManager.phone().setApState(WifiManager.WIFI_AP_STATE_DISABLED), AP_STEP_MS);
    }

    @Implementation
    protected String[] getTetheredIfaces() {
        List<String> ifaces = new ArrayList<>();
        WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        if (wifi.isWifiApEnabled()) {
            ifaces.add(SOFTAP_IFACE);
        }
        if (mUsbTethered) {
            ifaces.add(USB_IFACE);
        }
        return ifaces.toArray(new String[0]);
    }

    @Implementation
    protected String[] getTetherableUsbRegexs() {
        return new String[] {"rndis\\d"};
    }

    @Implementation
    protected boolean getMobileDataEnabled() {
        return RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)
                .isDataEnabled();
    }
}
