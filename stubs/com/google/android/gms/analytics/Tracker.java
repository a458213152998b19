/*
 * Stand-in for Google Play services' analytics Tracker, which no reachable registry serves.
 * Only the members KNotes calls; a hit is written to the log and goes nowhere else.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
  private String mScreenName;

  public void enableAdvertisingIdCollection(boolean enable) {
  }

  public void setScreenName(String screenName) {
    mScreenName = screenName;
  }

  public void send(Map<String, String> hit) {
    Log.i("Tracker", mScreenName + " " + hit);
  }
}
