/*
 * Device stand-in (Robolectric shadow) for Wi-Fi Direct: Robolectric's requestPeers fails, so the
 * peer list (no peers here) is handed back on the main looper; creating or removing a group tells
 * the apps with WIFI_P2P_CONNECTION_CHANGED_ACTION, as the phone does.
 */
package standin;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

@Implements(WifiP2pManager.class)
public class PhoneWifiP2pManager extends ShadowWifiP2pManager {

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel,
            final WifiP2pManager.PeerListListener listener) {
        new Handler(Looper.getMainLooper()).post(
                () -> listener.onPeersAvailable(new WifiP2pDeviceList()));
    }

    @Implementation
    protected void createGroup(WifiP2pManager.Channel channel,
            WifiP2pManager.ActionListener listener) {
        super.createGroup(channel, listener);
        connectionChanged();
    }

    @Implementation
    protected void removeGroup(WifiP2pManager.Channel channel,
            WifiP2pManager.ActionListener listener) {
        super.removeGroup(channel, listener);
        connectionChanged();
    }

    private static void connectionChanged() {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));
    }
}
