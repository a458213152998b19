/*
 * Tests the passcode flows: setting, changing and removing it in Settings, the app-protection
 * prompt on the splash, the forgot-passcode reset, and the prompt when Main comes back after a
 * long stop. Dialog tests feed entries through assertHint, each call filling one more field
 * validly so the next check in the dialog fires, then finish with a full entry that must be
 * accepted. Results are checked by decrypting preferences with KEY, reading notes back and looking
 * at which preferences are enabled.
 */
package com.talvalin.knotes.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class PasscodeTest extends AppTestCase {
  /**
   * Field orders match what assertHint types into: the set dialog, the change dialog with the
   * current passcode first, and the single field of the remove prompt.
   */
  private static final int[] SET_FIELDS = { R.id.passcode_one, R.id.passcode_two, R.id.passcode_reset_question,
      R.id.passcode_reset_answer };
  private static final int[] CHANGE_FIELDS = { R.id.passcode_old, R.id.passcode_one, R.id.passcode_two,
      R.id.passcode_reset_question, R.id.passcode_reset_answer };
  private static final int[] PASSCODE_FIELD = { R.id.passcode };

  @Test
  public void setPasscodeChecksTheEntriesThenStoresThem() {
    Settings settings = start(Settings.class, null);
    clickPreference(settings, 0);
    // Checks fire in a fixed order: empty passcode, length ("12345" fails, "secret1" passes),
    // missing second entry, mismatch, empty reset question, then empty reset answer.
    assertHint(R.string.preference_passcode_set_error_hint_passcode_empty, SET_FIELDS, "", "", "", "");
    assertHint(R.string.preference_passcode_set_error_hint_passcode_length, SET_FIELDS, "12345");
    assertHint(R.string.preference_passcode_set_error_hint_passcode_twice, SET_FIELDS, "secret1");
    assertHint(R.string.preference_passcode_set_error_hint_passcode_mismatch, SET_FIELDS, "secret1", "secret2");
    assertHint(R.string.preference_passcode_set_error_hint_reset_question_empty, SET_FIELDS, "secret1", "secret1");
    assertHint(R.string.preference_passcode_set_error_hint_reset_answer_empty, SET_FIELDS, "secret1", "secret1", "Pet?");
    // Only the answer is still missing; the other fields keep their text from the earlier steps.
    type(dialog().getWindow().getDecorView(), R.id.passcode_reset_answer, "rex");
    ok(dialog());

    // The full entry closes the dialog and stores the passcode and answer encrypted with KEY.
    assertFalse(dialog().isShowing());
    assertTrue(prefs().getBoolean("prefkey_use_passcode", false));
    assertEquals("secret1", Cryptography.decrypt(KEY, prefs().getString("prefkey_passcode", "")));
    assertEquals("Pet?", prefs().getString("prefkey_reset_question", ""));
    assertEquals("rex", Cryptography.decrypt(KEY, prefs().getString("prefkey_reset_answer", "")));
    // Preferences that need a passcode become enabled once one is stored.
    for (String key : new String[] { "prefkey_forgot", "prefkey_remove_passcode", "prefkey_app_protection" }) {
      assertTrue(key, settings.findPreference(key).isEnabled());
    }
  }

  @Test
  public void changePasscodeChecksTheEntriesAndReencryptsTheNotes() throws Exception {
    setPasscode("secret1");
    // Body encrypted with the old passcode as key, the form Write stores an encrypted note in.
    addNote("Diary", Cryptography.encrypt("secret1", "dear diary"), 1);
    // Position 0 opens the set dialog when no passcode exists; with one stored it opens the change
    // dialog instead.
    clickPreference(start(Settings.class, null), 0);
    assertHint(R.string.preference_passcode_reset_error_hint_current_passcode_empty, CHANGE_FIELDS, "", "", "", "", "");
    assertHint(R.string.preference_passcode_reset_error_hint_current_passcode_length, CHANGE_FIELDS, "12345");
    assertHint(R.string.preference_passcode_reset_error_hint_current_passcode_wrong, CHANGE_FIELDS, "wrong12");
    assertHint(R.string.preference_passcode_reset_error_hint_new_passcode_empty, CHANGE_FIELDS, "secret1");
    assertHint(R.string.preference_passcode_reset_error_hint_new_passcode_length, CHANGE_FIELDS, "secret1", "12345");
    // The current passcode must match the stored one before the new one is checked; each later
    // step adds the new passcode, its repeat, the question and the answer.
    assertHint(R.string.preference_passcode_reset_error_hint_passcode_twice, CHANGE_FIELDS, "secret1", "newpass1");
    assertHint(R.string.preference_passcode_reset_error_hint_passcode_mismatch, CHANGE_FIELDS, "secret1", "newpass1",
        "other12");
    assertHint(R.string.preference_passcode_reset_error_hint_reset_question_empty, CHANGE_FIELDS, "secret1",
        "newpass1", "newpass1");
    assertHint(R.string.preference_passcode_reset_error_hint_reset_answer_empty, CHANGE_FIELDS, "secret1", "newpass1",
        "newpass1", "Pet?");
    type(dialog().getWindow().getDecorView(), R.id.passcode_reset_answer, "cat");
    ok(dialog());

    final AlertDialog progress = dialog();
    // Re-encryption runs behind a progress dialog that closes when done; its counter reads
    // done/total, here 1/1 for the one encrypted note.
    waitFor(() -> !progress.isShowing());
    assertEquals("1/1", text(progress.getWindow().getDecorView(), R.id.processInfoTextCount));
    assertEquals("newpass1", Cryptography.decrypt(KEY, prefs().getString("prefkey_passcode", "")));
    // Opening the note with the new passcode shows it was re-encrypted under that key.
    assertEquals("dear diary", text(openEncrypted(0, "newpass1").getWindow().getDecorView(), R.id.body));
  }

  @Test
  public void removePasscodeAsksForItThenDecryptsTheNotes() throws Exception {
    setPasscode("secret1");
    // App protection is on so the test can check that removing the passcode also turns it off.
    prefs().edit().putBoolean("prefkey_app_protection", true).commit();
    addNote("Diary", Cryptography.encrypt("secret1", "dear diary"), 1);
    Settings settings = start(Settings.class, null);
    clickPreference(settings, 2);
    // The confirmation counts the encrypted notes, here the single Diary note.
    assertEquals("All (1) Encrypted Notes will be Decrypeted", text(dialog().getWindow().getDecorView(), R.id.dialogText));
    // Clicked without idling; assertHint then works on the passcode dialog this opens, the latest
    // one shown.
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertHint(R.string.preference_passcode_set_error_hint_passcode_empty, PASSCODE_FIELD, "");
    assertHint(R.string.preference_passcode_set_error_hint_passcode_length, PASSCODE_FIELD, "12345");
    // A wrong passcode here gives a general wrong message rather than a set-dialog hint.
    assertHint(R.string.action_dialog_message_wrong, PASSCODE_FIELD, "wrong12");
    type(dialog().getWindow().getDecorView(), R.id.passcode, "secret1");
    ok(dialog());

    // Decryption finishes asynchronously; the note ends in plain text with flag 0.
    waitFor(() -> notes().equals(Arrays.asList("Diary|dear diary|0")));
    assertFalse(prefs().getBoolean("prefkey_use_passcode", true));
    // The stored passcode is cleared to an empty string rather than removed.
    assertEquals("", prefs().getString("prefkey_passcode", null));
    for (String key : new String[] { "prefkey_forgot", "prefkey_remove_passcode", "prefkey_app_protection" }) {
      assertFalse(key, settings.findPreference(key).isEnabled());
    }
    assertFalse(((CheckBoxPreference) settings.findPreference("prefkey_app_protection")).isChecked());
    assertEquals(str(R.string.preference_name_master_passcode), settings.findPreference("prefkey_use_passcode").getTitle());
  }

  @Test
  public void appProtectionAsksForThePasscodeOnSplash() {
    setPasscode("secret1");
    prefs().edit().putBoolean("prefkey_app_protection", true).commit();
    Splash splash = start(Splash.class, null);
    // Four seconds of looper time pass the splash delay, yet nothing starts while protection is
    // on.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    assertNull(shadowOf(splash).getNextStartedActivity());
    // The splash puts an AdView as the first child of its banner layout.
    assertTrue(((LinearLayout) splash.findViewById(R.id.ads_banner)).getChildAt(0) instanceof AdView);
    View view = splash.getWindow().getDecorView();
    String[][] attempts = { { "", str(R.string.splash_passcode_hint_passcode_empty) },
        { "12345", str(R.string.splash_passcode_hint_passcode_length) },
        { "wrong12", str(R.string.splash_passcode_hint_passcode_wrong) } };
    for (String[] attempt : attempts) {
      type(view, R.id.splash_passcode, attempt[0]);
      view.findViewById(R.id.splash_passcode_button_enter).performClick();
      // Each rejected entry shows its hint and leaves the splash open.
      assertEquals(attempt[1], hint(view, R.id.splash_passcode_prompt_hint));
      assertFalse(splash.isFinishing());
    }
    type(view, R.id.splash_passcode, "secret1");
    view.findViewById(R.id.splash_passcode_button_enter).performClick();
    assertEquals(Main.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    // The right passcode starts Main and finishes the splash.
    assertTrue(splash.isFinishing());
  }

  @Test
  public void forgotPasscodeShowsItForTheRightAnswer() {
    setPasscode("secret1");
    prefs().edit().putBoolean("prefkey_app_protection", true).commit();
    View view = start(Splash.class, null).getWindow().getDecorView();
    view.findViewById(R.id.splash_passcode_forgot_passcode_frame).performClick();
    // The forgot frame shows the stored reset question.
    assertEquals("Pet?", text(view, R.id.splash_passcode_reset_question));
    view.findViewById(R.id.splash_passcode_button_reset).performClick();
    assertEquals(str(R.string.splash_passcode_hint_empty_answer), hint(view, R.id.spash_passcode_reset_hint));
    type(view, R.id.splash_passcode_reset_answer, "cat");
    view.findViewById(R.id.splash_passcode_button_reset).performClick();
    assertEquals(str(R.string.splash_passcode_hint_reset_answer_wrong), hint(view, R.id.spash_passcode_reset_hint));
    view.findViewById(R.id.splash_passcode_back_passcode_frame).performClick();
    // Going back hides the reset hint and clears the typed answer.
    assertNull(hint(view, R.id.spash_passcode_reset_hint));
    assertEquals("", text(view, R.id.splash_passcode_reset_answer));

    view.findViewById(R.id.splash_passcode_forgot_passcode_frame).performClick();
    type(view, R.id.splash_passcode_reset_answer, "rex");
    view.findViewById(R.id.splash_passcode_button_reset).performClick();
    // The right answer shows the stored passcode, decrypted, in a toast.
    assertEquals("secret1", ShadowToast.getTextOfLatestToast());
    assertNull(hint(view, R.id.spash_passcode_reset_hint));
  }

  @Test
  public void comingBackAfterThirtySecondsAsksForThePasscode() throws Exception {
    setPasscode("secret1");
    prefs().edit().putBoolean("prefkey_app_protection", true).commit();
    ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
    controller.pause().resume();
    assertNull(shadowOf(controller.get()).getNextStartedActivity());
    controller.pause().stop();
    // Waits 31 seconds of real time between stop and restart; the quick pause and resume above
    // started nothing.
    Thread.sleep(31000);
    controller.restart().start().resume();
    Intent intent = shadowOf(controller.get()).getNextStartedActivity();
    // Main starts the splash with this extra set to true.
    assertTrue(intent.getBooleanExtra("RESUME_BACK_STATE", false));
    Splash splash = start(Splash.class, intent);
    type(splash.getWindow().getDecorView(), R.id.splash_passcode, "secret1");
    splash.findViewById(R.id.splash_passcode_button_enter).performClick();
    assertTrue(splash.isFinishing());
    // With that extra, the right passcode finishes the splash without starting another activity.
    assertNull(shadowOf(splash).getNextStartedActivity());
  }
}
