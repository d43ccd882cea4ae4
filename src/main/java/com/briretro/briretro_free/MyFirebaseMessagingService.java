/*
 * Turns each incoming Firebase data message into a status-bar notification. onMessageReceived
 * reads title, message and trip_url from the data map and passes them to sendNotification.
 * sendNotification picks an icon and a channel from the title, creates the channel through
 * setupChannels, and posts the notification under a random id. An empty trip_url makes taps open
 * Mapapalv2Activity; any other value is parsed as a URI and opened with ACTION_VIEW.
 * sendNotification assigns the shared notificationManager field before calling setupChannels,
 * which skips channel creation while that field is still null.
 */
package com.briretro.briretro_free;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
	private static final String ADMIN_CHANNEL_ID = "admin_channel";
	private static final String CHANNEL_ID = "briretro_app";

	private static final String IMAGE_URL_EXTRA = "imageUrl";
	private static final String NOTIFICATION_ID_EXTRA = "notificationId";
	/**
	 * Null until the first sendNotification call fetches it, and setupChannels depends on it
	 * having been set first.
	 */
	private NotificationManager notificationManager;

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		// Each field is prefixed with "" so a missing title or message becomes the text "null"
		// rather than a null reference; a missing trip_url becomes "", so a message without it
		// opens the app instead of a link.
		sendNotification("" + remoteMessage.getData().get("title"), "" + remoteMessage.getData().get("message"),
				"" + remoteMessage.getData().getOrDefault("trip_url", ""));
	}

	/**
	 * Opens an HTTP connection to the URL and decodes the response body into a bitmap. Any
	 * exception, such as a malformed URL or a network error, is printed and yields null, and
	 * BitmapFactory also returns null when the bytes are not an image.
	 */
	public Bitmap getBitmapfromUrl(String imageUrl) {
		try {
			URL url = new URL(imageUrl);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(input);
			input.close();
			connection.disconnect();
			return bitmap;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Creates the channel with the given id at high importance, with a red light, vibration and
	 * the pos_found raw sound. Android keeps a channel's sound and importance from its first
	 * creation, so changing them here only affects devices where the channel does not exist yet.
	 */
	private void setupChannels(String adminChannelId) {
		Uri soundUri0 = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.pos_found);

		CharSequence adminChannelName = getString(R.string.btnStarttrip);
		String adminChannelDescription = "Briretro";

		NotificationChannel adminChannel;
		adminChannel = new NotificationChannel(adminChannelId, adminChannelName, NotificationManager.IMPORTANCE_HIGH);
		adminChannel.setDescription(adminChannelDescription);
		adminChannel.enableLights(true);
		adminChannel.setLightColor(Color.RED);
		adminChannel.setSound(soundUri0, null);
		adminChannel.enableVibration(true);

		if (notificationManager != null) {
			notificationManager.createNotificationChannel(adminChannel);
		}

	}

	/**
	 * Every failure is logged and swallowed, so a bad payload shows no notification and raises no
	 * error.
	 */
	private void sendNotification(String title, String messageBody, String imageUri) {

		try {

			// Android vibration pattern in milliseconds: wait 0, vibrate 100, pause 100, vibrate
			// 300.
			long[] vibrate = new long[] { 0, 100, 100, 300 };

			Random ran = new Random();
			// nextInt(3961) yields 0 to 3960, so nid ranges from 40 to 4000; for example, r = 0
			// gives 40. Distinct ids make each message a separate notification, while a repeated
			// id replaces the earlier one.
			int r = ran.nextInt(3961);
			int nid = r + 40;

			String channelId = ADMIN_CHANNEL_ID;

			int symbol;

			// Matching "rip running" covers both "Trip running" and "trip running". Those titles
			// go to the briretro_app channel; all others use admin_channel.
			if (title.contains("rip running")) {
				symbol = R.drawable.notify_trip;
				channelId = CHANNEL_ID;
			}
			else
				symbol = R.drawable.push;

			Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.pos_found);

			// Only an exactly empty string takes this branch; a missing trip_url arrives as "".
			if (imageUri.equals("")) {

				Intent notificationIntent = new Intent(this, Mapapalv2Activity.class);

				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Request code 0 and an intent with no extras are the same for every notification,
				// so all of them can share one PendingIntent.
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
						PendingIntent.FLAG_IMMUTABLE);

				notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

				Intent resultIntent = new Intent(this, Mapapalv2Activity.class);
				resultIntent.putExtra(NOTIFICATION_ID_EXTRA, nid);
				// Request code nid + 1 (41 to 4001) keeps this PendingIntent apart from others
				// with an equal intent, so its notificationId extra belongs to this notification
				// and not an earlier one.
				PendingIntent pendingIntent1 = PendingIntent.getActivity(this, nid + 1, resultIntent,
						PendingIntent.FLAG_IMMUTABLE);

				// Building notification using Notification Builder

				setupChannels(channelId);

				NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
						.setSmallIcon(symbol) // notification icon
						.setContentTitle(title) // title for notification
						.setStyle(new NotificationCompat.BigPictureStyle()
								.setSummaryText(messageBody)).setContentText(messageBody)// message for
						// notification
						.setAutoCancel(false)
						.setVibrate(vibrate).setSound(soundUri).addAction(R.drawable.icon,
								getString(R.string.btnStarttrip), pendingIntent1)
						.setContentIntent(contentIntent);

				notificationManager.notify(nid, notificationBuilder.build());

			}

			else {

				Uri uri = Uri.parse(imageUri);
				final Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
				Intent notificationIntent = new Intent(this, Mapapalv2Activity.class);

				notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				// The view intent carries the URL as its data, so different URLs give distinct
				// PendingIntents even with request code 0. This one serves as both the tap action
				// and the action button, whose label is the URL text itself.
				PendingIntent pendingIntent2 = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

				PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
						PendingIntent.FLAG_IMMUTABLE);

				Intent resultIntent = new Intent(this, Mapapalv2Activity.class);
				resultIntent.putExtra(NOTIFICATION_ID_EXTRA, nid);
				PendingIntent pendingIntent1 = PendingIntent.getActivity(this, nid + 1, resultIntent,
						PendingIntent.FLAG_IMMUTABLE);

				// Building notification using Notification Builder
				notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

				setupChannels(channelId);
				NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
						.setSmallIcon(symbol) // notification icon
						.setContentTitle(title) // title for notification
						.setStyle(new NotificationCompat.BigPictureStyle().setSummaryText(messageBody))
						.setContentText(messageBody).setAutoCancel(false).setVibrate(vibrate).setSound(soundUri)
						.addAction(R.drawable.icon, imageUri, pendingIntent2).setContentIntent(pendingIntent2);

				notificationManager.notify(nid, notificationBuilder.build());

			}
		} catch (Exception e) { e.printStackTrace(); }
	}
}
