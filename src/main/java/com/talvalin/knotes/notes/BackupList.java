/*
 * Lists backup files ending in .knbck from the KNotes folder on external storage and lets the user
 * restore one by tapping it or delete several through a multi-select action mode. A tap opens a
 * confirm dialog whose positive button hands the row's file name to RestoreProcessTask. That task
 * has BackupProvider restore the database, then copies each saved settings row back into shared
 * preferences and starts or stops KnoteService to match the quick-access flag. BackupListAdaptor
 * tracks checked rows in its own sparse array, which the delete action reads. onPause and onResume
 * drive ActivityStatus's background timer, so a long absence can route the user through Splash
 * first.
 */
package com.talvalin.knotes.notes;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FilenameFilter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BackupList extends ListActivity implements AbsListView.MultiChoiceModeListener {
  private Context            mContext;
  private ContentProvider    mDBHelper;
  private ListView           backupListView;
  private DateFormat         dateFormat;
  private final int          PROGRESS_EXIT_TIME_DELAY = 2000;
  private BackupListAdaptor  backupListAdaptor        = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mContext = this;
    // Shared by the restore task, which reads the settings table after a restore.
    mDBHelper = new ContentProvider(mContext);

    dateFormat = DateFormat.getDateTimeInstance();

    setContentView(R.layout.backup_list);
    // The adapter is set before the list view is configured; if fetching fails, the list has no
    // adapter.
    fetchBackupList();

    backupListView = (ListView) findViewById(android.R.id.list);
    // Modal multi-choice makes a long press start the action mode handled by this class's
    // MultiChoiceModeListener methods.
    backupListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
    backupListView.setMultiChoiceModeListener(BackupList.this);

   ((ActivityStatus)getApplication()).getTracker(ActivityStatus.TrackerName.APP_TRACKER);

  }
  
  @Override
  protected void onStart() {
    // Activity start and stop are reported to Analytics so screen time is tracked.
    GoogleAnalytics.getInstance(this).reportActivityStart(this);
    super.onStart();
  }

  @Override
  protected void onStop() {
    GoogleAnalytics.getInstance(this).reportActivityStop(this);
    super.onStop();
  }
  
  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);

    /* Inflate the dialog template and initialize the placeholder.*/
    final View rowView = v;
    final AlertDialog.Builder restoreDialog = new AlertDialog.Builder(BackupList.this);

    View view = getLayoutInflater().inflate(R.layout.custom_dialog_template, null);
    ((TextView) view.findViewById(R.id.activityHeaderText)).setText(R.string.preference_backup_dialog_restore_header);
    ((TextView) view.findViewById(R.id.dialogText)).setText(R.string.preference_backup_dialog_restore_message);

    restoreDialog.setView(view);
    // These placeholders exist only so the builder creates both buttons; their real handlers are
    // swapped in after show().
    restoreDialog.setPositiveButton(R.string.preference_backup_dialog_restore_ok, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        // Stub: User clicked on positive button in dialog(Ok button)
        return;
      }
    });

    restoreDialog.setNegativeButton(R.string.preference_backup_dialog_restore_cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        // Stub: User cancelled the dialog(Cancel button)
        return;
      }
    });

    final AlertDialog dialog = restoreDialog.create();
    dialog.show();
    // Buttons exist only after show(), which is why the handlers are replaced here; the
    // replacements no longer dismiss automatically, so each one calls dismiss.
    dialog.setCanceledOnTouchOutside(false);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
        RestoreProcessTask task = new RestoreProcessTask();
        TextView fileNameview = (TextView) rowView.findViewById(R.id.subItem);
        String fileName = fileNameview.getText().toString();
        task.execute(fileName);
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

  @Override
  public boolean onCreateActionMode(ActionMode mode, Menu menu) {
    // Inflate note select action menu
    MenuInflater inflater = mode.getMenuInflater();
    inflater.inflate(R.menu.backup_list_menu, menu);
    return true;
  }

  @Override
  public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
    // False means the action menu needs no change after it is inflated.
    return false;
  }

  @Override
  public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
    switch (item.getItemId()) {
    case R.id.menu_backup_list_delete:
      try {
        SparseBooleanArray selected = backupListAdaptor.getSelectedIds();
        // Walks the selection from the highest index down so each removal only shifts rows above
        // those still to be handled. With positions 1 and 3 selected, 3 is removed first and
        // position 1 still points at the same file; the other order would shift the file at 3 to
        // 2.
        for (int i = (selected.size() - 1); i >= 0; i--) {
          if (selected.valueAt(i)) {
            BackupProvider delete = new BackupProvider(mContext);
            // The file name is read before the item leaves the adapter, since the same position is
            // looked up again for the removal.
            delete.execute("DeleteDatabase", backupListAdaptor.getItem(selected.keyAt(i)).getName());
            backupListAdaptor.remove(backupListAdaptor.getItem(selected.keyAt(i)));
          }
        }
        mode.finish(); // Action picked, so close the CAB
        return true;
      } catch (Exception e) {
        // Track exception and return
        Tracker t = ((ActivityStatus)getApplication()).getTracker(ActivityStatus.TrackerName.APP_TRACKER);
        // After reporting, control falls through into the default case, so the action reports
        // false and the action mode stays open.
        t.send(new HitBuilders.ExceptionBuilder()
                     .setDescription(new StandardExceptionParser(this, null).getDescription(Thread.currentThread().getName(), e))
                     .setFatal(false)
                     .build());
      }
    default:
      return false;
    }
  }

  @Override
  public void onDestroyActionMode(ActionMode mode) {
    // Clears the adaptor's selection whenever the action mode ends, whether by delete or by the
    // user backing out.
    backupListAdaptor.removeSelection();
  }

  @Override
  public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
    // Here you can do something when items are selected/de-selected,
    // such as update the title in the CAB
    int selectionCount = backupListView.getCheckedItemCount();
    // The list's own checked count is read before toggling the adaptor, so the title, for example
    // "2 " plus the select label, comes from the list view and not from the adaptor.
    mode.setTitle("" + selectionCount + " " + getString(R.string.activity_option_select));
    // Keeps the adaptor's selection in step with the list's checks; the delete action reads only
    // the adaptor's set.
    backupListAdaptor.toggleSelection(position);

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case android.R.id.home: // Go up one activity when ActionBar Up or Back
                            // button is selected
      NavUtils.navigateUpTo(this, new Intent(this, Settings.class));
      return true;
    default:
      break;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Takes one file name and restores that backup, then rebuilds the preferences from the restored
   * settings table.
   */
  private class RestoreProcessTask extends AsyncTask<String, Integer, Void> {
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
    protected Void doInBackground(String... params) {
      BackupProvider restore = new BackupProvider(mContext);
      restore.setCompletionListener(new BackupProvider.CompletionListener() {

        @Override
        public void onRestoreComplete() {
          // Code 0 switches the spinner's text to the restore-done message before the preferences
          // are rewritten.
          publishProgress(0);
          
          try {
            // Store restored preference in shared preference
            SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(mContext);

            mDBHelper.open();
            Cursor cursor = mDBHelper.fetchSettings();
            // On an empty table isAfterLast is already true, so no preference is written.
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
              // Columns follow the (key, type, value) rows written by BackupData. A "boolean" row
              // goes through Boolean.valueOf, so "true" in any case gives true and anything else
              // false; every other type is stored as a string. Each row commits on its own.
              if (cursor.getString(1).contentEquals("boolean")) {
                preference.edit().putBoolean(cursor.getString(0), Boolean.valueOf(cursor.getString(2))).commit();
              } else {
                preference.edit().putString(cursor.getString(0), cursor.getString(2)).commit();
              }
              cursor.moveToNext();
            }
            cursor.close();
            mDBHelper.close();

            // Start quick access if Quick Access option is enabled
            boolean quickAccessFlag = preference.getBoolean("prefkey_quick_access", false);
            // The service's running state is made to match the restored quick-access flag in both
            // directions.
            if (quickAccessFlag) {
              startService(new Intent(getBaseContext(), KnoteService.class));
            } else {
              stopService(new Intent(getBaseContext(), KnoteService.class));
            }

            // Post the Event for Data Restore action
            Tracker t = ((ActivityStatus)getApplication()).getTracker(ActivityStatus.TrackerName.APP_TRACKER);
            t.send(new HitBuilders.EventBuilder()
            .setCategory(getString(R.string.ga_category_action))
            .setAction(getString(R.string.ga_action_backup_restore))
          .build());

          } catch (Exception e) {
            // Track exception and return
            Tracker t = ((ActivityStatus)getApplication()).getTracker(ActivityStatus.TrackerName.APP_TRACKER);
            t.send(new HitBuilders.ExceptionBuilder()
                         .setDescription(new StandardExceptionParser(mContext, null).getDescription(Thread.currentThread().getName(), e))
                         .setFatal(false)
                         .build());
          }
        }

        @Override
        public void onError(int errorCode) {
          publishProgress(1);
        }

        @Override
        public void onBackupComplete() {
          // Stub
          return;
        }
      });
      // params[0] is the bare file name taken from the tapped row.
      restore.execute("RestoreDatabase", params[0]);
      return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
      if (values[0] == 0) {
        ((TextView) view.findViewById(R.id.processInfoText)).setText(R.string.preference_restore_dialog_process_message);
      } else if (values[0] == 1) {
        ((TextView) view.findViewById(R.id.processInfoText)).setText(R.string.preference_restore_dialog_process_error_message);
      }

      super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Void result) {
      // Keeps the final message visible for 2000 ms; a Handler built here, on the main thread,
      // runs the dismiss on that thread.
      new Handler().postDelayed(new Runnable() {

        @Override
        public void run() {
          process.dismiss();
        }
      }, PROGRESS_EXIT_TIME_DELAY);

    }
  }

  private void fetchBackupList() {
    try {
      if (BackupProvider.isExternalStorageReadable()) {
        // Only the top level of KNotes is scanned, and only names ending in .knbck pass the
        // filter.
        File file = new File(Environment.getExternalStorageDirectory(), "KNotes");
        FileFilter fileFilter = new FileFilter(".knbck");
        File[] fileList = file.listFiles(fileFilter);
        // A fresh ArrayList is used because the adaptor removes deleted files from it, which a
        // fixed-size Arrays.asList list would not allow.
        List<File> fileListArray = new ArrayList<File>(Arrays.asList(fileList));
        backupListAdaptor = new BackupListAdaptor(this, R.layout.list_template, 0, fileListArray);
        setListAdapter(backupListAdaptor);
      }
    } catch (Exception e) {
      // Track exception and return
      Tracker t = ((ActivityStatus)getApplication()).getTracker(ActivityStatus.TrackerName.APP_TRACKER);
      t.send(new HitBuilders.ExceptionBuilder()
                   .setDescription(new StandardExceptionParser(this, null).getDescription(Thread.currentThread().getName(), e))
                   .setFatal(false)
                   .build());
      e.printStackTrace();
    }
  }
  
  @Override
  protected void onResume() {
  super.onResume();
  ActivityStatus application = (ActivityStatus) getApplication();
  // mAppWokeUp is set by ActivityStatus's timer once the app has stayed paused for its waiting
  // time (30 s). With app protection on, Splash is opened with RESUME_BACK_STATE and request code
  // 1.
  if(application.mAppWokeUp){
    SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getApplication());
    boolean passcodeFlag = preference.getBoolean("prefkey_app_protection", false);
    if(passcodeFlag){
      Intent intent = new Intent(this, Splash.class);
      intent.putExtra("RESUME_BACK_STATE", true);
      startActivityForResult(intent, 1);
    }
  }
  // Runs on every resume, cancelling the pending timer and clearing the flag so the next pause
  // starts a fresh countdown.
  application.stopWaiting();
  }
  
  @Override
  protected void onPause() {
  // Starts the countdown that onResume checks; each pause makes a new Timer.
  super.onPause();
  ((ActivityStatus)getApplication()).startWaiting();
  } 
  
  @Override
  public void onBackPressed() {
    // Back behaves like Up and returns to Settings.
    NavUtils.navigateUpTo(this, new Intent(this, Settings.class));
  }

  public class BackupListAdaptor extends ArrayAdapter<File> {

    private final Context                   mContext;
    private final List<File>                mFile;
    /**
     * Holds only checked positions: unchecking deletes the key instead of storing false.
     */
    private SparseBooleanArray mSelectedItemId = new SparseBooleanArray();

    public BackupListAdaptor(Context context, int resource, int textViewResourceId, List<File> objects) {
      super(context, resource, textViewResourceId, objects);
      mContext = context;
      mFile = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      try {
        // A new row is inflated on every call, so convertView is never reused; if filling it
        // fails, the inflated row is returned with whatever text it already has.
        convertView = LayoutInflater.from(mContext).inflate(R.layout.backup_list_template, null);

        // lastModified is in milliseconds and is shown in the activity's default date-time format.
        String creationDate = dateFormat.format(mFile.get(position).lastModified());
        String fileName = mFile.get(position).getName();

        TextView dateView = (TextView) convertView.findViewById(R.id.ItemList);
        dateView.setText(creationDate);
        TextView fileNameView = (TextView) convertView.findViewById(R.id.subItem);
        fileNameView.setText(fileName);

      } catch (Exception e) {
        // Track exception and return
        Tracker t = ((ActivityStatus)getApplication()).getTracker(ActivityStatus.TrackerName.APP_TRACKER);
        t.send(new HitBuilders.ExceptionBuilder()
                     .setDescription(new StandardExceptionParser(mContext, null).getDescription(Thread.currentThread().getName(), e))
                     .setFatal(false)
                     .build());
      }
      return convertView;
    }

    public void toggleSelection(int position) {
      // Positions with no entry read as false, so the first toggle selects a row and the next one
      // removes it.
      selectView(position, !mSelectedItemId.get(position));
    }

    public void selectView(int position, boolean value) {
      if (value)
        mSelectedItemId.put(position, value);
      else
        mSelectedItemId.delete(position);

      // Refreshes the list so rows are redrawn after a selection change.
      notifyDataSetChanged();
    }

    public SparseBooleanArray getSelectedIds() {
      return mSelectedItemId;
    }

    public void removeSelection() {
      // A new array is made rather than cleared, so any array got earlier from getSelectedIds
      // keeps its old entries.
      mSelectedItemId = new SparseBooleanArray();
      notifyDataSetChanged();
    }
  }
  
  /*
   * Filtering file
   * Accepts files whose name ends with the given extension
   */
  public class FileFilter implements FilenameFilter {

    private String fileExtension;

    public FileFilter(String fileExtension) {
      this.fileExtension = fileExtension;
    }

    /**
     * Matching is case-sensitive: with ".knbck", "a.knbck" passes and "a.KNBCK" does not.
     */
    public boolean accept(File dir, String filename) {
      return filename.endsWith(fileExtension);
    }
  }
}
