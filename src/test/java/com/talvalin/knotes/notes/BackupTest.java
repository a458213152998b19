/*
 * Tests backup, restore and deletion of backup files kept in a KNotes folder on external storage.
 * Each test sets the storage state, seeds notes or settings through the helpers, drives Settings
 * or BackupList, then waits for the process dialog's message before checking files, the database
 * and preferences. A backup is an SQLite file named ProjectN.knbck with a notes table and a
 * settings table of key, type and value rows.
 */
package com.talvalin.knotes.notes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class BackupTest extends AppTestCase {
  private File mFolder;

  @Before
  public void setUp() {
    // Folder where backups are written and from which BackupList lists them; tests create it
    // themselves when they seed files.
    mFolder = new File(Environment.getExternalStorageDirectory(), "KNotes");
  }

  private static String processMessage(AlertDialog process) {
    return text(process.getWindow().getDecorView(), R.id.processInfoText);
  }

  @Test
  public void backupSavesTheSettingsAndCopiesTheNotes() throws Exception {
    setPasscode("secret1");
    addNote("Kept", "in backup", 0);
    Settings settings = start(Settings.class, null);
    // The preference at position 5 starts a backup; this first attempt runs before storage is set
    // mounted, so it ends with the error message.
    clickPreference(settings, 5);
    ok(dialog());
    final AlertDialog failed = dialog();
    // The lambda reads the dialog through a final local; waitFor idles the looper until the
    // process reports its outcome.
    waitFor(() -> processMessage(failed).equals(str(R.string.preference_backup_dialog_process_error_message)));

    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    clickPreference(settings, 5);
    ok(dialog());
    final AlertDialog done = dialog();
    waitFor(() -> processMessage(done).equals(str(R.string.preference_backup_dialog_process_message)));
    // Only the second, mounted attempt wrote a file, so the folder holds exactly one backup.
    File[] backups = mFolder.listFiles();
    assertEquals(1, backups.length);
    assertTrue(backups[0].getName().matches("Project\\d+\\.knbck"));
    SQLiteDatabase backup = SQLiteDatabase.openDatabase(backups[0].getPath(), null, SQLiteDatabase.OPEN_READONLY);
    Cursor notes = backup.rawQuery("SELECT title, body FROM notes", null);
    assertTrue(notes.moveToFirst());
    assertEquals("Kept|in backup", notes.getString(0) + "|" + notes.getString(1));
    // The passcode is copied into the backup's settings table still encrypted under KEY.
    Cursor passcode = backup.rawQuery("SELECT type, value FROM settings WHERE key='prefkey_passcode'", null);
    assertTrue(passcode.moveToFirst());
    assertEquals("secret1", Cryptography.decrypt(KEY, passcode.getString(1)));
    notes.close();
    passcode.close();
    backup.close();
  }

  @Test
  public void restoreReplacesTheNotesAndTheSettings() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    addNote("Old", "from backup", 0);
    ContentProvider db = new ContentProvider(app()).open();
    // Settings go into the database before the copy so the backup holds them; wipeoutSettings
    // below then clears them from the live database.
    db.saveSettings("prefkey_quick_access", "boolean", "true");
    db.saveSettings("prefkey_reset_question", "string", "Pet?");
    db.close();
    mFolder.mkdirs();
    File backup = new File(mFolder, "Project1.knbck");
    // The live database file itself is copied as the backup, so it has the tables the app reads on
    // restore.
    Files.copy(app().getDatabasePath(ContentProvider.DATABASE_NAME).toPath(), backup.toPath());
    db.open();
    // Deletes id 1, the "Old" note added first, so only the backup file still holds it.
    db.deleteNote(1);
    db.wipeoutSettings();
    db.close();
    addNote("New", "written later", 0);
    // Live notes and the quick-access flag now both differ from the backup, so the asserts below
    // show what restore replaced.
    prefs().edit().putBoolean("prefkey_quick_access", false).commit();

    ListView list = start(BackupList.class, null).getListView();
    // Each row shows the file's modified time as date and time, with the file name below it.
    assertEquals(DateFormat.getDateTimeInstance().format(backup.lastModified()), text(row(list, 0), R.id.ItemList));
    assertEquals("Project1.knbck", text(row(list, 0), R.id.subItem));
    clickRow(list, 0);
    ok(dialog());
    final AlertDialog process = dialog();
    waitFor(() -> processMessage(process).equals(str(R.string.preference_restore_dialog_process_message)));

    // The note added after the copy is gone: restore replaces the notes instead of merging them.
    assertEquals(Arrays.asList("Old|from backup|0"), notes());
    assertTrue(prefs().getBoolean("prefkey_quick_access", false));
    assertEquals("Pet?", prefs().getString("prefkey_reset_question", ""));
    // Restore ends by starting KnoteService.
    assertEquals(KnoteService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    assertEquals("Old", text(row(start(Main.class, null).getListView(), 0), R.id.ItemList));
  }

  @Test
  public void selectedBackupsAreDeleted() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    mFolder.mkdirs();
    // Only the three .knbck files become list rows; notes.txt is left out, as the count of 3
    // checks.
    for (String name : new String[] { "Project1.knbck", "Project2.knbck", "Project3.knbck", "notes.txt" }) {
      new File(mFolder, name).createNewFile();
    }
    BackupList backupList = start(BackupList.class, null);
    final ListView list = backupList.getListView();
    assertEquals(3, list.getCount());
    // The kept name is read from the middle row rather than assumed, so the check does not depend
    // on listing order.
    String kept = text(row(list, 1), R.id.subItem);
    for (int position : new int[] { 0, 2 }) {
      View row = row(list, position);
      long now = SystemClock.uptimeMillis();
      float x = row.getLeft() + 1, y = row.getTop() + 1;
      // A down, one second of looper time, then an up at the same point make a long press, which
      // checks the row in the list's multiple-choice mode.
      list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
      shadowOf(backupList.getMainLooper()).idleFor(Duration.ofSeconds(1));
      list.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, x, y, 0));
    }
    assertEquals(2, list.getCheckedItemCount());
    // The action mode started by the long presses is read from ListView's private field to reach
    // its delete item.
    ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
    mode.getMenu().performIdentifierAction(R.id.menu_backup_list_delete, 0);

    // Deletion finishes asynchronously; two entries left means the unselected backup and
    // notes.txt.
    waitFor(() -> mFolder.list().length == 2);
    String[] left = mFolder.list();
    Arrays.sort(left);
    assertArrayEquals(new String[] { kept, "notes.txt" }, left);
    assertEquals(1, list.getCount());
    assertEquals(kept, text(row(list, 0), R.id.subItem));
  }
}
