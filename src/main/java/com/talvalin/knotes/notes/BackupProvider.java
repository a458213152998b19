/*
 * Copies the app's SQLite database file to or from a named file in a KNotes folder on external
 * storage, or deletes such a file, on AsyncTask's background thread. doInBackground takes the
 * operation name and the file name and returns an error code. onPostExecute then passes that code
 * to the CompletionListener on the UI thread. mOperation is written in the background step and
 * read afterwards to pick the callback, so a listener set after the task ends hears nothing.
 */
package com.talvalin.knotes.notes;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
 * Backs up, restores and deletes copies of the app's database in the folder KNotes
 * of the external storage: execute(operation, fileName), then the listener is told.
 */
public class BackupProvider extends AsyncTask<String, Void, Integer> {
	/**
	 * Codes returned by doInBackground; any code but ERROR_NONE goes to onError.
	 */
	private static final int ERROR_NONE = 0;
	private static final int ERROR_STORAGE_UNAVAILABLE = 1;
	private static final int ERROR_FILE_NOT_FOUND = 2;
	private static final int ERROR_IO = 3;

	private final Context mContext;
	private CompletionListener mCompletionListener;
	private String mOperation;

	public interface CompletionListener {
		void onBackupComplete();

		void onRestoreComplete();

		void onError(int errorCode);
	}

	public BackupProvider(Context context) {
		mContext = context;
	}

	public void setCompletionListener(CompletionListener listener) {
		mCompletionListener = listener;
	}

	public static boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	@Override
	protected Integer doInBackground(String... params) {
		// params must hold the operation name and then the file name, or indexing throws.
		mOperation = params[0];
		File backup = new File(new File(Environment.getExternalStorageDirectory(), "KNotes"), params[1]);
		File database = mContext.getDatabasePath(ContentProvider.DATABASE_NAME);
		try {
			// Restore only reads external storage, so a read-only mount passes, while backup and
			// delete below need MEDIA_MOUNTED.
			if ("RestoreDatabase".equals(mOperation)) {
				if (!isExternalStorageReadable())
					return ERROR_STORAGE_UNAVAILABLE;
				if (!backup.exists())
					return ERROR_FILE_NOT_FOUND;
				copy(backup, database);
			} else {
				if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
					return ERROR_STORAGE_UNAVAILABLE;
				if ("BackupDatabase".equals(mOperation)) {
					// Creates KNotes on the first backup; if that fails, FileOutputStream throws
					// and the task ends with ERROR_IO.
					backup.getParentFile().mkdirs();
					copy(database, backup);
				} else if (!backup.delete()) {
					return ERROR_FILE_NOT_FOUND;
				}
			}
			return ERROR_NONE;
		} catch (IOException e) {
			// Needs the application context to be ActivityStatus; the IOException is sent as a
			// non-fatal exception hit.
			Tracker t = ((ActivityStatus) mContext.getApplicationContext()).getTracker(ActivityStatus.TrackerName.APP_TRACKER);
			t.send(new HitBuilders.ExceptionBuilder()
					.setDescription(new StandardExceptionParser(mContext, null).getDescription(Thread.currentThread().getName(), e))
					.setFatal(false).build());
			return ERROR_IO;
		}
	}

	/**
	 * FileOutputStream truncates the target, so restore replaces the database file and backup
	 * replaces an older copy of the same name.
	 */
	private void copy(File from, File to) throws IOException {
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
			} finally {
				// The nested finally blocks close both streams even when a read or write throws.
				out.close();
			}
		} finally {
			in.close();
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (mCompletionListener == null)
			return;
		// A successful delete calls no listener method.
		if (result != ERROR_NONE)
			mCompletionListener.onError(result);
		else if ("BackupDatabase".equals(mOperation))
			mCompletionListener.onBackupComplete();
		else if ("RestoreDatabase".equals(mOperation))
			mCompletionListener.onRestoreComplete();
	}
}
