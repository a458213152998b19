/*
 * Stand-in for Google Play services' AdSize, which no reachable registry serves.
 */
package com.google.android.gms.ads;

public class AdSize {
  public static final AdSize BANNER = new AdSize();
}
