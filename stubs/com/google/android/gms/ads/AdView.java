/*
 * Stand-in for Google Play services' AdView, which no reachable registry serves: a View that loads and shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

  public AdView(Context context) {
    super(context);
  }

  public void setAdUnitId(String adUnitId) {
  }

  public void setAdSize(AdSize adSize) {
  }

  /**
   * Empty here; the real AdView requests and shows an ad.
   */
  public void loadAd(AdRequest request) {
  }
}
