/*
 * The host's clock for runs in Robolectric: lets time pass on the phone, letting each background
 * looper finish its queue before the main looper runs the next slice.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

public final class Host {

    private static final Duration SLICE = Duration.ofMillis(10);

    private Host() {
    }

    public static void pass(Duration time) {
        for (long left = time.toMillis(); left > 0; left -= SLICE.toMillis()) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(SLICE);
        }
    }
}
