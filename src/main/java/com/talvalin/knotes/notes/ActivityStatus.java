package com.talvalin.knotes.notes;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityStatus extends Application {
  /**
   * Milliseconds the app must stay in the background before mAppWokeUp is set: 30000 ms is 30
   * seconds.
   */
  private final long   MAX_WAITING_TIME = 30000;
  public boolean       mAppWokeUp;
  private Timer        mActivityTimer;
  private TimerTask    mActivityTimerTask;

  /**
   * Enum used to identify the tracker that needs to be used for tracking. 
   *
   * A single tracker is usually enough for most purposes. In case you do need multiple trackers, 
   * storing them all in Application object helps ensure that they are created only once per application instance.
   */
  public enum TrackerName {
    APP_TRACKER, // Tracker used only in this app. 
    GLOBAL_TRACKER, // Tracker used by all the apps from a company. eg: roll-up tracking.  
    ECOMMERCE_TRACKER, // Tracker used by all ecommerce transactions from a company. 
  }
  
  HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
  
  /**
   * Synchronized so callers on background threads and the UI thread share one tracker per key.
   * Every key gets a tracker built from the same app_tracker config.
   */
  synchronized Tracker getTracker(TrackerName trackerId) {
    if (!mTrackers.containsKey(trackerId)) {

      GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
      Tracker t = analytics.newTracker(R.xml.app_tracker);
      t.enableAdvertisingIdCollection(true);
      mTrackers.put(trackerId, t);

    }
    return mTrackers.get(trackerId);
  }
  
  /*
   * Start waiting for timer to screen time out
   * This will be called when knotes app goes to background.
   * Used in combination of stopWaiting()
   */
  public void startWaiting(){
    mActivityTimer = new Timer();
    mActivityTimerTask = new TimerTask() {

      @Override
      public void run() {
        mAppWokeUp = true;
      }
    };
    mActivityTimer.schedule(mActivityTimerTask, MAX_WAITING_TIME);
  }
  
  /*
   * Cancels timer task and timer when app is back to foreground.
   * Used in combination startWaiting()
   */
  public void stopWaiting(){
    if(mActivityTimerTask != null)
      mActivityTimerTask.cancel();
    if(mActivityTimer != null)
      mActivityTimer.cancel();
    // Cleared here so a flag set while the app was away counts for one resume only.
    mAppWokeUp = false;
  }

}
