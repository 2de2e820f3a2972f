/*
 * Singleton that counts started activities and remembers the most recently started one, plus one
 * paused flag. Each trackActivityStart should be paired with a trackActivityStop so the count
 * stays balanced. markPaused sets the flag and markResumed clears it, whichever activity is
 * passed.
 */
package com.dalviria.easyandroid;

import android.app.Activity;
import android.os.Bundle;

/**
 * 记录当前Activity的处理
 */
public class ActivityTracker {
    private static ActivityTracker instance;
    private Activity currentActivity;

    private int activityCount;

    private boolean paused;


    private ActivityTracker(){
    }

    /**
     * Creates the instance on the first call while holding the class lock, so two threads cannot
     * each create one.
     */
    public static ActivityTracker getInstance(){
        synchronized(ActivityTracker.class){
            if(instance == null){
                instance = new ActivityTracker();
            }
        }
        return instance;
    }

    public int getActivityCount() {
        return activityCount;
    }


    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean hasStartedActivities() {
        return getActivityCount() > 0;
    }


    public void trackActivityStart(Activity activity, Bundle bundle){
        if (this.currentActivity != activity) {
            this.currentActivity = activity;
        }
        this.activityCount++;
    }


    public void markResumed(Activity activity){
        this.paused = false;
    }
    
    public void markPaused(Activity activity){
        this.paused = true;
    }


    public void trackActivitySaveState(Activity activity){

    }

    /**
     * Clears the reference only if this is the activity being stopped, so stopping an older
     * activity keeps a newer one; the count drops either way.
     */
    public void trackActivityStop(Activity activity){
        if (this.currentActivity == activity) {
            this.currentActivity = null;
        }
        --activityCount;
    }

    public void saveActivityState(Activity activity, Bundle outState){
    }

    public void releaseActivity(Activity activity){
    }
}
