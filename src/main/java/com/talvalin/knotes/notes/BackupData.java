/*
 * Adds a settings entry that, once confirmed in its dialog, copies six passcode and access
 * preferences into the settings table through ContentProvider and then asks BackupProvider to
 * write a timestamped .knbck backup file. showDialog relabels the dialog and replaces both button
 * handlers, and the positive one starts BackupProcessTask. That task shows a spinner that cannot
 * be cancelled and does the table writes and the backup call off the main thread. Progress code 0
 * (done) or 1 (error), sent from BackupProvider's listener or from the task's own catch, sets the
 * spinner's text, and the spinner closes two seconds after the task ends.
 */
package com.talvalin.knotes.notes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

/**
 * Backup output is named Project<millis>.knbck and is read back by BackupList, which lists files
 * with that extension.
 */
public class BackupData extends DialogPreference {
  private final Context        mContext;
  private Activity             activity;
  private ContentProvider      mDBHelper;
  private final int            PROGRESS_EXIT_TIME_DELAY = 2000;

  public BackupData(Context context, AttributeSet attr) {
    super(context, attr);
    mContext = context;
    // The cast needs the preference to be built with an Activity context; any other context throws
    // ClassCastException here.
    activity = (Activity) mContext;

    // One helper is made per preference and opened and closed by each backup run.
    mDBHelper = new ContentProvider(mContext);

    setPersistent(true);
    setTitle(R.string.preference_name_backup);
    setDialogLayoutResource(R.layout.custom_dialog_template);
  }

  @Override
  protected void onBindDialogView(View view) {
    super.onBindDialogView(view);
  }
  
  @Override
  protected void showDialog(Bundle state) {
    // The base class builds and shows the dialog first; the AlertDialog buttons used below exist
    // only once it is shown.
    super.showDialog(state);

    final AlertDialog dialog = (AlertDialog) getDialog();
    ((TextView) dialog.findViewById(R.id.activityHeaderText)).setText(R.string.preference_backup_dialog_backup_header);
    ((TextView) dialog.findViewById(R.id.dialogText)).setText(R.string.preference_backup_dialog_backup_message);

    dialog.setCanceledOnTouchOutside(false);
    // A View.OnClickListener set on the button replaces the dialog's own click handling, so the
    // dialog no longer dismisses itself and each handler calls dismiss explicitly.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();

        BackupProcessTask process = new BackupProcessTask();
        process.execute();

        return;
      }
    });

    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
        return;
      }
    });

  }

  public class BackupProcessTask extends AsyncTask<Void, Integer, Integer> {
    /**
     * These fields are built when the task object is created, which happens on the UI thread in
     * the click handler, before execute.
     */
    private final AlertDialog process = new AlertDialog.Builder(mContext).create();
    private LayoutInflater    inflate = LayoutInflater.from(mContext);
    private final View        view    = inflate.inflate(R.layout.process_indeterminate_dialog_template, null);

    @Override
    protected void onPreExecute() {
      final ProgressBar bar = (ProgressBar) view.findViewById(R.id.progressBar);
      bar.setIndeterminate(true);

      process.setView(view);
      process.setCanceledOnTouchOutside(false);
      process.setCancelable(false);
      process.show();
      super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(Void... params) {
      try {
        // Each flag is stored as a (key, type, value) string row; BackupList's restore reads the
        // type column to choose putBoolean or putString. For example, an unset passcode flag
        // becomes the row ("prefkey_use_passcode", "boolean", "false").
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Write the Shared preference to table
        mDBHelper.open();
        
        /*
         * Delete existing shared preference data
         */
        mDBHelper.wipeoutSettings();
        
        /*
         * Save new preference data
         */
        mDBHelper.saveSettings("prefkey_use_passcode", "boolean", String.valueOf(preference.getBoolean("prefkey_use_passcode", false)));
        mDBHelper.saveSettings("prefkey_passcode", "string", preference.getString("prefkey_passcode", ""));
        mDBHelper.saveSettings("prefkey_reset_question", "string", preference.getString("prefkey_reset_question", ""));
        mDBHelper.saveSettings("prefkey_reset_answer", "string", preference.getString("prefkey_reset_answer", ""));
        mDBHelper.saveSettings("prefkey_app_protection", "boolean", String.valueOf(preference.getBoolean("prefkey_app_protection", false)));
        mDBHelper.saveSettings("prefkey_quick_access", "boolean", String.valueOf(preference.getBoolean("prefkey_quick_access", false)));
        mDBHelper.close();

        // The settings table is closed before the backup starts, so the file written for
        // BackupDatabase already holds the new rows.
        BackupProvider backup = new BackupProvider(mContext);
        final String backupFileName = "Project" + System.currentTimeMillis() + ".knbck";

        backup.setCompletionListener(new BackupProvider.CompletionListener() {

          @Override
          public void onRestoreComplete() {
            return;
          }

          @Override
          public void onError(int errorCode) {
            // Code 1 makes onProgressUpdate show the error text in the spinner dialog.
            publishProgress(1);
          }

          @Override
          public void onBackupComplete() {
            publishProgress(0);
            //Send Event for Data backup operation
            Tracker t = ((ActivityStatus)activity.getApplication()).getTracker(ActivityStatus.TrackerName.APP_TRACKER);
            t.send(new HitBuilders.EventBuilder()
            .setCategory(mContext.getString(R.string.ga_category_action))
            .setAction(mContext.getString(R.string.ga_action_backup_backup))
          .build());
          }
        });
        backup.execute("BackupDatabase", backupFileName);
      } catch (Exception e) {
        // Any failure in the table writes or in starting the backup shows the error text and is
        // sent to analytics as a non-fatal exception instead of ending the task.
        publishProgress(1);
        // Track exception and return
        Tracker t = ((ActivityStatus)activity.getApplication()).getTracker(ActivityStatus.TrackerName.APP_TRACKER);
        t.send(new HitBuilders.ExceptionBuilder()
                     .setDescription(new StandardExceptionParser(mContext, null).getDescription(Thread.currentThread().getName(), e))
                     .setFatal(false)
                     .build());
      }
      return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
      // Values other than 0 and 1 leave the text unchanged.
      if (values[0] == 0) {
        ((TextView) view.findViewById(R.id.processInfoText)).setText(R.string.preference_backup_dialog_process_message);
      } else if (values[0] == 1) {
        ((TextView) view.findViewById(R.id.processInfoText)).setText(R.string.preference_backup_dialog_process_error_message);
      }

      super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Integer result) {
      // Keeps the final message on screen for PROGRESS_EXIT_TIME_DELAY (2000 ms) before closing;
      // the null result from doInBackground is not used.
      new Handler().postDelayed(new Runnable() {

        @Override
        public void run() {
          process.dismiss();
        }
      }, PROGRESS_EXIT_TIME_DELAY);

    }
  }
}
