/*
 * Runs a background handler thread that, once started, rebroadcasts the widget update action every
 * 15 seconds, but only while the home screen's task is the most recent task. onCreate builds the
 * thread and a single reusable broadcast intent. The first onStartCommand turns mRunning on and
 * posts the first message, and every later start request broadcasts once right away instead. Each
 * handled message checks mRunning, may broadcast, and queues the next message, so the loop keeps
 * itself going until onDestroy quits the thread's looper.
 */
package com.lge.wifihotspotwidget;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.lge.wifihotspotwidget.utils.ELog;

import java.util.List;

public class WidgetUpdater extends Service {

    /**
     * Set only by the first onStartCommand; handleMessage stops rescheduling whenever it reads
     * false.
     */
    private boolean mRunning;
    private Intent mIntentForWidget = null;

    UpdateThread mUpdateWidget;
    /**
     * Delay between handled messages in milliseconds: 15 * 1000 = 15 000 ms, or 15 s.
     */
    private static final int TIMER_PERIOD = 15 * 1000;
    static final String ACTION_WIDGET_UPDATE = "com.lge.lmk.widget.update";

    // ----------------------------------------------------------------------
    @Override
    public void onCreate() {
        mUpdateWidget = new UpdateThread(this.getClass().getName());
        mRunning = false;

        mIntentForWidget = new Intent(ACTION_WIDGET_UPDATE);
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Later start requests must not post another message, or two self-rescheduling chains
        // would run side by side; they just broadcast once.
        if (!mRunning) {
            mRunning = true;
            mUpdateWidget.startUpdate();
        } else {
            this.sendBroadcast(mIntentForWidget);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if(mUpdateWidget != null){
            mUpdateWidget.quit();
        }
        super.onDestroy();
        ELog.w("WidgetUpdater stopped");
    }

    /**
     * Asks for a single recent task and skips unavailable ones. Returns true only when that task's
     * base intent has CATEGORY_HOME, and false for a null or empty list or a missing intent.
     */
    boolean isHomeTop() { //check home top
        boolean isHome = false;
        ActivityManager am = (ActivityManager) this.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RecentTaskInfo> taskInfoList = am.getRecentTasks(1, ActivityManager.RECENT_IGNORE_UNAVAILABLE);
        if (taskInfoList != null && !taskInfoList.isEmpty()) {
            ActivityManager.RecentTaskInfo rti = taskInfoList.get(0);
            if (rti.baseIntent != null) {
                if (rti.baseIntent.hasCategory(Intent.CATEGORY_HOME)) {
                    isHome = true;
                }
            }
        }
        return isHome;
    }

    // ----------------------------------------------------------------------
    class UpdateThread extends HandlerThread implements Handler.Callback {
        Handler mThreadHandler = null;

        UpdateThread(String name) {
            super(name);
            // Java thread priority 4, one below Thread.NORM_PRIORITY.
            setPriority(4);
            start();

            // getLooper waits until the started thread has prepared its looper, so the handler
            // exists before the constructor returns; it stays null only if no looper is returned.
            if(mThreadHandler == null){
                Looper looper = getLooper();

                if(looper != null) {
                    mThreadHandler = new Handler(looper, this);
                }
            }
        }

        void startUpdate() {
            if(mThreadHandler != null){
                // Clearing pending messages first keeps at most one message in the queue.
                mThreadHandler.removeCallbacksAndMessages(null);
                mThreadHandler.sendEmptyMessage(0);
            }
        }

        void stopUpdate(){
            if(mThreadHandler != null){
                mThreadHandler.removeCallbacksAndMessages(null);
            }
        }

        public boolean handleMessage(Message msg) {
            if (mRunning == false) {
                ELog.w("run() is called after being destroyed so not update widget!");
            } else {
                ELog.w("run() is called!!");
                if (isHomeTop()) {
                    WidgetUpdater.this.sendBroadcast(mIntentForWidget);
                }
                mThreadHandler.sendEmptyMessageDelayed(0, TIMER_PERIOD);
            }

            return false;
        }
    } // end of UpdateThread
}
