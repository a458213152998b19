/*
 * Drives app start-up as a user would: the launcher activity is resolved from the package's intent
 * filters, the splash runs its delay, and the activity and service it starts are built from the
 * recorded intents. The first test prints the resulting screen, its note rows and the notification
 * count to standard output, besides asserting that Main and KnoteService come up. The second
 * checks that back on the splash sends the user home and that Main only follows after returning.
 */
package com.talvalin.knotes.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/* Starts the app as its launcher does and prints what the user sees once the splash has passed. */
public class LaunchTest extends AppTestCase {

  private static Activity launch(Intent intent) throws ClassNotFoundException {
    // Builds whatever activity class the intent names, so the test follows the app's own choice of
    // next screen.
    Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  @Test
  public void launcherReachesTheNoteListWithQuickAccessRunning() throws Exception {
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
    // The first activity answering MAIN with the LAUNCHER category in this package is the entry
    // point.
    launcher.setClassName(app(), app().getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo.name);
    Activity splash = launch(launcher);
    // Three seconds of looper time let the splash's delayed step fire and start its next activity.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    Activity screen = launch(shadowOf(splash).getNextStartedActivity());
    Intent service = shadowOf(app()).getNextStartedService();
    // Robolectric does not run a started service by itself, so the recorded intent is built and
    // given a start command here.
    Robolectric.buildService(KnoteService.class, service).create().startCommand(0, 1);

    System.out.println("Started " + splash.getLocalClassName() + ", now on screen: " + screen.getLocalClassName());
    ListView list = screen.findViewById(android.R.id.list);
    System.out.println("Notes listed: " + list.getCount());
    for (int i = 0; i < list.getCount(); i++) {
      View row = row(list, i);
      System.out.println("  " + text(row, R.id.ItemList) + " | " + text(row, R.id.subItem) + " | " + text(row, R.id.itemDate));
    }
    System.out.println("Quick access running: " + service.getComponent().getShortClassName() + ", notifications: "
        + shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications().size());

    assertEquals(Main.class, screen.getClass());
    assertEquals(KnoteService.class.getName(), service.getComponent().getClassName());
  }

  @Test
  public void backOnTheSplashGoesHomeAndTheListOpensOnlyOnReturn() {
    ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class).setup();
    controller.get().onBackPressed();
    controller.pause().stop();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertTrue(shadowOf(controller.get()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    // Only the home intent was started; the delayed step did not open Main while the splash was
    // stopped.
    assertNull(shadowOf(controller.get()).getNextStartedActivity());
    controller.restart().start().resume();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    // After the return, another three seconds let the splash go on to Main.
    assertEquals(Main.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
  }
}
