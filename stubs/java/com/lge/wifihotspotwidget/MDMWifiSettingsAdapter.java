/*
 * Stand-in for the device management (MDM) provider. The real one reads the policy that an
 * administrator pushed to the phone; here a run sets that policy with setDisallowHotspot.
 */
package com.lge.wifihotspotwidget;

import android.content.Context;
import android.widget.Toast;

public class MDMWifiSettingsAdapter {

    private static final MDMWifiSettingsAdapter sInstance = new MDMWifiSettingsAdapter();

    private boolean mDisallowHotspot;

    public static MDMWifiSettingsAdapter getInstance() {
        return sInstance;
    }

    public void setDisallowHotspot(boolean disallow) {
        mDisallowHotspot = disallow;
    }

    public boolean checkDisallowHotspot() {
        return mDisallowHotspot;
    }

    public void makeToastDisallowHotspot(Context context) {
        Toast.makeText(context, R.string.sp_block_wifi_hotspot_NORMAL, Toast.LENGTH_SHORT).show();
    }
}
