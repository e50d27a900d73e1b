/*
 * Holds app-wide state for the phone side. It caches the REST clients and device id, posts the
 * photo-count notification, and relays camera status and gallery thumbnails to a paired watch
 * through the Wearable message and data APIs. Gallery work runs on ThumbnailLoader background
 * tasks: a full load fills galleryPaths in onPostExecute, which then triggers a preview thumbnail
 * and a gallery command. Commands from the watch enter through showMessage and run on the camera
 * screen's UI thread when that screen is set. apiClient, wearNode and the flags are shared with
 * helper runnables and callbacks that receive this instance.
 */
package com.obvirix.snapclap;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.Log;

import com.obvirix.snapclap.gallery.PhotoGallery;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AcraApplication extends Application implements CameraViewCallbacks
{
	private static ISnapClapApi snapClapApi;
	private static String androidId;
	private static IVisionApi visionApi;
	CameraScreenActivity cameraActivity;
	GoogleApiClient apiClient;
	Node wearNode;
	boolean googleConnected;
	boolean connecting;
	boolean wearConnected;
	boolean ready;
	/**
	 * Reused by BitmapUtils.encodeAllToBase64 for each gallery encode; loadGallery queues those
	 * tasks on the serial executor, so they take turns with it.
	 */
	final ByteArrayOutputStream buffer = new ByteArrayOutputStream(2048);
	MessageApi.MessageListener messageListener = new WearMessageListener(this);
	private int thumbSize;
	private String[] galleryPaths;

	/**
	 * Cancels every notification first, then posts one with id 10, so repeated calls replace
	 * rather than stack it; for example, 5 photos gives the text "5 " followed by the photos
	 * string.
	 */
	static void showNotification(Context context)
	{
		final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
		notificationManager.cancelAll();

		final int photoCount = PhotoGallery.getPhotoCount(context);
		final String msg = String.format(Locale.UK, "%d %s", photoCount, context.getString(R.string.photos));

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
		Intent intent = new Intent("com.example.snapclap.CAMERA_PREVIEW");
		PendingIntent showCameraPendingIntent =  PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notificationBuilder.addAction(R.drawable.ic_action_done, context.getString(R.string.actionStartCamera), showCameraPendingIntent);

		notificationBuilder.setContentTitle(context.getString(R.string.app_name));
		Intent galleryIntent = new Intent("com.example.snapclap.SHOW_GALLERY");
		// Both pending intents use request code 1, but their intents have different actions, so
		// they stay separate.
		PendingIntent showGalleryPendingIntent =  PendingIntent.getActivity(context, 1, galleryIntent, 0);
		notificationBuilder.setContentIntent(showGalleryPendingIntent);
		notificationBuilder.setContentText(msg);
		notificationBuilder.setSmallIcon(R.drawable.ic_snapclap2);
		// Keeps the notification on the phone instead of bridging it to a connected watch.
		notificationBuilder.setLocalOnly(true);
		notificationBuilder.setTicker(msg + " in Snap Clap library");
		android.app.Notification notification = notificationBuilder.build();

		notificationManager.notify(10, notification);
	}

	@Override
	public final void onCreate()
	{
		super.onCreate();
		// Below Marshmallow the gallery is loaded at startup. From Marshmallow on, the camera
		// screen loads it once it has the permissions.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			loadGallery(null);
		}
	}

	public static void logErrorWithCause(String tag, String msg, Throwable err)
	{
		Log.e(tag, msg, err);
	}

	public static void logError(String tag, String msg)
	{
		Log.e(tag, msg);
	}

	/**
	 * Built once on first call and reused afterwards; the base URL can be overridden with the
	 * system property snapclap.vision.url, and every request passes through VisionAuthInterceptor.
	 */
	public static IVisionApi getVisionApi()
	{
		if (visionApi == null)
		{
			Retrofit retrofit = new Retrofit.Builder()
					.baseUrl(System.getProperty("snapclap.vision.url", "https://vision.googleapis.com"))
					.addConverterFactory(GsonConverterFactory.create())
					.client(new OkHttpClient.Builder().addInterceptor(new VisionAuthInterceptor()).build())
					.build();

			visionApi = retrofit.create(IVisionApi.class);
		}
		return visionApi;
	}

	/**
	 * Same lazy pattern as getVisionApi, using the property snapclap.account.url and
	 * SnapClapAuthInterceptor.
	 */
	public static ISnapClapApi getSnapClapApi()
	{
		if (snapClapApi == null)
		{
			Retrofit retrofit = new Retrofit.Builder()
					.baseUrl(System.getProperty("snapclap.account.url", "https://account.photo-service.example"))
					.addConverterFactory(GsonConverterFactory.create())
					.client(new OkHttpClient.Builder().addInterceptor(new SnapClapAuthInterceptor()).build())
					.build();

			snapClapApi = retrofit.create(ISnapClapApi.class);
		}
		return snapClapApi;
	}

	static void clearWearState(AcraApplication app)
	{
		// Forgets the watch found or connected before, so the next connection starts clean.
		app.wearNode = null;
		app.wearConnected = false;
		app.ready = false;
	}

	/**
	 * The context is read only on the first call; later calls return the cached value.
	 */
	static String getAndroidId(Context context)
	{
		if (androidId == null)
		{
			androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return androidId;
	}

	/**
	 * Avoids repeating the maker: maker "Acme" with model "Acme X1" gives "Acme X1", while model
	 * "X1" gives "Acme X1" too.
	 */
	static String getDeviceName()
	{
		final String manufacturer = Build.MANUFACTURER;
		final String modelName = Build.MODEL;
		if (!modelName.startsWith(manufacturer))
		{
			return manufacturer + ' ' + modelName;
		}
		return modelName;
	}

	/**
	 * The await blocks until delivery finishes, so callers off the worker path go through
	 * MessageSender. A null message is sent as "0", and only messages under 120 characters are
	 * logged.
	 */
	private static void sendMessage(GoogleApiClient apiClient, String nodeId, String message)
	{
		if (apiClient.isConnected())
		{
			// Send a message to the given node and wait for the result
			if (message == null || message.length() < 120)
			{
				Log.v("AcraApplication", "SEND " + message);
			}
			Wearable.MessageApi.sendMessage(apiClient, nodeId, "/action", (message == null ? "0" : message).getBytes()).await();
		}
	}

	@Override
	public final boolean isBusy()
	{
		// True only once a watch node is known and setRecording(true) has been called.
		return wearNode != null && wearConnected;
	}

	@Override
	public final void showStatus(int device, String status)
	{
		if (wearNode != null)
		{
			// Device 2 sends on the calling thread and waits; any other value hands the send to a
			// MessageSender on the thread pool.
			if (device == 2)
			{
				sendMessage(apiClient, wearNode.getId(), status);
			}
			else
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					new MessageSender().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, apiClient, wearNode.getId(), status);
				}
				else
				{
					new MessageSender().execute(apiClient, wearNode.getId(), status);
				}
			}
		}
	}

	final void refreshPhotoCount()
	{
		sendPhotoCount(PhotoGallery.getPhotoCount(this));
	}

	final void sendPhotoCount(int count)
	{
		if (apiClient != null && apiClient.isConnected())
		{
			Log.v("AcraApplication", "TO WEAR PHOTOS COUNT = " + Integer.toString(count));
			PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/count");
			// For example, a count of 3 is stored as "3 photos" under the key photos_count at path
			// /count.
			dataMapRequest.getDataMap().putString("photos_count", String.format(Locale.UK, "%d photos", count));
			PutDataRequest request = dataMapRequest.asPutDataRequest();
			Wearable.DataApi.putDataItem(apiClient, request).setResultCallback(new DataItemResultCallback(this));
			dataMapRequest.getDataMap().clear();
		}
	}

	@Override
	public void onLowMemory()
	{
		logVerbose("onLowMemory");
		super.onLowMemory();
	}

	static void logVerbose(String msg)
	{
		Log.v("AcraApplication", msg);
	}

	@Override
	public final void setRecording(boolean status)
	{
		wearConnected = status;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	final void loadThumbnails()
	{
		// Zero means the size has not been read yet; it is read once and kept.
		if (thumbSize == 0)
		{
			thumbSize = getBaseContext().getResources().getDimensionPixelSize(R.dimen.galleryBtnSize);
		}
		// The empty-string first argument tells ThumbnailLoader to load one bitmap for the last
		// image at thumbSize and publish it as the preview.
		if (galleryPaths != null && galleryPaths.length > 0)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				new ThumbnailLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", PhotoGallery.getLastImageId(), thumbSize);
			}
			else
			{
				new ThumbnailLoader().execute("", PhotoGallery.getLastImageId(), thumbSize);
			}
		}
	}

	@Override
	public final void setPreviewBitmap(Bitmap bitmap)
	{
		if (cameraActivity != null)
		{
			cameraActivity.setAvatarBitmap(bitmap);
		}
	}

	@Override
	public final void showMessage(String message)
	{
		// The first character selects the command: 'G' gallery request, 'F' photo count
		char commandChar = message.charAt(0);
		if (cameraActivity == null)
		{
			if (commandChar == 'G')
			{
				handleGalleryRequest(message);
			}
			else if (commandChar == 'F')
			{
				sendPhotoCount(PhotoGallery.getPhotoCount(this));
			}
		}
		else
		{
			cameraActivity.runOnUiThread(new CommandRunnable(this, commandChar, message));
		}
	}

	final void handleGalleryRequest(String command)
	{
		// Only commands starting with "Gallery" load a burst, and the lookup uses the paths cached
		// by a previous full load.
		if (command.startsWith("Gallery"))
		{
			loadGallery(PhotoGallery.loadBurst(command, galleryPaths));
		}
	}

	final void loadGallery(String[] data)
	{
		// Null asks for a full thumbnail list, and a non-empty array asks for those items to be
		// encoded and sent; an empty array starts nothing.
		if (data == null || data.length > 0)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				new ThumbnailLoader().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Object[]) data);
			}
			else
			{
				new ThumbnailLoader().execute((Object[]) data);
			}
		}
	}

	final void connectGoogleApi()
	{
		// The connecting flag and isConnecting together stop a second ConnectRunnable thread from
		// starting while one is still in progress.
		if (apiClient.isConnected())
		{
			Log.v("AcraApplication", "ALREADY CONNECTED");
			googleConnected = true;
		}
		else if (!apiClient.isConnecting() && !connecting)
		{
			Log.v("AcraApplication", "createGoogleApiClient - CONNECT");
			new Thread(new ConnectRunnable(this)).start();
		}
	}

	/**
	 * The first parameter picks the mode: null means list all thumbnails and return them, an empty
	 * string means publish one preview bitmap, and anything else means encode the parameters and
	 * stream them to the watch.
	 */
	private final class ThumbnailLoader extends AsyncTask<Object, Object, String[]>
	{
		@Override
		protected final String[] doInBackground(final Object... params)
		{
			logVerbose("Thumb LOAD ");
			String[] thumbPath = null;
			if (params == null || params[0] == null)
			{
				thumbPath = PhotoGallery.loadThumbnails(AcraApplication.this);
			}
			else
			{
				if (params[0] instanceof String && TextUtils.isEmpty((String) params[0]))
				{
					publishProgress(BitmapUtils.loadThumbnail(AcraApplication.this, (Integer) params[1], (Integer) params[2], true));
				}
				else if (params.length > 0)
				{
					final String[] paths = BitmapUtils.encodeAllToBase64(buffer, params);
					if (paths.length > 0)
					{
						logVerbose("GALLERY THUMBS TO BE SENT");
						// A header carrying the count comes first so the watch knows how many
						// entries follow; three paths send "Gallery3" and then three messages.
						showStatus(2, "Gallery" + paths.length);
						for (String path : paths)
						{
							showStatus(2, path);
						}
						// Marks the end of the batch; with no camera screen, 'P' matches no branch
						// in showMessage and is dropped.
						showMessage("P");
					}
				}
			}
			return thumbPath;
		}

		@Override
		protected final void onPostExecute(final String[] path)
		{
			super.onPostExecute(path);
			if (path != null)
			{
				// Caches the list for later burst lookups, issues a gallery command, then requests
				// the preview thumbnail, which needs galleryPaths to be non-empty.
				galleryPaths = path;
				showMessage("Gallery0");
				loadThumbnails();
			}
		}

		@Override
		protected final void onProgressUpdate(final Object... objects)
		{
			super.onProgressUpdate(objects);
			// A bitmap comes from the single-thumbnail mode; otherwise the value is a path array,
			// sent like the batch in doInBackground.
			if (objects[0] instanceof Bitmap)
			{
				setPreviewBitmap((Bitmap) objects[0]);
			}
			else
			{
				final String[] paths = (String[]) objects[0];
				final int length = paths == null ? 0 : paths.length;
				if (length > 0)
				{
					logVerbose("GALLERY THUMBS TO BE SENT");
					showStatus(2, "Gallery" + paths.length);
					for (String path : paths)
					{
						showStatus(2, path);
					}
					showMessage("P");
				}
			}
		}
	}

	private final class MessageSender extends AsyncTask<Object, Object, Object>
	{
		@Override
		protected final Object doInBackground(final Object[] args)
		{
			// The argument order matches the one showStatus uses: client, node id, then message.
			sendMessage((GoogleApiClient) args[0], (String) args[1], (String) args[2]);
			return null;
		}
	}
}
