/*
 * Gives the test classes shared steps over the real app under Robolectric: reading its preferences
 * and strings, seeding and listing notes through ContentProvider, and driving its activities,
 * alert dialogs, list rows and text fields. Helpers that press a dialog button or wait also idle
 * the main looper, so work the app posts, such as a dialog's follow-up step or a background task's
 * result, has run before a test checks anything. setPasscode and addNote write straight to storage
 * rather than going through any screen.
 */
package com.talvalin.knotes.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/* Shared steps of the tests: the app's preferences and notes, dialogs, views and the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
  /**
   * Key under which setPasscode encrypts the passcode and reset answer; tests also decrypt
   * preferences the app itself stored with it, so it has to match the key the app uses for them.
   */
  static final String KEY = "KJN4J324NJK";

  static ActivityStatus app() {
    return (ActivityStatus) RuntimeEnvironment.getApplication();
  }

  static SharedPreferences prefs() {
    return PreferenceManager.getDefaultSharedPreferences(app());
  }

  static String str(int id) {
    return app().getString(id);
  }

  /* Runs the main looper until the condition holds, letting AsyncTasks finish */
  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Polls at most 500 times with a 10 ms sleep each (about five seconds in all), idling the main
    // looper between checks; the assert after the loop fails the test if the condition never came
    // true.
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    assertTrue(condition.getAsBoolean());
  }

  static void setPasscode(String passcode) {
    // Stores the passcode state in the form the app reads: use flag on, passcode and reset answer
    // encrypted with KEY, and a fixed reset question "Pet?" whose answer is "rex", which the
    // forgot-passcode test relies on.
    prefs().edit().putBoolean("prefkey_use_passcode", true)
        .putString("prefkey_passcode", Cryptography.encrypt(KEY, passcode))
        .putString("prefkey_reset_question", "Pet?")
        .putString("prefkey_reset_answer", Cryptography.encrypt(KEY, "rex")).commit();
  }

  static long addNote(String title, String body, int encrypt) {
    ContentProvider db = new ContentProvider(app()).open();
    // Every seeded note gets the date string "86400000", which the screens show as new
    // Date(86400000) formatted; the last argument is the encrypt flag, 1 for an encrypted note.
    long id = db.newNote(title, body, "86400000", 0, encrypt);
    db.close();
    return id;
  }

  /* Every note as "title|body|encrypt" */
  static List<String> notes() {
    ContentProvider db = new ContentProvider(app()).open();
    Cursor c = db.fetchNoteList();
    List<String> rows = new ArrayList<String>();
    while (c.moveToNext()) {
      // Column 1 is the title, 2 the body and 5 the encrypt flag, so an encrypted note's body
      // appears here as its stored cipher text.
      rows.add(c.getString(1) + "|" + c.getString(2) + "|" + c.getInt(5));
    }
    c.close();
    db.close();
    return rows;
  }

  static <T extends Activity> T start(Class<T> type, Intent intent) {
    // setup() runs the activity through create, start, resume and making it visible, so it is on
    // screen when returned.
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  static AlertDialog dialog() {
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  static void ok(AlertDialog dialog) {
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Idles after the click so the dialog's handler and anything it posts have run before the
    // caller checks.
    shadowOf(Looper.getMainLooper()).idle();
  }

  static void type(View root, int id, String text) {
    ((TextView) root.findViewById(id)).setText(text);
  }

  static String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  /* The shown hint: text of a visible view */
  static String hint(View root, int id) {
    View view = root.findViewById(id);
    // Returns null for a hidden view, so tests can assert that no hint is showing.
    return view.getVisibility() == View.VISIBLE ? text(root, id) : null;
  }

  static View row(ListView list, int position) {
    // The ListView has no child views until populateItems fills them, so getChildAt would return
    // null without it.
    shadowOf(list).populateItems();
    return list.getChildAt(position);
  }

  static void clickRow(ListView list, int position) {
    // Populates the rows first so the item click has a child view to land on.
    row(list, position);
    shadowOf(list).performItemClick(position);
  }

  static void clickPreference(Settings settings, int position) {
    // Clicks by position in the preference screen's list, so each position depends on the order of
    // preferences on that screen.
    settings.getListView().performItemClick(null, position, 0);
  }

  /* Types the values into the latest dialog's fields, presses OK, and checks that it stays open with the hint */
  static void assertHint(int hintId, int[] fields, String... values) {
    AlertDialog dialog = dialog();
    View view = dialog.getWindow().getDecorView();
    // Types only as many fields as values are given; later fields keep what an earlier call typed,
    // so successive calls build the entries up one field at a time.
    for (int i = 0; i < values.length; i++) {
      type(view, fields[i], values[i]);
    }
    ok(dialog);
    // hint returns null for a hidden info text, so this also fails when no hint appeared.
    assertEquals(str(hintId), hint(view, R.id.dialogInfoText));
    assertTrue(dialog.isShowing());
  }

  /* Clicks an encrypted note in Main and answers the passcode prompt: the Write that opens */
  static Write openEncrypted(int position, String passcode) {
    Main main = start(Main.class, null);
    clickRow(main.getListView(), position);
    type(dialog().getWindow().getDecorView(), R.id.passcode, passcode);
    ok(dialog());
    // Main only records the intent it starts; the Write is built from that intent here.
    return start(Write.class, shadowOf(main).getNextStartedActivity());
  }
}
