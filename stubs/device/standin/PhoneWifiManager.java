/*
 * Device stand-in (Robolectric shadow): the phone's soft AP state, which Robolectric leaves at 0.
 * A change of state is told to the apps with WIFI_AP_STATE_CHANGED, as the Wi-Fi service does.
 */
package standin;

import android.content.Intent;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWifiManager;

@Implements(WifiManager.class)
public class PhoneWifiManager extends ShadowWifiManager {

    private int mApState = WifiManager.WIFI_AP_STATE_DISABLED;

    /** The phone's Wi-Fi; Robolectric gives every context of a run the same one. */
    public static PhoneWifiManager phone() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class));
    }

    @Implementation
    protected int getWifiApState() {
        return mApState;
    }

    @Implementation
    protected boolean isWifiApEnabled() {
        return mApState == WifiManager.WIFI_AP_STATE_ENABLED;
    }

    public void setApState(int state) {
        mApState = state;
        Intent intent = new Intent(WifiManager.WIFI_AP_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_WIFI_AP_STATE, state);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }
}
