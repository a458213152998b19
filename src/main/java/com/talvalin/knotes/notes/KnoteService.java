/*
 * While the service runs, it posts an ongoing notification whose tap opens Write with the
 * QUICKACCESS extra, and it removes that notification when destroyed.
 */
package com.talvalin.knotes.notes;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/*
 * Quick access: while it runs, an ongoing notification whose tap opens Write on a new note.
 */
public class KnoteService extends Service {
	private static final int NOTIFICATION_ID = 1;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Intent writeIntent = new Intent(this, Write.class);
		writeIntent.putExtra("QUICKACCESS", true);
		// Starting an activity from a service context needs NEW_TASK.
		writeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_UPDATE_CURRENT reuses the existing PendingIntent and refreshes its extras on
		// repeated starts.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, writeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new Notification.Builder(this)
				.setSmallIcon(android.R.drawable.ic_menu_edit)
				.setContentTitle(getString(R.string.quick_access_title))
				.setContentText(getString(R.string.quick_access_text))
				.setContentIntent(pendingIntent)
				.setOngoing(true)
				.build();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
		// After the system kills the service it restarts it, possibly with a null intent, which
		// this method never reads.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
		super.onDestroy();
	}
}
