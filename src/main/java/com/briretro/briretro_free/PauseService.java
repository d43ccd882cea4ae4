/*
 * Marks a paused trip while this service runs. When onCreate finds Mapapalv2Activity.strTripID
 * other than "0", it takes a partial wake lock, which keeps the CPU running with the screen off,
 * and posts an ongoing notification that shows the trip id. onDestroy cancels that notification
 * and releases the lock. START_STICKY asks the system to recreate the service after killing it.
 */
package com.briretro.briretro_free;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

public class PauseService extends Service {
	  /**
	   * The same id is used to post and to cancel, so setNotification(false) removes exactly the
	   * notification that setNotification(true) posted.
	   */
	  private static final int NOTIFICATION_ID = 223;
	  private PowerManager pm;
	  private NotificationManager mNotificationManager;
	  private PowerManager.WakeLock wl;
		
		@Override
		public void onCreate() {
			// start service
			AppStatus.log(this, "***Pausservice:onCreate");
			if (!Mapapalv2Activity.strTripID.equals("0")) {
				try {
					pm= (PowerManager) getSystemService(POWER_SERVICE);
					// The "partial:" tag labels the lock in system diagnostics; the lock is held
					// until onDestroy releases it.
					wl=pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "partial:");
					wl.acquire();
					setNotification(true);
				} catch (Exception e) { 
					AppStatus.log(this, "Exception:pauseservice:onCreate:wl + lm "+e.getMessage()); 
				}
			}
		}

		@Override
		public void onDestroy() {
			try {
				AppStatus.log(this, "***pauseservice:onDestroy() "); 
			} catch (Exception ee) {  }
			// Each teardown step has its own try, so one failure does not stop the others, for
			// example when wl was never assigned because onCreate skipped the lock.
			try {
				setNotification(false);
			} catch (Exception ee2) {  }
			try {
				wl.release();
			} catch (Exception e) { }
			
		}
		
		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			AppStatus.log(this, "***pauseservice:onStartCommand");
			return START_STICKY;
		}
		
		@Override
		public IBinder onBind(Intent intent) {
				return null;
		}
		
		private void setNotification(boolean on) {
			try {
				NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				// With on, the notification is marked ongoing and a tap opens Mapapalv2Activity;
				// with off, only the cancel runs.
				if (on) {
					CharSequence from = "Briretro:";
					CharSequence message = "Trip paused ID:"+Mapapalv2Activity.strTripID;
					Intent notificationIntent = new Intent(this, Mapapalv2Activity.class);
					PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);		
					// The builder uses channel id "default_briretro", which must match the channel
					// created below before notify is called.
					NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "default_briretro")
                  .setSmallIcon(R.drawable.notify_trip_pause)
                  .setContentTitle(from)
                  .setContentText(message)
                  .setAutoCancel(false)
                  .setOngoing(true)
                  .setContentIntent(contentIntent);
					if (null != notificationManager) {
                                int importance = NotificationManager.IMPORTANCE_HIGH;
                                String mChannel = "default_briretro";
                                NotificationChannel notificationChannel = new NotificationChannel(mChannel, "Default Briretro Channel", importance);
                                notificationChannel.setDescription("Default Notification Channel");
                                // Creating a channel that already exists does not duplicate it, so
                                // this step can run on every pause.
                                notificationManager.createNotificationChannel(notificationChannel);
						notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
					}
				} else {
					notificationManager.cancel(NOTIFICATION_ID);
				}
			} catch (Exception e) { 
				AppStatus.log(this, "Exception:Mainservice:setNotification " + e.getMessage());
			} 
		}
}
