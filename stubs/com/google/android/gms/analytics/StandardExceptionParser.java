/*
 * Stand-in for Google Play services' analytics StandardExceptionParser, which no reachable registry serves.
 * Describes an exception by its class, message, first stack frame and thread.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser {

  public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
  }

  public String getDescription(String threadName, Throwable t) {
    StackTraceElement[] trace = t.getStackTrace();
    return t.getClass().getSimpleName() + ": " + t.getMessage()
        + (trace.length > 0 ? " (@" + trace[0] + ")" : "") + " {" + threadName + "}";
  }
}
