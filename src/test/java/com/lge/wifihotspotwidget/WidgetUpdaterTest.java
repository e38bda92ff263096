/*
 * Tests that the WidgetUpdater service broadcasts the widget-update action once soon after it
 * starts and then every 15 seconds while a home task is on top of the recent tasks. It sends
 * nothing while a launcher task is on top, sends again at once on a new start command, and lets
 * its worker thread end when destroyed.
 */
package com.lge.wifihotspotwidget;

import static com.lge.wifihotspotwidget.TestPhone.app;
import static com.lge.wifihotspotwidget.TestPhone.pass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class WidgetUpdaterTest {

    /**
     * Replaces the shadow's recent-task list with a single MAIN task of the given category, so
     * that task is always the top one.
     */
    private static void topTask(String category) {
        ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
        task.baseIntent = new Intent(Intent.ACTION_MAIN).addCategory(category);
        shadowOf(app().getSystemService(ActivityManager.class))
                .setRecentTasks(Collections.singletonList(task));
    }

    /**
     * The count covers every broadcast since the run began, so the asserts compare running totals
     * (1, 2, 3) rather than counts per step.
     */
    private static long updates() {
        return shadowOf(app()).getBroadcastIntents().stream()
                .filter(i -> "com.lge.lmk.widget.update".equals(i.getAction())).count();
    }

    @Test
    public void broadcastsEvery15SecondsWhileHomeIsOnTop() throws InterruptedException {
        topTask(Intent.CATEGORY_HOME);
        ServiceController<WidgetUpdater> service =
                Robolectric.buildService(WidgetUpdater.class).create().startCommand(0, 1);
        pass(10);
        assertEquals(1, updates());
        pass(15_000);
        assertEquals(2, updates());

        // With a launcher task on top, another 15 seconds pass and the total stays at 2.
        topTask(Intent.CATEGORY_LAUNCHER);
        pass(15_000);
        assertEquals(2, updates());

        // A second start command adds a broadcast at once, with no time passed: the total goes
        // from 2 to 3.
        service.startCommand(0, 2);
        assertEquals(3, updates());

        // The instance is taken before destroy so its thread can be joined afterwards; the
        // one-second join bounds the wait before checking that the thread has ended.
        WidgetUpdater updater = service.get();
        service.destroy();
        updater.mUpdateWidget.join(1000);
        assertFalse(updater.mUpdateWidget.isAlive());
    }
}
