/*
 * Checks the dialog that FirstTimeUseforWidget shows, from the outside. Each test builds the
 * activity through Robolectric and acts on the latest dialog that ShadowDialog recorded. It then
 * reads what the activity left behind: the wifi_help_ask int in the first_time_use_Settings
 * preferences, the next started activity, and whether the activity is finishing. press lets 10 ms
 * of host time pass after the click, so work the click posted has run before the assertions.
 */
package com.lge.wifihotspotwidget;

import static com.lge.wifihotspotwidget.TestPhone.app;
import static com.lge.wifihotspotwidget.TestPhone.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FirstTimeUseforWidgetTest {

    private static Activity open() {
        return Robolectric.buildActivity(FirstTimeUseforWidget.class).setup().get();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        TestPhone.pass(10);
    }

    /**
     * -1 means the key was never written, so the 0 expected after Cancel shows that the unticked
     * box was stored and not merely left unset.
     */
    private static int helpAsk() {
        return app().getSharedPreferences("first_time_use_Settings", Context.MODE_PRIVATE)
                .getInt("wifi_help_ask", -1);
    }

    @Test
    public void okStoresTheCheckboxAndOpensHelp() {
        Activity activity = open();
        ((CheckBox) dialog().findViewById(R.id.checkbox1)).setChecked(true);
        // With the box ticked, OK is expected to store 1, start the help screen and finish the
        // activity.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, helpAsk());
        assertEquals(WifiHotspotHelp.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelStoresTheCheckboxAndBackFinishes() {
        Activity activity = open();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, helpAsk());
        assertNull(nextStarted());
        assertTrue(activity.isFinishing());

        // A second, fresh activity covers the back-key path, because the first one is already
        // finishing.
        activity = open();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
