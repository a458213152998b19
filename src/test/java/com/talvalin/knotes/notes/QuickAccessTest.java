/*
 * Robolectric tests of the quick-access feature, from the first launch of Splash to a note being
 * saved from the notification. They check the preference, the started service and its
 * notification. startedService takes the next queued start intent, checks that it targets
 * KnoteService and runs that service, so each test must first do something that starts the
 * service. The second test then uses preference index 4, the quick-access entry in the order
 * ScreensTest checks, to toggle it.
 */
package com.talvalin.knotes.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.preference.CheckBoxPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

public class QuickAccessTest extends AppTestCase {

  /**
   * Checking the component first makes the test fail clearly, rather than building a service from
   * the wrong intent; startCommand uses flags 0 and start id 1.
   */
  private static ServiceController<KnoteService> startedService() {
    Intent intent = shadowOf(app()).getNextStartedService();
    assertEquals(KnoteService.class.getName(), intent.getComponent().getClassName());
    return Robolectric.buildService(KnoteService.class, intent).create().startCommand(0, 1);
  }

  private static int notificationCount() {
    return shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications().size();
  }

  @Test
  public void firstStartPostsTheNotificationThatOpensANewNote() {
    start(Splash.class, null);
    assertTrue(prefs().getBoolean("prefkey_quick_access", false));
    startedService();
    Notification notification = shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications().get(0);
    // The notification must be ongoing, so the user cannot swipe it away while the service runs.
    assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    // The pending intent's saved intent is the exact Intent a tap would deliver, and it is reused
    // below to open Write.
    Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
    assertTrue(tap.getBooleanExtra("QUICKACCESS", false));
    Write write = start(Write.class, tap);
    type(write.getWindow().getDecorView(), R.id.body, "quick");
    write.findViewById(R.id.saveNote_button).performClick();
    assertEquals(str(R.string.save_toast_message_saved), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void quickAccessSettingStopsAndStartsTheService() {
    start(Splash.class, null);
    ServiceController<KnoteService> service = startedService();
    Settings settings = start(Settings.class, null);
    assertTrue(((CheckBoxPreference) settings.findPreference("prefkey_quick_access")).isChecked());
    clickPreference(settings, 4);
    // Unchecking the preference must ask to stop KnoteService.
    assertEquals(KnoteService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    // Robolectric only records the stop request, so the test destroys the service itself to check
    // that the notification goes away.
    service.destroy();
    assertEquals(0, notificationCount());

    // Checking it again must start the service once more, and that start leaves exactly one
    // notification.
    clickPreference(settings, 4);
    startedService();
    assertEquals(1, notificationCount());
    assertTrue(prefs().getBoolean("prefkey_quick_access", false));
  }
}
