/*
 * Stand-in for the vendor framework's PropertyUtils, which sets vendor system properties by
 * numeric id. Only the id the widget uses is known here; it is written through SystemProperties.
 */
package com.lge.os;

import android.os.SystemProperties;

public class PropertyUtils {

    private static final PropertyUtils sInstance = new PropertyUtils();

    public static PropertyUtils getInstance() {
        return sInstance;
    }

    public void set(int id, String value) {
        switch (id) {
            case 1112:
                SystemProperties.set("vendor.lge.wlan.wifisharing_ph1", value);
                break;
            default:
                throw new IllegalArgumentException("Unknown property id " + id);
        }
    }
}
