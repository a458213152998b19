/*
 * Shows the saved notes as a list and opens a note for editing when it is tapped. onCreate opens
 * the database helper and builds the list, and onResume rebuilds it each time the activity comes
 * back. Each row shows a formatted date and, for encrypted notes, a lock icon and a placeholder
 * label instead of the body. Tapping a locked row asks for the master passcode before the note is
 * opened. Lifecycle callbacks also report to the analytics tracker, tell the application when the
 * screen starts or stops waiting, and can send the user through the Splash screen on resume.
 */
package com.talvalin.knotes.notes;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

import java.text.DateFormat;
import java.util.Date;

public class Main extends ListActivity {	

	/**
	 * Request codes for launching Write, one for a new note and one for an existing note.
	 */
	private static final int WRITE_NOTE=0;
	private static final int EDIT_NOTE= 1;
	/**
	 * Opened in onCreate and closed in onDestroy. It must be open before fetchNoteList queries it.
	 */
	private ContentProvider mDBHelper;
	
	private DateFormat dateFormat;
	
	/**
	 * Must run before mDBHelper.open(), because it creates the helper. The date format follows the
	 * device locale.
	 */
	private void initialization(){
		mDBHelper=new ContentProvider(this);		
		dateFormat=DateFormat.getDateInstance();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		//Initialize database
		initialization();
		mDBHelper.open();
		
		//Refresh notelist
		fetchNoteList();	
		
		((ActivityStatus) getApplication())
				.getTracker(ActivityStatus.TrackerName.APP_TRACKER);
		
	}	
		
	@Override		
	protected void onStart()
	{
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		super.onStart();
	}

	@Override		
	protected void onStop()
	{
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		ActivityStatus application=(ActivityStatus)getApplication();		
		// When the application flags that it woke up and the app-protection preference is on,
		// Splash is launched with RESUME_BACK_STATE set, so the user passes the lock screen again
		// before seeing the list.
		if(application.mAppWokeUp){
			SharedPreferences sharedpref=PreferenceManager.getDefaultSharedPreferences(getApplication());
			boolean app_protect=sharedpref.getBoolean("prefkey_app_protection", false);
			if(app_protect){
				Intent i = new Intent(this, Splash.class);		
				i.putExtra("RESUME_BACK_STATE", true);			
				startActivityForResult(i,1);	
			}
		}		
		((ActivityStatus)getApplication()).stopWaiting();		
		//Refresh notelist
		fetchNoteList();
	
		}
	
	@Override
	protected void onPause() {		
		super.onPause();
		((ActivityStatus)getApplication()).startWaiting();
		
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Only the new-note and settings items are handled here. Any other item goes to the
		// superclass and returns its result.
		boolean result=true;

		if(item.getItemId()==R.id.new_note){			
			Intent i = new Intent(this, Write.class);			
			startActivityForResult(i,WRITE_NOTE);			
		}
		else if(item.getItemId()==R.id.settings){			
			Intent i= new Intent(this, Settings.class);
			startActivity(i);
		
		}
		else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	/**
	 * The base adapter copies title, body and date into the row views. bindView then overwrites
	 * the date with a formatted one and hides the body of encrypted notes.
	 */
	private class NoteListAdaptor extends SimpleCursorAdapter{

		private int mLockFlag=0;
		private int mTagColorFlag=0;
		
		public NoteListAdaptor(Context context, int layout, Cursor c,
				String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);
			
		}
			
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
				
			// The base binding must run first; otherwise it would overwrite the formatted date
			// with the raw stored number.
			super.bindView(view, context, cursor);
			try{	
				//Show formated date				
				TextView noteDate=(TextView)view.findViewById(R.id.itemDate);
				// The date column is read as a millisecond count for java.util.Date.
				noteDate.setText(dateFormat.format(new Date(cursor.getLong(cursor.getColumnIndexOrThrow("date")))));
				
				//load encryption icon				
				TextView noteText=(TextView)view.findViewById(R.id.subItem);				
				ImageView lockIcon=(ImageView)view.findViewById(R.id.lockImage);	
				
				// An encrypt value of 1 marks an encrypted note. In that case the body text is
				// replaced by a label, so the stored ciphertext never appears in the list.
				mLockFlag=cursor.getInt(cursor.getColumnIndexOrThrow("encrypt"));
				
				if(mLockFlag==1){
					lockIcon.setVisibility(View.VISIBLE);
					noteText.setText(R.string.action_encrypted_label_for_list);
				}else{
					// The icon is reset in this branch too, because a row view can be reused after
					// showing an encrypted note. INVISIBLE keeps the icon's space, so rows stay
					// aligned.
					lockIcon.setVisibility(View.INVISIBLE);
				}
				
				
				}catch(Exception e){
					// On any binding error the row stays as the base adapter bound it, and the
					// error is sent as a non-fatal analytics hit.
					Tracker t = ((ActivityStatus) getApplication()).getTracker(ActivityStatus.TrackerName.APP_TRACKER);
					t.send(new HitBuilders.ExceptionBuilder().setDescription(new StandardExceptionParser(Main.this, null)
	                        .getDescription(Thread.currentThread().getName(), e)).setFatal(false).build());
				}
			}
		}
		
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {			
		
		super.onListItemClick(l, v, position, id);		
		final long rowID=id;
		final Intent i = new Intent(this, Write.class);		
		// Whether the note is locked is read from the row's icon, which bindView set from the
		// encrypt column.
		ImageView lockIcon=(ImageView)v.findViewById(R.id.lockImage);		
		
		if(lockIcon.getVisibility()==View.VISIBLE){
			
			final AlertDialog.Builder alertDialogPasscode=new AlertDialog.Builder(this);
            final View view= getLayoutInflater().inflate(R.layout.passcode_req_dialog_template, null);
            
            TextView dialogHeader=(TextView)view.findViewById(R.id.activityHeaderText);
            dialogHeader.setText(R.string.passcode_dialog_header);     
            
            // The empty dialog handlers are replaced after show(), so a wrong passcode does not
            // close the dialog. Buttons returned by getButton only exist once the dialog is shown.
            alertDialogPasscode.setView(view)
			.setPositiveButton(R.string.delete_dialog_button_delete, new DialogInterface.OnClickListener() {	
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			
			})
			.setNegativeButton(R.string.passcode_cancel_button_text, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});			
			
			final AlertDialog dialog =alertDialogPasscode.create();
			dialog.show();
			dialog.setCanceledOnTouchOutside(false);
			//overriding the onClick listener of ok button
            Button ok=dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            ok.setOnClickListener(new View.OnClickListener() {                    
				
                 @Override
                 public void onClick(View v) {
                	 String pref_passcode;
            		 EditText passcodeText;
            		 TextView passcodeHint;
            		 
            		 SharedPreferences sharedpref=PreferenceManager.getDefaultSharedPreferences(getApplication());
            		 pref_passcode=sharedpref.getString("prefkey_passcode", "");
            		 
            		 passcodeText=(EditText)view.findViewById(R.id.passcode);  
             		 passcodeHint=(TextView)view.findViewById(R.id.dialogInfoText);
             		 
             		 String passcode=passcodeText.getText().toString();
             		 // Checks run in order: empty, then fewer than 6 characters, then a mismatch
             		 // with the stored passcode after decrypting it with the fixed key. For
             		 // example, "12345" gets the length hint, and a 6-character wrong code gets
             		 // the wrong-passcode hint.
             		 if(passcode.isEmpty()){
             			passcodeHint.setText(R.string.action_main_dialog_hint_passcode_empty);
             			passcodeHint.setVisibility(View.VISIBLE);
             		 }else if(passcode.length()<6){
             			passcodeHint.setText(R.string.action_main_dialog_hint_passcode_length);
             			passcodeHint.setVisibility(View.VISIBLE);
             		 }else if(!passcode.contentEquals(Cryptography.decrypt("KJN4J324NJK", pref_passcode))){
             			 passcodeHint.setText(R.string.action_main_dialog_hint_passcode_wrong);
             			 passcodeHint.setVisibility(View.VISIBLE);
             		 }else{
             			 // On a match, the row id and the typed passcode go to Write, and the
             			 // dialog closes only here.
             			 i.putExtra("_id", rowID);
             			 i.putExtra("PASSCODE", passcode);
             			 startActivityForResult(i,EDIT_NOTE);
             			 dialog.dismiss();
             		 }
                 }
            });
            
            //overriding onClick listener of cancel button
            Button cancel=dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            cancel.setOnClickListener(new View.OnClickListener() {
				
            	@Override
            	public void onClick(View v) {
            		dialog.dismiss();
            	}
            });
			
		}else{

			// Unlocked notes open directly, with only the row id.
			i.putExtra("_id", rowID);
			startActivityForResult(i,EDIT_NOTE);	
		}		
	}
			
	/**
	 * Builds a new adapter over a fresh query each time. The previous adapter's cursor is released
	 * first, so repeated calls from onCreate and onResume don't leave cursors open.
	 */
	private void fetchNoteList(){
		try{
			//Release the cursor of the list being replaced
			if(getListAdapter()!=null){
				Cursor oldCursor=((NoteListAdaptor)getListAdapter()).getCursor();
				// Managing stops before the close, so the activity does not later requery or close
				// a cursor that is already closed.
				stopManagingCursor(oldCursor);
				oldCursor.close();
			}
			Cursor notesCursor=mDBHelper.fetchNoteList();
			startManagingCursor(notesCursor);
			//Create an array to specify the fields we want to show in list
			String[] from=new String[]{"title", 
									   "body",
									   "date",
									   "tagColor",
									   "encrypt"}; 
			//Create an array of views to bind data from database; unbound columns map to 0
			int[] to=new int[5];
			// Only title, body and date get views. tagColor and encrypt are listed in from, but
			// bindView reads encrypt directly from the cursor.
			to[0]=R.id.ItemList;
			to[1]=R.id.subItem;
			to[2]=R.id.itemDate;		
			//loading template in MainList for each rows
			NoteListAdaptor notes= new NoteListAdaptor(this, R.layout.list_template, notesCursor, from, to, 0);
			setListAdapter(notes);	
			//Report to Analytics
			Tracker t = ((ActivityStatus) getApplication()).getTracker(ActivityStatus.TrackerName.APP_TRACKER);
	        t.setScreenName(getString(R.string.ga_screen_name_main));
	        // Custom metric 1 carries the number of notes in the list.
	        t.send(new HitBuilders.AppViewBuilder().setCustomMetric(1,notes.getCount()).build());
		}catch(Exception e){
			Tracker t = ((ActivityStatus) getApplication()).getTracker(ActivityStatus.TrackerName.APP_TRACKER);
			t.send(new HitBuilders.ExceptionBuilder().setDescription(new StandardExceptionParser(Main.this, null)
                    .getDescription(Thread.currentThread().getName(), e)).setFatal(false).build());
		
		}
	}
	
	@Override
	protected void onDestroy() {
		// Closes the helper opened in onCreate before the activity is torn down.
		mDBHelper.close();
		super.onDestroy();
	}

	}
