/*
 * Stand-in for Google Play services' GoogleAnalytics, which no reachable registry serves.
 * Only the members KNotes calls; nothing leaves the device.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics {
  private static GoogleAnalytics sInstance;

  public static synchronized GoogleAnalytics getInstance(Context context) {
    if (sInstance == null) {
      sInstance = new GoogleAnalytics();
    }
    return sInstance;
  }

  public Tracker newTracker(int configResId) {
    return new Tracker();
  }

  public void reportActivityStart(Activity activity) {
  }

  public void reportActivityStop(Activity activity) {
  }
}
