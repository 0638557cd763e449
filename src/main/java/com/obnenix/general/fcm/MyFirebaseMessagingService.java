/*
 * Shows Firebase Cloud Messaging pushes as system notifications that open Main, and reports
 * receipts and device tokens to a REST backend. onMessageReceived builds the notification from the
 * message's title and body and may swap in a downloaded picture. It ensures the channel exists on
 * Android O and later, posts the notification, then acknowledges the message by POST. Tokens
 * arrive through onNewToken, or through ensureInstall, which reads the current token on a
 * background thread. Both paths end in registerInstall, and every HTTP call runs on a thread of
 * its own, so callers return before any request completes.
 */
package com.obnenix.general.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.obnenix.general.Main;
import com.obnenix.general.R;
import com.obnenix.general.Util;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
	/**
	 * getNotification() is null for data-only messages, so title and body stay null and only the
	 * data map drives the extras, the picture and the receipt.
	 */
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		final RemoteMessage.Notification notification = remoteMessage.getNotification();
		final Map<String, String> data = remoteMessage.getData();
		final String title = notification != null ? notification.getTitle() : null;
		final String body = notification != null ? notification.getBody() : null;
		
		Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.icon);
		
		final Intent intent = new Intent(this, Main.class);
		// The url and tabCode values, either of which may be null, ride along as extras so Main
		// can open the pushed content when the notification is tapped.
		intent.putExtra("url", remoteMessage.getData().get("url"));
		intent.putExtra("tabCode", remoteMessage.getData().get("tabCode"));
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// FLAG_ONE_SHOT lets this PendingIntent be sent only once.
		final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT);
		// The channel ID must equal the one created below for Android O and later. BigTextStyle
		// lets a long body expand, and it is replaced by BigPictureStyle when a picture loads.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel_id")
			.setContentTitle(title)
			.setContentText(body)
			.setStyle(new NotificationCompat.BigTextStyle().bigText(body))
			.setAutoCancel(true)
			.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
			.setContentIntent(pendingIntent)
			.setContentInfo(title)
			.setLargeIcon(bm)
			.setColor(getResources().getColor(R.color.actionBar_background))
			.setLights(Color.GREEN, 1000, 300)
			.setDefaults(Notification.DEFAULT_VIBRATE)
			.setSmallIcon(R.drawable.notification);
		
		try {
			// A non-empty picture_url is downloaded and decoded on this thread. A
			// MalformedURLException is also an IOException, so a bad link, like a failed download,
			// keeps the text style and the notification still posts.
			String pictureUrl = data.get("picture_url");
			if (pictureUrl != null && !"".equals(pictureUrl)) {
				URL url = new URL(pictureUrl);
				Bitmap bigPicture = BitmapFactory.decodeStream(url.openConnection().getInputStream());
				builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bigPicture).setSummaryText(body));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Calling createNotificationChannel again with the same ID does not change the existing
		// channel's importance, lights or vibration, so repeating it on each message keeps the
		// first settings.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel("channel_id", "channel_name", NotificationManager.IMPORTANCE_DEFAULT);
			notificationChannel.setDescription("channel description");
			notificationChannel.setShowBadge(true);
			notificationChannel.canShowBadge();
			notificationChannel.enableLights(true);
			notificationChannel.setLightColor(Color.RED);
			notificationChannel.enableVibration(true);
			notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500});
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// A message with data alone has nothing to show
		if (notification != null) notificationManager.notify(0 /* ID of notification */, builder.build());
		
		try {
			// Only messages carrying pushNotificationId are acknowledged. The value is sent as a
			// string, e.g. 42 becomes "42".
			if (data.containsKey("pushNotificationId")) {
				JSONObject params = new JSONObject();
				params.accumulate("pushNotificationId", "" + data.get("pushNotificationId"));
				
				// post returns at once and does its work on a new thread, so its network errors
				// never reach this catch.
				post("https://results.sports-app.example/rest/app/pushReceived", params, this);
			}
		} catch(Exception e) {
			Log.e("FCM-Registered", "Error", e);
		}
	}
	
	/**
	 * The HTTP calls made by registerInstall leave this callback on their own threads.
	 */
	@Override
	public void onNewToken(String refreshedToken) {
		Log.d("FCM", "New regId: " + refreshedToken);
		registerInstall(refreshedToken, this);
	}
	
	/**
	 * Starts a registration without a token at hand. The listener reads the token on the thread
	 * that useInstanceId starts, and an exception from getResult on a failed task is caught, so no
	 * registration is sent.
	 */
	public static void ensureInstall(final Context context) {
		Log.d("FCM", "Ensuring install");
		useInstanceId(new OnCompleteListener<InstanceIdResult>() {
			@Override
			public void onComplete(@NonNull Task<InstanceIdResult> task) {
				try {
					registerInstall(task.getResult().getToken(), context);
				} catch(Exception e) {}
			}
		});
	}
	
	/**
	 * Sends two independent requests: a POST of device details to the install endpoint and a PUT
	 * of the token, with method FCM, to the push endpoint. Each runs on its own thread, so their
	 * order of arrival is not fixed.
	 */
	public static void registerInstall(String deviceToken, Context context) {
		String appPackageName = "CupApp_" + context.getResources().getString(R.string.cup_id);
		String deviceModel = Build.DEVICE;
		String deviceOSVersion = Build.VERSION.RELEASE;
		// ANDROID_ID goes out as deviceUuid, next to the app's own id from Util.getUUID.
		String deviceUuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		try {
			JSONObject params = new JSONObject();
			params.accumulate("uuid", Util.getUUID(context));
			params.accumulate("deviceUuid", deviceUuid);
			params.accumulate("deviceModel", deviceModel);
			params.accumulate("devicePlatform", "android");
			params.accumulate("deviceOSVersion", deviceOSVersion);
			params.accumulate("appPackageName", appPackageName);
			
			JSONObject pushChannelParams = new JSONObject();
			pushChannelParams.accumulate("pushToken", deviceToken);
			pushChannelParams.accumulate("pushMethod", "FCM");
			
			post("https://results.sports-app.example/rest/app/auth/install", params, context);
			put("https://results.sports-app.example/rest/app/push", pushChannelParams, context);
		} catch(Exception e) {
			Log.e("FCM-Registered", "Error", e);
		}
	}
	
	/**
	 * Task listeners added without an executor run on the main thread. The callback therefore
	 * hands the finished task, whether it succeeded or failed, to a new thread where the listener
	 * may block on network work.
	 */
	public static void useInstanceId(final OnCompleteListener<InstanceIdResult> listener) {
		FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
			@Override
			public void onComplete(@NonNull final Task<InstanceIdResult> result) {
				new Thread() {
					@Override
					public void run() {
						listener.onComplete(result);
					}
				}.start();
			}
		});
	}
	
	/**
	 * Each call gets a fresh thread and DefaultHttpClient and sends the JSON as application/json,
	 * with Util.getUUID in X-ObneNix-AppToken. Only the status line is logged, and the response
	 * body is not read.
	 */
	private static void post(final String url, final JSONObject jsonObjSend, final Context context) {
		new Thread() {
			public void run() {
				Log.d("ObneNix", "Post: " + url);
				try {
					
					HttpPost httpPostRequest = new HttpPost(new URI(url));
					httpPostRequest.setHeader("X-ObneNix-AppToken", Util.getUUID(context));
					StringEntity se = new StringEntity(jsonObjSend.toString(), "UTF8");
					httpPostRequest.setEntity(se);
					httpPostRequest.setHeader("Accept", "application/json");
					httpPostRequest.setHeader("Content-type", "application/json");
					
					HttpClient httpClient = new DefaultHttpClient();
					httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
					HttpResponse resp = httpClient.execute(httpPostRequest);
					Log.d("Status line", resp.getStatusLine().getStatusCode() + ":" + resp.getStatusLine().getReasonPhrase());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	/**
	 * Mirrors post with an HTTP PUT, and its catch covers IOException and URISyntaxException.
	 */
	private static void put(final String url, final JSONObject jsonObjSend, final Context context) {
		new Thread() {
			public void run() {
				Log.d("ObneNix", "Post: " + url);
				try {
					
					HttpPut httpPutRequest = new HttpPut(new URI(url));
					httpPutRequest.setHeader("X-ObneNix-AppToken", Util.getUUID(context));
					StringEntity se = new StringEntity(jsonObjSend.toString(), "UTF8");
					httpPutRequest.setEntity(se);
					httpPutRequest.setHeader("Accept", "application/json");
					httpPutRequest.setHeader("Content-type", "application/json");
					
					HttpClient httpClient = new DefaultHttpClient();
					httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
					HttpResponse resp = httpClient.execute(httpPutRequest);
					Log.d("Status line", resp.getStatusLine().getStatusCode() + ":" + resp.getStatusLine().getReasonPhrase());
				} catch (IOException e) {
					e.printStackTrace();
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}
