/*
 * Device stand-in for the vendor framework resources (the layouts that the popups inflate by
 * number): adds the shared-library package that the build makes from stubs/vendor-res to the
 * application's assets, as the phone has them for every app.
 */
package standin;

import android.content.Context;

import java.io.File;

public final class VendorFramework {

    private VendorFramework() {
    }

    public static void load(Context context) {
        context.getApplicationContext().getAssets()
                .addAssetPath(new File("target/vendor-res.apk").getAbsolutePath());
    }
}
