/*
 * Preference that shows one dialog both to set a first passcode and to change an existing one,
 * choosing layout and checks from the stored prefkey_use_passcode flag each time it opens. Each
 * path replaces the positive button's listener after the dialog is shown. It validates the fields
 * in a fixed order, shows the first failure in one hint view, and on success saves the encrypted
 * passcode, the reset question and the encrypted reset answer. A change that finds encrypted notes
 * then runs PasscodeUpdateTask, which decrypts each note body with the old passcode and
 * re-encrypts it with the new one.
 */
package com.talvalin.knotes.notes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

public class SetPasscode extends DialogPreference {

	private ArrayAdapter<String> resetQuestionAdapter;
	private AutoCompleteTextView resetQuestion;

	final Context mContext;
	private Handler processhandler;

	public SetPasscode(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		activity = (Activity) mContext;
		// Minimum passcode length is read from a string resource, so that resource must hold a
		// plain integer or Integer.valueOf throws NumberFormatException.
		passcodeSize = Integer.valueOf(mContext.getString(R.string.passcode_min_length));
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
		Boolean usePasscode = sharedPref.getBoolean("prefkey_use_passcode", false);

		processhandler = new Handler();
		// Title, summary and layout depend on whether a passcode already exists; showDialog checks
		// the flag again later because it can change after construction.
		if (!usePasscode) {
			setTitle(R.string.preference_name_master_passcode);
			setSummary(R.string.preference_summary_master_passcode);
			setDialogLayoutResource(R.layout.passcode_set_dialog_template);
		} else {
			setTitle(R.string.preference_name_change_passcode);
			setSummary(R.string.preference_summary_change_passcode);
			setDialogLayoutResource(R.layout.passcode_reset_dialog_template);
		}
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		Boolean usePasscode = pref.getBoolean("prefkey_use_passcode", false);
		// The header text follows the same flag as the layout, so a set dialog and a change dialog
		// never share a header.
		if (!usePasscode) {
			((TextView) view.findViewById(R.id.activityHeaderText)).setText(R.string.preference_name_master_passcode);
		} else {
			((TextView) view.findViewById(R.id.activityHeaderText)).setText(R.string.preference_name_change_passcode);
		}
	}

	@Override
	protected void showDialog(Bundle state) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		Boolean usePasscode = pref.getBoolean("prefkey_use_passcode", false);
		// The layout has to be chosen before super.showDialog, which inflates it; choosing it
		// afterwards would show the layout picked on the previous opening.
		if (!usePasscode) {
			setDialogLayoutResource(R.layout.passcode_set_dialog_template);
		} else {
			setDialogLayoutResource(R.layout.passcode_reset_dialog_template);
		}
		super.showDialog(state);
		if (!usePasscode) {
			final AlertDialog dialog = (AlertDialog) getDialog();
			// The dialog ignores taps outside it, so a partly filled form is not lost by accident.
			dialog.setCanceledOnTouchOutside(false);
			((TextView) dialog.findViewById(R.id.activityHeaderText)).setText(R.string.passcode_dialog_header);
			String securityQuestions[] = getContext().getResources().getStringArray(R.array.security_questions);
			resetQuestionAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, securityQuestions);
			resetQuestion = (AutoCompleteTextView) dialog.findViewById(R.id.passcode_reset_question);
			resetQuestion.setAdapter(resetQuestionAdapter);
			// Suggestions from the security-question list show from the first typed character,
			// while any typed text is still accepted as the question.
			resetQuestion.setThreshold(0);
			// Setting this listener after show replaces the default one that would dismiss the
			// dialog, so the dialog stays open while a check fails and closes only through the
			// explicit dismiss.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(mContext);
					EditText editPasscodeOne = (EditText) dialog.findViewById(R.id.passcode_one);
					EditText editPasscodeTwo = (EditText) dialog.findViewById(R.id.passcode_two);
					EditText editResetQuestion = (EditText) dialog.findViewById(R.id.passcode_reset_question);
					EditText editResetAnswer = (EditText) dialog.findViewById(R.id.passcode_reset_answer);

					String passcodeOne = editPasscodeOne.getText().toString();
					String passcodeTwo = editPasscodeTwo.getText().toString();
					String resetQuestion = editResetQuestion.getText().toString();
					String resetAnswer = editResetAnswer.getText().toString();

					TextView passcodeHint = (TextView) dialog.findViewById(R.id.dialogInfoText);

					// The checks run in order and only the first failure shows. For example, with
					// a minimum of 4, passcode "12" and an empty confirmation, the hint reports
					// the length and not the missing second entry.
					if (passcodeOne.isEmpty()) {
						passcodeHint.setText(R.string.preference_passcode_set_error_hint_passcode_empty);
						passcodeHint.setVisibility(View.VISIBLE);
					} else if (passcodeOne.length() < passcodeSize) {
						passcodeHint.setText(R.string.preference_passcode_set_error_hint_passcode_length);
						passcodeHint.setVisibility(View.VISIBLE);
					} else if (passcodeTwo.isEmpty()) {
						passcodeHint.setText(R.string.preference_passcode_set_error_hint_passcode_twice);
						passcodeHint.setVisibility(View.VISIBLE);
					} else if (!passcodeOne.contentEquals(passcodeTwo)) {
						passcodeHint.setText(R.string.preference_passcode_set_error_hint_passcode_mismatch);
						passcodeHint.setVisibility(View.VISIBLE);
					} else if (resetQuestion.isEmpty()) {
						passcodeHint.setText(R.string.preference_passcode_set_error_hint_reset_question_empty);
						passcodeHint.setVisibility(View.VISIBLE);
					} else if (resetAnswer.isEmpty()) {
						passcodeHint.setText(R.string.preference_passcode_set_error_hint_reset_answer_empty);
						passcodeHint.setVisibility(View.VISIBLE);
					} else {
						SharedPreferences.Editor edit = preference.edit();
						edit.putBoolean("prefkey_use_passcode", true).commit();
						edit.putString("prefkey_passcode", Cryptography.encrypt("KJN4J324NJK", passcodeOne))
								.commit();
						edit.putString("prefkey_reset_question", resetQuestion).commit();
						edit.putString("prefkey_reset_answer",
								Cryptography.encrypt("KJN4J324NJK", resetAnswer)).commit();
						dialog.dismiss();
						// On success the preference switches to its change mode, so the next
						// opening takes the reset layout, and it enables the three entries that
						// Settings disables while no passcode exists.
						setTitle(R.string.preference_name_change_passcode);
						setSummary(R.string.preference_summary_change_passcode);
						setDialogLayoutResource(R.layout.passcode_reset_dialog_template);
						findPreferenceInHierarchy("prefkey_forgot").setEnabled(true);
						findPreferenceInHierarchy("prefkey_remove_passcode").setEnabled(true);
						findPreferenceInHierarchy("prefkey_app_protection").setEnabled(true);
					}
				}
			});
		} else {
			final AlertDialog dialog = (AlertDialog) getDialog();
			dialog.setCanceledOnTouchOutside(false);
			String securityQuestions[] = mContext.getResources().getStringArray(R.array.security_questions);
			resetQuestionAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1,
					securityQuestions);
			resetQuestion = (AutoCompleteTextView) getDialog().findViewById(R.id.passcode_reset_question);
			resetQuestion.setAdapter(resetQuestionAdapter);
			resetQuestion.setThreshold(0);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getContext());
					String passcode = preference.getString("prefkey_passcode", "");
					EditText oldPasscodeText = (EditText) dialog.findViewById(R.id.passcode_old);
					EditText editPasscodeOne = (EditText) dialog.findViewById(R.id.passcode_one);
					EditText editPasscodeTwo = (EditText) dialog.findViewById(R.id.passcode_two);
					EditText editResetQuestion = (EditText) dialog.findViewById(R.id.passcode_reset_question);
					EditText editResetAnswer = (EditText) dialog.findViewById(R.id.passcode_reset_answer);

					String passcodeOne = editPasscodeOne.getText().toString();
					String passcodeTwo = editPasscodeTwo.getText().toString();
					String old_passcode = oldPasscodeText.getText().toString();
					String resetQuestion = editResetQuestion.getText().toString();
					String resetAnswer = editResetAnswer.getText().toString();

					TextView passcodeHint = (TextView) dialog.findViewById(R.id.dialogInfoText);

					mDBHelper = new ContentProvider(mContext);
					mDBHelper.open();
					Cursor encryptedNotes = mDBHelper.fetchEncryptedNoteList();
					// getCount is read only when the cursor holds at least one row, because a
					// fresh cursor is after its last row only when it is empty.
					if (!encryptedNotes.isAfterLast()) {
						countEncryptedNotes = encryptedNotes.getCount();
					}
					encryptedNotes.close();
					mDBHelper.close();

					if (old_passcode.isEmpty()) {
						passcodeHint.setText(R.string.preference_passcode_reset_error_hint_current_passcode_empty);
						passcodeHint.setVisibility(View.VISIBLE);
					} else if (old_passcode.length() < passcodeSize) {
						passcodeHint.setText(R.string.preference_passcode_reset_error_hint_current_passcode_length);
						passcodeHint.setVisibility(View.VISIBLE);
					} else if (!old_passcode.contentEquals(Cryptography.decrypt("KJN4J324NJK", passcode))) {
						passcodeHint.setText(R.string.preference_passcode_reset_error_hint_current_passcode_wrong);
						passcodeHint.setVisibility(View.VISIBLE);
					} else if (passcodeOne.isEmpty()) {
						passcodeHint.setText(R.string.preference_passcode_reset_error_hint_new_passcode_empty);
						passcodeHint.setVisibility(View.VISIBLE);
					} else if (passcodeOne.length() < passcodeSize) {
						passcodeHint.setText(R.string.preference_passcode_reset_error_hint_new_passcode_length);
						passcodeHint.setVisibility(View.VISIBLE);
					} else if (passcodeTwo.isEmpty()) {
						passcodeHint.setText(R.string.preference_passcode_reset_error_hint_passcode_twice);
						passcodeHint.setVisibility(View.VISIBLE);
					} else if (!passcodeOne.contentEquals(passcodeTwo)) {
						passcodeHint.setText(R.string.preference_passcode_reset_error_hint_passcode_mismatch);
						passcodeHint.setVisibility(View.VISIBLE);
					} else if (resetQuestion.isEmpty()) {
						passcodeHint.setText(R.string.preference_passcode_reset_error_hint_reset_question_empty);
						passcodeHint.setVisibility(View.VISIBLE);
					} else if (resetAnswer.isEmpty()) {
						passcodeHint.setText(R.string.preference_passcode_reset_error_hint_reset_answer_empty);
						passcodeHint.setVisibility(View.VISIBLE);
					} else {
						SharedPreferences.Editor edit = preference.edit();
						// This put is not committed at once; the commits that follow on the same
						// editor write it together with the question and answer.
						edit.putString("prefkey_passcode", Cryptography.encrypt("KJN4J324NJK", passcodeOne));
						edit.putString("prefkey_reset_question", resetQuestion).commit();
						edit.putString("prefkey_reset_answer",
								Cryptography.encrypt("KJN4J324NJK", resetAnswer)).commit();
						edit.commit();
						if (countEncryptedNotes != 0) {
							// The old passcode goes first and the new one second, matching
							// params[0] for decrypting and params[1] for encrypting in
							// doInBackground; with no encrypted notes the task is skipped.
							new PasscodeUpdateTask().execute(old_passcode, passcodeOne);
						}
						dialog.dismiss();
					}
				}
			});
		}
	}

	/**
	 * Takes the old and new passcode as inputs and publishes each rewritten note's title as
	 * progress; it re-queries encrypted notes itself, apart from the count taken on click.
	 */
	public class PasscodeUpdateTask extends AsyncTask<String, String, Void> {

		private ContentProvider mDBHelper;
		private Cursor cursor;
		/**
		 * Shadows the outer count, so the progress figures come from this task's own query.
		 */
		private int countEncryptedNotes;
		TextView processDialogHeader, processInfoText, processPercentage, processCount;
		ProgressBar processbar;
		AlertDialog resetPasswordProgressDialog;
		Resources res;
		Drawable draw;

		@Override
		protected void onPreExecute() {
			mDBHelper = new ContentProvider(mContext);
			mDBHelper.open();
			cursor = mDBHelper.fetchEncryptedNoteList();
			// The row count sets the progress bar maximum and the total in the "done/total" text.
			countEncryptedNotes = cursor.getCount();
			res = mContext.getResources();
			draw = res.getDrawable(R.drawable.custom_process_bar);

			resetPasswordProgressDialog = new AlertDialog.Builder(mContext).create();
			View view = LayoutInflater.from(mContext).inflate(R.layout.process_progress_dialog_templete, null);
			processDialogHeader = (TextView) view.findViewById(R.id.activityHeaderText);
			processInfoText = (TextView) view.findViewById(R.id.processInfoText);
			processPercentage = (TextView) view.findViewById(R.id.processInfoTextPercentage);
			processCount = (TextView) view.findViewById(R.id.processInfoTextCount);
			processDialogHeader.setText(R.string.processing_dialog_header);
			processPercentage.setText("0%");
			processCount.setText("0/0");
			processbar = (ProgressBar) view.findViewById(R.id.progressBar);
			processbar.setProgressDrawable(draw);
			processbar.setProgress(0);
			processbar.setMax(countEncryptedNotes);
			resetPasswordProgressDialog.setView(view);
			// Not cancelable, so the progress dialog stays up until onPostExecute dismisses it
			// after all rows are processed.
			resetPasswordProgressDialog.setCancelable(false);
			resetPasswordProgressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				// Expected cursor columns are row id, title, encrypted body and timestamp. Each
				// row is decrypted with params[0], encrypted with params[1] and rewritten with its
				// original title and timestamp.
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					Long rowID = cursor.getLong(0);
					String title = cursor.getString(1);
					final String decryptBody = Cryptography.decrypt(params[0], cursor.getString(2));
					String body = Cryptography.encrypt(params[1], decryptBody);
					final Long timestamp = cursor.getLong(3);
					mDBHelper.rewriteNote(rowID, title, body, timestamp.toString(), 0, 1);
					publishProgress(title);
					cursor.moveToNext();
				}
			} catch (Exception e) {
				// Any exception ends the loop, leaving later rows unconverted, and is sent to the
				// app tracker as a non-fatal exception; onPostExecute still closes the cursor, the
				// helper and the dialog.
				Tracker t = ((ActivityStatus) activity.getApplication())
						.getTracker(ActivityStatus.TrackerName.APP_TRACKER);
				t.send(new HitBuilders.ExceptionBuilder()
						.setDescription(
								new StandardExceptionParser(mContext, null)
										.getDescription(Thread.currentThread().getName(), e)).setFatal(false).build());
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			processbar.incrementProgressBy(1);
			processInfoText.setText(values[0]);
			processCount.setText(processbar.getProgress() + "/" + countEncryptedNotes);
			// The percentage is cut to an integer, so 3 of 8 notes gives 37.5 and shows "37%". The
			// task runs only when the click-time count is nonzero.
			double perc = ((double) processbar.getProgress() / countEncryptedNotes) * 100;
			int progress = (int) perc;
			processPercentage.setText(String.valueOf(progress) + "%");
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			cursor.close();
			mDBHelper.close();
			resetPasswordProgressDialog.dismiss();
			super.onPostExecute(result);
		}
	}

	/**
	 * Count of encrypted notes from the last change-dialog press; the re-encryption task starts
	 * only when it is nonzero.
	 */
	private int countEncryptedNotes = 0;
	private ContentProvider mDBHelper;
	/**
	 * Used by the task to reach the Application, which it casts to ActivityStatus to get the
	 * tracker.
	 */
	private Activity activity;
	private String alertDialogMessage = "";
	private int passcodeSize;
}
