/*
 * Stand-in for Google Play services' analytics HitBuilders, which no reachable registry serves.
 * Only the builders and setters KNotes calls; build() gives the hit's fields as a Map.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

  /**
   * Fields go under plain names such as type and category, whereas Play services builders use
   * measurement-protocol keys such as &t and &ec.
   */
  protected static class HitBuilder<T extends HitBuilder<T>> {
    protected final Map<String, String> mFields = new HashMap<String, String>();

    @SuppressWarnings("unchecked")
    protected T set(String name, String value) {
      mFields.put(name, value);
      return (T) this;
    }

    public Map<String, String> build() {
      return new HashMap<String, String>(mFields);
    }
  }

  public static class EventBuilder extends HitBuilder<EventBuilder> {
    public EventBuilder() {
      set("type", "event");
    }

    public EventBuilder setCategory(String category) {
      return set("category", category);
    }

    public EventBuilder setAction(String action) {
      return set("action", action);
    }
  }

  public static class ExceptionBuilder extends HitBuilder<ExceptionBuilder> {
    public ExceptionBuilder() {
      set("type", "exception");
    }

    public ExceptionBuilder setDescription(String description) {
      return set("description", description);
    }

    public ExceptionBuilder setFatal(boolean fatal) {
      return set("fatal", String.valueOf(fatal));
    }
  }

  public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
    public AppViewBuilder() {
      set("type", "screenview");
    }

    public AppViewBuilder setCustomMetric(int index, float metric) {
      return set("metric" + index, String.valueOf(metric));
    }
  }
}
