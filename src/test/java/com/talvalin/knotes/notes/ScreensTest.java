/*
 * Robolectric tests of the Settings and Write screens. The Settings test reads the preference
 * titles in order, then clicks index 6, the restore entry, and expects BackupList to open. The
 * Write test sizes the body editor by hand and draws it onto a recording canvas to count its ruled
 * lines.
 */
package com.talvalin.knotes.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.preference.PreferenceScreen;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ScreensTest extends AppTestCase {

  @Test
  public void settingsShowsEveryPreferenceAndOpensTheRestoreList() {
    Settings settings = start(Settings.class, null);
    PreferenceScreen screen = settings.getPreferenceScreen();
    List<String> titles = new ArrayList<String>();
    for (int i = 0; i < screen.getPreferenceCount(); i++) {
      titles.add(screen.getPreference(i).getTitle().toString());
    }
    assertEquals(Arrays.asList(str(R.string.preference_name_master_passcode), str(R.string.preference_name_forgot),
        str(R.string.preference_name_remove_passcode), str(R.string.preference_name_app_protection),
        str(R.string.preference_name_quick_access), str(R.string.preference_name_backup),
        str(R.string.preference_name_restore)), titles);
    // Index 6 is the last title in the list above, the restore entry.
    clickPreference(settings, 6);
    assertEquals(BackupList.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void writeShowsUpAndDrawsALineUnderEachLineOfTheBody() {
    Write write = start(Write.class, null);
    assertTrue((write.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    Write.paintLines body = write.findViewById(R.id.body);
    body.setText("one\ntwo\nthree");
    // Measuring and laying out at an exact 480x800 gives the text a real layout before onDraw is
    // called; without it there would be no lines to draw under.
    body.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    body.layout(0, 0, 480, 800);
    final List<Integer> colors = new ArrayList<Integer>();
    // The anonymous Canvas records the paint color of each drawLine call instead of drawing.
    body.onDraw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)) {
      @Override
      public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
        colors.add(paint.getColor());
      }
    });
    // Three text lines must give exactly three lines, each in the opaque light grey 0xffcccccc.
    assertEquals(Arrays.asList(0xffcccccc, 0xffcccccc, 0xffcccccc), colors);
  }
}
