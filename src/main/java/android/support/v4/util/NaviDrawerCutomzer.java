/*
 * Reports whether the extended navigation drawer is supported, always returning the fixed false
 * value in CUSTOMIZE_NAVIDRAWER.
 */
package android.support.v4.util;

public class NaviDrawerCutomzer {

    private static final boolean CUSTOMIZE_NAVIDRAWER = false;

    /**
     * Supports nave drawer ex feature.
     *
     * @return If navdrawer ex is supported, returns true, Otherwise, returns false.
     */
    public static boolean supportNaviDrawerEx() {
        return CUSTOMIZE_NAVIDRAWER;
    }

}
