/*
 * Tests the note screens: Main's list, Write for creating, editing, saving and deleting notes, and
 * the passcode prompt in front of encrypted notes. Notes are seeded with addNote and read back
 * through notes() as "title|body|encrypt" strings, so checks run against stored rows as well as
 * views. Screens that Main or another activity opens are built from the intent it recorded,
 * keeping each step of navigation in the test.
 */
package com.talvalin.knotes.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class NotesTest extends AppTestCase {

  @Test
  public void mainListsNotesAndHidesEncryptedBodies() {
    addNote("Shopping", "milk", 0);
    // Flagged encrypted though its body is plain text; the list must hide the body regardless.
    addNote("Secret", "cipher", 1);
    ListView list = start(Main.class, null).getListView();
    View plain = row(list, 0);
    View locked = row(list, 1);
    assertEquals("Shopping", text(plain, R.id.ItemList));
    assertEquals("milk", text(plain, R.id.subItem));
    // Seeded notes carry 86400000 milliseconds as their date, shown in the default date format.
    assertEquals(DateFormat.getDateInstance().format(new Date(86400000)), text(plain, R.id.itemDate));
    assertEquals(View.INVISIBLE, plain.findViewById(R.id.lockImage).getVisibility());
    assertEquals("Secret", text(locked, R.id.ItemList));
    // An encrypted note shows a fixed label instead of its body, plus a visible lock image.
    assertEquals(str(R.string.action_encrypted_label_for_list), text(locked, R.id.subItem));
    assertEquals(View.VISIBLE, locked.findViewById(R.id.lockImage).getVisibility());
  }

  @Test
  public void menuOpensWriteAndSettings() {
    Main main = start(Main.class, null);
    // A PopupMenu supplies a Menu into which Main inflates its options, so items can be found by
    // id and selected directly.
    Menu menu = new PopupMenu(main, main.getListView()).getMenu();
    main.onCreateOptionsMenu(menu);
    main.onOptionsItemSelected(menu.findItem(R.id.new_note));
    assertEquals(Write.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    main.onOptionsItemSelected(menu.findItem(R.id.settings));
    assertEquals(Settings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void newNoteIsSavedWithItsTitleFromTheBody() {
    ActivityController<Write> controller = Robolectric.buildActivity(Write.class).setup();
    type(controller.get().getWindow().getDecorView(), R.id.body, "Buy bread");
    // No title is typed, so the saved title comes from the body.
    controller.get().findViewById(R.id.saveNote_button).performClick();
    assertEquals(str(R.string.save_toast_message_saved), ShadowToast.getTextOfLatestToast());
    assertEquals(Arrays.asList("Buy bread|Buy bread|0"), notes());
    // saved again after a rotation, it is still one note
    controller.recreate().get().findViewById(R.id.saveNote_button).performClick();
    // A second save after recreate still leaves one row, so the saved state survives the activity
    // being rebuilt.
    assertEquals(Arrays.asList("Buy bread|Buy bread|0"), notes());
    assertEquals("Buy bread", text(row(start(Main.class, null).getListView(), 0), R.id.ItemList));
  }

  @Test
  public void titleFromALongBodyIsItsFirstHundredCharacters() {
    Write write = start(Write.class, null);
    // 150 characters of 'x': the stored title keeps the first 100 while the body keeps all 150.
    String body = new String(new char[150]).replace('\0', 'x');
    type(write.getWindow().getDecorView(), R.id.body, body);
    write.findViewById(R.id.saveNote_button).performClick();
    assertEquals(Arrays.asList(body.substring(0, 100) + "|" + body + "|0"), notes());
  }

  @Test
  public void clickedNoteLoadsAndSaveRewritesIt() {
    long id = addNote("Title", "old", 0);
    Main main = start(Main.class, null);
    clickRow(main.getListView(), 0);
    Intent intent = shadowOf(main).getNextStartedActivity();
    // Main passes the note's database id as the "_id" extra; -1 here would mean the extra was
    // missing.
    assertEquals(id, intent.getLongExtra("_id", -1));
    ActivityController<Write> controller = Robolectric.buildActivity(Write.class, intent).setup();
    View write = controller.get().getWindow().getDecorView();
    assertEquals("Title", text(write, R.id.noteTitle));
    assertEquals("old", text(write, R.id.body));
    assertEquals(DateFormat.getDateInstance().format(new Date(86400000)), text(write, R.id.noteDate));
    type(write, R.id.body, "new");
    // switching away and back keeps the edit
    controller.pause().stop().restart().start().resume();
    assertEquals("new", text(write, R.id.body));
    write.findViewById(R.id.saveNote_button).performClick();
    // Saving a loaded note shows the changed message, not the saved one.
    assertEquals(str(R.string.save_toast_message_changed), ShadowToast.getTextOfLatestToast());
    assertEquals(Arrays.asList("Title|new|0"), notes());
  }

  @Test
  public void deleteAsksOnSavedNotesAndExplainsOtherwise() {
    Write draft = start(Write.class, null);
    View view = draft.getWindow().getDecorView();
    view.findViewById(R.id.deleteNote_button).performClick();
    // Delete on an empty new note only toasts; with unsaved text it toasts a different message, as
    // there is no stored row to delete.
    assertEquals(str(R.string.delete_message_empty_delete), ShadowToast.getTextOfLatestToast());
    type(view, R.id.body, "unsaved");
    view.findViewById(R.id.deleteNote_button).performClick();
    assertEquals(str(R.string.delete_message_delete_not_saved), ShadowToast.getTextOfLatestToast());
    type(view, R.id.body, "");
    view.findViewById(R.id.saveNote_button).performClick();
    // Saving an emptied body opens a dialog with its own message instead of saving.
    assertEquals(str(R.string.delete_dialog_text_message_b), text(dialog().getWindow().getDecorView(), R.id.dialogText));

    long id = addNote("Old", "gone soon", 0);
    Write write = start(Write.class, new Intent().putExtra("_id", id));
    write.findViewById(R.id.deleteNote_button).performClick();
    AlertDialog confirm = dialog();
    // For a stored note delete asks first; OK removes the row and Main then lists nothing.
    assertEquals(str(R.string.delete_dialog_text_message), text(confirm.getWindow().getDecorView(), R.id.dialogText));
    ok(confirm);
    assertEquals(Collections.emptyList(), notes());
    assertEquals(0, start(Main.class, null).getListView().getCount());
  }

  @Test
  public void encryptedNoteIsStoredEncryptedAndOpensWithThePasscode() {
    // The encrypt button is gone until a passcode is set.
    assertEquals(View.GONE, start(Write.class, null).findViewById(R.id.encryptNote_button).getVisibility());
    setPasscode("secret1");
    Write write = start(Write.class, null);
    write.findViewById(R.id.encryptNote_button).performClick();
    assertEquals(View.VISIBLE, write.findViewById(R.id.noteEncryptionIndicator).getVisibility());
    type(write.getWindow().getDecorView(), R.id.body, "hidden text");
    write.findViewById(R.id.saveNote_button).performClick();
    String[] stored = notes().get(0).split("\\|");
    assertEquals("1", stored[2]);
    // The body is stored encrypted with the passcode itself as key, and the flag column reads 1.
    assertEquals("hidden text", Cryptography.decrypt("secret1", stored[1]));

    Main main = start(Main.class, null);
    clickRow(main.getListView(), 0);
    View prompt = dialog().getWindow().getDecorView();
    // Each attempt pairs an entry with the name of the expected hint: empty, "12345" which trips
    // the length check, and a wrong passcode of seven characters.
    for (String[] attempt : new String[][] { { "", "action_main_dialog_hint_passcode_empty" },
        { "12345", "action_main_dialog_hint_passcode_length" }, { "wrong12", "action_main_dialog_hint_passcode_wrong" } }) {
      type(prompt, R.id.passcode, attempt[0]);
      ok(dialog());
      assertEquals(str(app().getResources().getIdentifier(attempt[1], "string", app().getPackageName())),
          hint(prompt, R.id.dialogInfoText));
      assertTrue(dialog().isShowing());
    }
    // None of the failed attempts opened Write.
    assertNull(shadowOf(main).getNextStartedActivity());
    type(prompt, R.id.passcode, "secret1");
    ok(dialog());
    Write opened = start(Write.class, shadowOf(main).getNextStartedActivity());
    assertEquals("hidden text", text(opened.getWindow().getDecorView(), R.id.body));
    assertEquals(View.VISIBLE, opened.findViewById(R.id.noteEncryptionIndicator).getVisibility());
  }

  @Test
  public void cryptographyRoundTripsOnlyWithItsKey() {
    String cipherText = Cryptography.encrypt("secret1", "text ü");
    assertNotEquals("text ü", cipherText);
    assertEquals("text ü", Cryptography.decrypt("secret1", cipherText));
    // With the wrong key, decrypt either throws IllegalArgumentException or returns text other
    // than the original; the test passes in both cases.
    try {
      assertNotEquals("text ü", Cryptography.decrypt("secret2", cipherText));
    } catch (IllegalArgumentException expected) {
      // a wrong key fails to decrypt
    }
  }
}
