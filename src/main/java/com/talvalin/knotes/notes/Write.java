/*
 * Edits a single note. With no known row id it creates one; otherwise it loads, rewrites or
 * deletes the row in mRowID through a ContentProvider helper that is opened in onCreate and closed
 * in onDestroy. The id comes first from saved state and then from the "_id" intent extra, and a
 * "PASSCODE" extra is used to decrypt the body on load. Saving derives a missing title from the
 * body, encrypts the body when the lock flag is 1, and treats an empty body as a request to
 * delete. On resume it sends the user back to Splash when ActivityStatus reports a wake-up and
 * protection is on.
 */
package com.talvalin.knotes.notes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

import java.text.DateFormat;
import java.util.Date;

public class Write extends Activity {
	/**
	 * Chooses the dialog text in delete: 0 keeps the template text, and 1 swaps in the empty-note
	 * header and message.
	 */
	private static final int DELETE_DIALOG_MESSAGE_NOTE = 0;
	private static final int DELETE_DIALOG_MESSAGE_EMPTY_NOTE = 1;

	private Context mContext;
	private EditText titleText;
	private EditText bodyText;
	private TextView dateText;
	/**
	 * Null until the note is loaded or first saved; saveState inserts while it is null and
	 * rewrites once it is set.
	 */
	private Long mRowID;
	/**
	 * Set to the current time in onCreate and replaced by the stored date in fetchNote, so
	 * rewriting a note keeps its stored date.
	 */
	private Long msTime;
	private DateFormat dateFormat;
	private ContentProvider mDBHelper;
	private Cursor noteCursor;
	private Button buttonBarSave;
	private Button buttonBarDelete;
	private Button buttonBarEncrypt;
	public static int numTitle = 1;
	public static String currentDate = "";
	public static String curText = "";
	public int tagColor = 0;
	/**
	 * Either 0 or 1. It is loaded from the encrypt column, toggled by setEncrypt, and stored with
	 * the note on save.
	 */
	public int encryptFlag = 0;
	private boolean actionQuickAccess;
	/**
	 * Passcode handed over by the caller; null when the extra is absent, in which case the body is
	 * shown as stored.
	 */
	private String passcode;

	/**
	 * An EditText that rules a light gray line under every line of text.
	 */
	public static class paintLines extends EditText {
		private Rect mRect;
		private Paint mPaint;

		public paintLines(Context context, AttributeSet attrs) {
			super(context, attrs);
			mRect = new Rect();
			mPaint = new Paint();
			mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			mPaint.setColor(0xffcccccc);
		}

		// Draw a line under each line of text, then the text
		@Override
		protected void onDraw(Canvas canvas) {
			// getLineBounds fills mRect and returns the baseline, so each rule runs one pixel
			// below the baseline across the line bounds. The rules are drawn before super.onDraw
			// so the text sits on top of them.
			for (int i = 0; i < getLineCount(); i++) {
				int baseline = getLineBounds(i, mRect);
				canvas.drawLine(mRect.left, baseline + 1, mRect.right, baseline + 1, mPaint);
			}
			super.onDraw(canvas);
		}
	}

	/**
	 * Looks up views, so it must run after setContentView. It creates mDBHelper but does not open
	 * it; onCreate does that.
	 */
	private void initialization() {
		mContext = this;

		titleText = (EditText) findViewById(R.id.noteTitle);
		bodyText = (EditText) findViewById(R.id.body);
		dateText = (TextView) findViewById(R.id.noteDate);
		buttonBarSave = (Button) findViewById(R.id.saveNote_button);
		buttonBarDelete = (Button) findViewById(R.id.deleteNote_button);
		buttonBarEncrypt = (Button) findViewById(R.id.encryptNote_button);

		// Save the Note
		buttonBarSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveState();
			}
		});
		// Delete the Note being opened, otherwise tell the user why there is
		// nothing to delete
		buttonBarDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A saved note gets the confirm dialog. An unsaved note gets a toast only, telling
				// the user either that it is empty or that it has not been saved yet.
				if (mRowID != null)
					delete(DELETE_DIALOG_MESSAGE_NOTE);
				else if (bodyText.getText().toString().isEmpty()) {
					Toast toast = Toast.makeText(getApplicationContext(), R.string.delete_message_empty_delete,
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					Toast toast = Toast.makeText(getApplicationContext(), R.string.delete_message_delete_not_saved,
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
		});
		// Regulate the encryption flag
		buttonBarEncrypt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setEncrypt();
			}
		});

		mDBHelper = new ContentProvider(this);

		dateFormat = DateFormat.getDateInstance();

		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The encrypt button is shown only when a passcode is stored; an empty string means none
		// is stored.
		if (preference.getString("prefkey_passcode", "").contentEquals("")) {
			buttonBarEncrypt.setVisibility(View.GONE);
		} else {
			buttonBarEncrypt.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.write);
		((ActivityStatus) getApplication()).getTracker(ActivityStatus.TrackerName.APP_TRACKER);

		initialization();

		// Opened after initialization creates the helper and before fetchNote reads from it.
		mDBHelper.open();

		msTime = System.currentTimeMillis();

		// Show the current date
		Date currentDateTime = new Date(msTime);
		dateText.setText("" + dateFormat.format(currentDateTime));

		// Saved state wins over the extras, so after a rotation a note saved as new keeps its
		// fresh id instead of going back to the extra or null.
		mRowID = (savedInstanceState == null) ? null : (Long) savedInstanceState.getSerializable("_id");

		// Check if something is passed to the WRITE from other activities
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (mRowID == null)
				mRowID = extras.containsKey("_id") ? extras.getLong("_id") : null;
			passcode = extras.containsKey("PASSCODE") ? extras.getString("PASSCODE") : null;
			actionQuickAccess = extras.containsKey("QUICKACCESS") ? extras.getBoolean("QUICKACCESS") : false;

			// Make a hit on Google Analytics if coming from the quick access prompting
			if (actionQuickAccess) {
				Tracker t = ((ActivityStatus) getApplication()).getTracker(ActivityStatus.TrackerName.APP_TRACKER);
				t.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.ga_category_action))
						.setAction(getString(R.string.ga_action_write_quick_access)).build());
			}
		}

		// Relies on mRowID and passcode having been set just above.
		fetchNote();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored as Serializable, so a null id survives the round trip and comes back as null.
		outState.putSerializable("_id", mRowID);
	}

	@Override
	protected void onStart() {
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		super.onStart();
	}

	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			// Up always leads to Main.
			NavUtils.navigateUpTo(this, new Intent(this, Main.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// A dialog to ask the user if he would like to delete the note
	private void delete(final int DIALOG_MESSAGE) {
		AlertDialog.Builder deleteDialog = new AlertDialog.Builder(this);

		View view = getLayoutInflater().inflate(R.layout.custom_dialog_template, null);
		// Only the empty-note variant changes the header and the message; any other value leaves
		// the template text.
		if (DIALOG_MESSAGE == DELETE_DIALOG_MESSAGE_EMPTY_NOTE) {
			TextView dialogHeader = (TextView) view.findViewById(R.id.activityHeaderText);
			dialogHeader.setText(R.string.delete_dialog_header_b);

			TextView dialogMessage = (TextView) view.findViewById(R.id.dialogText);
			dialogMessage.setText(R.string.delete_dialog_text_message_b);
		}
		deleteDialog.setView(view)
				.setPositiveButton(R.string.delete_dialog_button_delete, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// With no row id there is nothing to delete, so confirming only leaves to
						// Main; this happens when an unsaved empty note is saved.
						if (mRowID != null)
							mDBHelper.deleteNote(mRowID);

						NavUtils.navigateUpTo(Write.this, new Intent(Write.this, Main.class));
					}
				})
				.setNegativeButton(R.string.delete_dialog_button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		// Not cancelable, so only the two buttons close the dialog.
		deleteDialog.setCancelable(false);
		deleteDialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Prompt the activity to validate the password
		ActivityStatus application = (ActivityStatus) getApplication();
		// After a wake-up with protection on, Splash is started with RESUME_BACK_STATE, so that a
		// correct passcode makes Splash finish and return here.
		if (application.mAppWokeUp) {
			SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getApplication());
			if (preference.getBoolean("prefkey_app_protection", false)) {
				Intent intent = new Intent(this, Splash.class);
				intent.putExtra("RESUME_BACK_STATE", true);
				startActivityForResult(intent, 1);
			}
		}
		application.stopWaiting();
	}

	@Override
	protected void onPause() {
		super.onPause();

		((ActivityStatus) getApplication()).startWaiting();
	}

	/**
	 * Flips encryptFlag between 0 and 1 and shows or hides the indicator; the body is encrypted
	 * only on the next save.
	 */
	private void setEncrypt() {
		ImageView image = (ImageView) findViewById(R.id.noteEncryptionIndicator);
		if (encryptFlag == 0) {
			encryptFlag = 1;
			image.setVisibility(View.VISIBLE);

			Toast toast = Toast.makeText(getApplicationContext(), R.string.encryption_message_possitive,
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else {
			encryptFlag = 0;
			image.setVisibility(View.INVISIBLE);

			Toast toast = Toast.makeText(getApplicationContext(), R.string.encryption_message_negative,
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}

		// Make a hit on Google Analytics
		Tracker t = ((ActivityStatus) getApplication()).getTracker(ActivityStatus.TrackerName.APP_TRACKER);
		t.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.ga_category_action))
				.setAction(getString(R.string.ga_action_write_lock)).build());
	}

	/**
	 * Does nothing when mRowID is null. Any exception is sent to analytics as non-fatal, which can
	 * leave the fields partly filled.
	 */
	private void fetchNote() {
		try {
			if (mRowID != null) {
				noteCursor = mDBHelper.fetchNoteContent(mRowID);
				// Lets the activity manage the cursor's lifecycle.
				startManagingCursor(noteCursor);

				// Populate the stored note
				titleText.setText(noteCursor.getString(noteCursor.getColumnIndexOrThrow("title")));
				msTime = noteCursor.getLong(noteCursor.getColumnIndexOrThrow("date"));
				Date currentDateTime = new Date(msTime);
				dateText.setText("" + dateFormat.format(currentDateTime));

				encryptFlag = noteCursor.getInt(noteCursor.getColumnIndexOrThrow("encrypt"));
				ImageView encryptIndicator = (ImageView) findViewById(R.id.noteEncryptionIndicator);
				// A passcode passed by the caller is used to decrypt the body
				if (passcode != null) {
					bodyText.setText(Cryptography.decrypt(passcode,
							noteCursor.getString(noteCursor.getColumnIndexOrThrow("body"))));
					encryptIndicator.setVisibility(View.VISIBLE);
				} else {
					bodyText.setText(noteCursor.getString(noteCursor.getColumnIndexOrThrow("body")));
					encryptIndicator.setVisibility(View.INVISIBLE);
				}
			}
		} catch (Exception e) {
			// Catch any thrown exception and send it to Google Analytics
			Tracker t = ((ActivityStatus) getApplication()).getTracker(ActivityStatus.TrackerName.APP_TRACKER);
			t.send(new HitBuilders.ExceptionBuilder()
					.setDescription(new StandardExceptionParser(this, null)
							.getDescription(Thread.currentThread().getName(), e))
					.setFatal(false).build());
		}
	}

	// This is a private method just to store data (title & body_note)
	private void saveState() {
		String title = titleText.getText().toString();
		String body = bodyText.getText().toString();

		// An empty title takes the body's first 100 characters. A 250-character body gives its
		// first 100; a 40-character body is used whole; an empty body gives an empty title and
		// then leads to the delete dialog.
		if (title.isEmpty()) {
			if (body.length() < 100) {
				title = body.substring(0, (body.length()));
			} else {
				title = body.substring(0, 100);
			}
		}

		if (body.length() > 0) {
			// The key is the stored passcode decrypted with the fixed key, which is the same
			// passcode fetchNote later receives as the PASSCODE extra to decrypt.
			if (encryptFlag == 1) {
				// Encrypt the body with the stored passcode
				SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getApplication());
				String pref_passcode = preference.getString("prefkey_passcode", "");
				body = Cryptography.encrypt(Cryptography.decrypt("KJN4J324NJK", pref_passcode), body);
			}

			if (mRowID == null) {
				long id = mDBHelper.newNote(title, body, msTime.toString(), 0, encryptFlag);
				// An id above 0 counts as success and becomes mRowID, so later saves rewrite this
				// row instead of inserting again.
				if (id > 0) {
					mRowID = id;

					Toast toast = Toast.makeText(getApplicationContext(), R.string.save_toast_message_saved,
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();

					// Make a hit on Google Analytics if the note added is
					// saved successfully
					Tracker t = ((ActivityStatus) getApplication()).getTracker(ActivityStatus.TrackerName.APP_TRACKER);
					t.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.ga_category_action))
							.setAction(getString(R.string.ga_action_write_write)).build());
				}
			} else {
				// The toast and the analytics event happen only when rewriteNote returns true.
				if (mDBHelper.rewriteNote(mRowID, title, body, msTime.toString(), 0, encryptFlag)) {
					Toast toast = Toast.makeText(getApplicationContext(), R.string.save_toast_message_changed,
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();

					// Make a hit on Google Analytics if the note re-written is
					// saved successfully
					Tracker t = ((ActivityStatus) getApplication()).getTracker(ActivityStatus.TrackerName.APP_TRACKER);
					t.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.ga_category_action))
							.setAction(getString(R.string.ga_action_write_re_write)).build());
				}
			}
		} else {
			// An empty body opens the confirm dialog with the empty-note message instead of
			// saving.
			delete(DELETE_DIALOG_MESSAGE_EMPTY_NOTE);
		}
	}

	@Override
	protected void onDestroy() {
		// Closes the helper opened in onCreate.
		mDBHelper.close();

		super.onDestroy();
	}
}
