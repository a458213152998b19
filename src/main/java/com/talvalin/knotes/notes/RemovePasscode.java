/*
 * A settings dialog that removes the master passcode. showDialog counts the encrypted notes and
 * shows a confirmation whose text depends on that count. Confirming opens a second dialog that
 * checks the passcode. A correct passcode clears the passcode-related preferences and updates the
 * related settings entries. When encrypted notes exist, PasscodeUpdateTask then decrypts every
 * encrypted note with the typed passcode and rewrites it, showing progress in a dialog it cannot
 * be closed from. countEncryptedNotes, set in showDialog, is read by the passcode handler to
 * decide whether the task runs.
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
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

public class RemovePasscode extends DialogPreference {

	private ContentProvider mDBHelper;
	/**
	 * Set in showDialog only when the query returns rows; otherwise it keeps its earlier value (0
	 * at first). It chooses the message and whether PasscodeUpdateTask runs.
	 */
	private int countEncryptedNotes=0;
	private Handler processhandler;
	private String alertDialogMessage="";
	
	private Activity activity;
	
	final Context mContext;
	
	@SuppressWarnings("deprecation")
	public RemovePasscode(Context context, AttributeSet attrs) {
		super(context, attrs);
		// This preference stores no value of its own; it writes the passcode keys directly.
		setPersistent(false);
		mContext=context;
		// The context must be an Activity, or this cast throws. The task uses it to reach the
		// application's tracker.
		activity=(Activity)context;
		processhandler=new Handler();
		
		setTitle(R.string.preference_name_remove_passcode);
		setDialogLayoutResource(R.layout.custom_dialog_template);
	}

	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);		
		
		TextView dialogHeader=(TextView)view.findViewById(R.id.activityHeaderText);
		dialogHeader.setText(R.string.preference_passcode_remove_header);
		
	}
	
	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);		
		// getDialog returns the dialog that super.showDialog just created, so the button overrides
		// below can attach to it.
		final AlertDialog dialog=(AlertDialog)getDialog();		
		
		mDBHelper=new ContentProvider(mContext);
		mDBHelper.open();
		Cursor cursor=mDBHelper.fetchEncryptedNoteList();
		if(!cursor.isAfterLast())
			countEncryptedNotes= cursor.getCount();
		// The cursor and the helper are closed at once; PasscodeUpdateTask opens its own
		// connection.
		cursor.close();
		mDBHelper.close();
		
		// For example, 3 encrypted notes give "All (3) Encrypted Notes will be Decrypeted".
		if(countEncryptedNotes!=0)
			alertDialogMessage="All ("+countEncryptedNotes+") Encrypted Notes will be Decrypeted";			
		else
			alertDialogMessage="Are you sure want to remove?";
		TextView dialogMessage=(TextView)dialog.findViewById(R.id.dialogText);
		dialogMessage.setText(alertDialogMessage);
		
		//overriding the onClick listener of ok button
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The confirmation closes before the passcode dialog is built on top of it.
				dialog.dismiss();		
				AlertDialog.Builder passcodeConfirm=new AlertDialog.Builder(mContext);
				final View viewPasscodeConfirm= dialog.getLayoutInflater().inflate(R.layout.passcode_req_dialog_template, null);
				
				TextView dialogHeader=(TextView)viewPasscodeConfirm.findViewById(R.id.activityHeaderText);
				dialogHeader.setText(R.string.passcode_dialog_header);
				
				passcodeConfirm.setView(viewPasscodeConfirm)
				.setPositiveButton(R.string.passcode_ok_button_text,new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.setNegativeButton(R.string.delete_dialog_button_cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});		
				
				final AlertDialog dialogPasscode =passcodeConfirm.create();
				dialogPasscode.show();
				dialogPasscode.setCanceledOnTouchOutside(false);				
				
				final Button ok=dialogPasscode.getButton(AlertDialog.BUTTON_POSITIVE);
				// Overriding the shown button's listener keeps the dialog open while the hints are
				// shown.
				ok.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						SharedPreferences sharedpref=PreferenceManager.getDefaultSharedPreferences(mContext);
						String pref_passcode=sharedpref.getString("prefkey_passcode", "");
						EditText passcodeText=(EditText)viewPasscodeConfirm.findViewById(R.id.passcode);
						TextView passcodeHint=(TextView)viewPasscodeConfirm.findViewById(R.id.dialogInfoText);
						String passcode=passcodeText.getText().toString();

						// Same order of checks as when opening a locked note: empty, shorter than
						// 6, then compared with the stored passcode after decrypting it with the
						// fixed key.
						if(passcode.isEmpty()){
							passcodeHint.setText(R.string.preference_passcode_set_error_hint_passcode_empty);
							passcodeHint.setVisibility(View.VISIBLE);
						}else if(passcode.length()<6){
							passcodeHint.setText(R.string.preference_passcode_set_error_hint_passcode_length);
							passcodeHint.setVisibility(View.VISIBLE);
						}else if(!passcode.contentEquals(Cryptography.decrypt("KJN4J324NJK", pref_passcode))){
							passcodeHint.setText(R.string.action_dialog_message_wrong);
							passcodeHint.setVisibility(View.VISIBLE);
						} else{	
							//Disable passcode
							sharedpref.edit().putBoolean("prefkey_use_passcode", false).commit();
							sharedpref.edit().putString("prefkey_passcode", "").commit();
							sharedpref.edit().putBoolean("prefkey_app_protection", false).commit();
							sharedpref.edit().putString("prefkey_reset_question", "").commit();
							sharedpref.edit().putString("prefkey_reset_answer", "").commit();
							
							// The sibling entries on the settings screen are updated in place, so
							// they show the removed state without reloading the screen.
							findPreferenceInHierarchy("prefkey_use_passcode").setTitle(R.string.preference_name_master_passcode);
							findPreferenceInHierarchy("prefkey_use_passcode").setSummary(R.string.preference_summary_master_passcode);							
							findPreferenceInHierarchy("prefkey_forgot").setEnabled(false);
							findPreferenceInHierarchy("prefkey_remove_passcode").setEnabled(false);
							findPreferenceInHierarchy("prefkey_app_protection").setEnabled(false);
							CheckBoxPreference appLock=(CheckBoxPreference)findPreferenceInHierarchy("prefkey_app_protection");
							appLock.setChecked(false);
							
							// The typed passcode is passed as the task's only parameter; it
							// matches the stored one, so it can decrypt the note bodies.
							if(countEncryptedNotes!=0){
								PasscodeUpdateTask passcodeUpdateTask=new PasscodeUpdateTask();
								passcodeUpdateTask.execute(passcode);
							}
							dialogPasscode.dismiss();
						}
					}
					
				});
				
				Button cancel=dialogPasscode.getButton(AlertDialog.BUTTON_NEGATIVE);
				cancel.setOnClickListener(new View.OnClickListener() {
										
					@Override
					public void onClick(View v) {
						dialogPasscode.dismiss();					
					}
				});
				
				
			}
		});
	}
	/**
	 * Decrypts every encrypted note in the background. params[0] is the passcode, and each
	 * progress value is the title of the note just rewritten.
	 */
	public class PasscodeUpdateTask extends AsyncTask<String, String, Void>{
		
		private ContentProvider mDBHelper;
		AlertDialog resetPasswordProgressDialog;
		ProgressBar processbar;
		TextView processDialogHeader,processInfoText,processPercentage,processCount;
		
		private int countEncryptedNotes;
		private Cursor cursor;
		Drawable draw;
		Resources res;
		
		@Override
		protected void onPreExecute() {

			//Open DBConnection
			mDBHelper=new ContentProvider(mContext);
			// Opened here on the UI thread and closed in onPostExecute. The cursor stays open
			// across doInBackground.
			mDBHelper.open();

			//fetch all Encrypted Notes
			cursor = mDBHelper.fetchEncryptedNoteList();				
			countEncryptedNotes= cursor.getCount();
			
			res=mContext.getResources();
			draw = res.getDrawable(R.drawable.custom_process_bar);
			resetPasswordProgressDialog=new AlertDialog.Builder(mContext).create();
			View view= LayoutInflater.from(mContext).inflate(R.layout.process_progress_dialog_templete, null);				
			processDialogHeader=(TextView)view.findViewById(R.id.activityHeaderText);
			processInfoText=(TextView)view.findViewById(R.id.processInfoText);
			processPercentage=(TextView)view.findViewById(R.id.processInfoTextPercentage);
			processCount=(TextView)view.findViewById(R.id.processInfoTextCount);

			processDialogHeader.setText(R.string.processing_dialog_header);				
			processPercentage.setText("0%");
			processCount.setText("0/0");
			processbar=(ProgressBar)view.findViewById(R.id.progressBar);
			processbar.setProgressDrawable(draw);
			processbar.setProgress(0);				
			// The maximum equals the row count, so each published title advances the bar by one.
			processbar.setMax(countEncryptedNotes);				
			resetPasswordProgressDialog.setView(view);
			// Not cancelable, so the dialog stays up until onPostExecute dismisses it.
			resetPasswordProgressDialog.setCancelable(false);
			resetPasswordProgressDialog.show();
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(String... params) {
			
			//Rewriting Notes			
			try {
				// Columns are read by position: 0 id, 1 title, 2 encrypted body, 3 timestamp.
				cursor.moveToFirst();
				while(!cursor.isAfterLast()){
					Long rowID = cursor.getLong(0);
					String title= cursor.getString(1);
					String body=Cryptography.decrypt(params[0], cursor.getString(2));				
					Long timestamp= cursor.getLong(3);				
					
					//write decrypted version
					mDBHelper.rewriteNote(rowID, title, body , timestamp.toString(),0,0);
					//Update progress bar for each rows
					publishProgress(title);
					cursor.moveToNext();
				}				
			} catch (Exception e) {	
				// The first failure ends the loop. Notes already rewritten stay decrypted, later
				// ones stay as they were, and the error is sent as non-fatal.
				Tracker t = ((ActivityStatus) activity.getApplication())
						.getTracker(ActivityStatus.TrackerName.APP_TRACKER);

				t.send(new HitBuilders.ExceptionBuilder()
						.setDescription(
								new StandardExceptionParser(mContext, null)
										.getDescription(Thread
												.currentThread().getName(),
												e)).setFatal(false).build());
			}
				
			return null;
		}
		@Override
		protected void onProgressUpdate(String... values) {
			
			processbar.incrementProgressBy(1);
			processInfoText.setText(values[0]);
			processCount.setText(String.valueOf(processbar.getProgress())
					+ "/" + countEncryptedNotes);
			// For example, progress 1 of 3 gives 33.33, shown as "33%".
			double percentage = (double) processbar.getProgress() / countEncryptedNotes * 100.0;
			processPercentage.setText(String.valueOf((int) percentage) + "%");
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPostExecute(Void result) {

			//Close connections
			cursor.close();
			mDBHelper.close();
			resetPasswordProgressDialog.dismiss();

			super.onPostExecute(result);
		}		
	}	
	
}
