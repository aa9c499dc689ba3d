/*
 * Saves one cached audio map to a named file in the background and reports the outcome through
 * local broadcasts. Each start passes through onStartCommand, which on Android O and later makes
 * the service foreground with a low-importance notification and handles the cancel action. The
 * worker thread then runs onHandleIntent, which looks up the cache, saves it with a cancellable
 * task and broadcasts saved, cancelled or error. The task field and foreground flag are shared
 * between main-thread callbacks and the worker thread.
 */
package com.mivorio.dev241078.app226377;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

import unnamed.CacheCallbackTask;
import unnamed.CacheTask;
import android.support.v4.content.LocalBroadcastManager;

public class AudioCacheSaver extends IntentService
{
	public static final String EXTRA_FILENAME = "com.mivorio.dev241078.app226377.extra.FILENAME";
	public static final String ACTION_SAVED = "com.mivorio.dev241078.app226377.AudioCacheSaver.broadcast.SAVED";
	public static final String ACTION_CANCELLED = "com.mivorio.dev241078.app226377.AudioCacheSaver.broadcast.CANCELLED";
	public static final String ACTION_ERROR = "com.mivorio.dev241078.app226377.AudioCacheSaver.broadcast.ERROR";
	private static final String ACTION_CANCEL = "com.mivorio.dev241078.app226377.AudioCacheSaver.action.CANCEL";
	private static String channelId = "audio_cache";
	private static int notificationId = 2131296313;

	private LocalBroadcastManager broadcaster;

	private CacheTask task;
	/**
	 * Records whether startForeground was called, so that the later stopForeground calls only run
	 * while the service is actually foreground.
	 */
	private boolean isForeground;

	/**
	 * A constructor is required, and must call the super IntentService(String)
	 * constructor with a name for the worker thread.
	 */
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
		NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// The channel is created here because onCreate runs before the first onStartCommand,
			// which builds its foreground notification on this channel.
			NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.cache_channel_name), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			manager.createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy()
	{
		// Cancelling here lets a save still running on the worker thread see the cancellation
		// through its task.
		if (this.task != null)
		{
			this.task.cancel();
			this.task = null;
		}
		if (this.isForeground)
		{
			stopForeground(true);
			this.isForeground = false;
		}
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCache(filename);
		// A null or empty filename, or a filename with no cached map, is answered with an error
		// broadcast instead of a save.
		if (map == null || filename == null || filename.length() == 0)
		{
			// Nothing to do...
			Intent localIntent = new Intent();
			localIntent.setAction(ACTION_ERROR);
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Copying the request's extras, including the filename, lets receivers tell which save
			// the broadcast refers to.
			if (intent != null) localIntent.putExtras(intent.getExtras());
			this.broadcaster.sendBroadcast(localIntent);
			if (this.isForeground)
			{
				stopForeground(true);
				this.isForeground = false;
			}
			return;
		}

		// A new task is made for each request and kept in the field so that the cancel action and
		// onDestroy can reach it from the main thread.
		CacheTask task = new CacheCallbackTask();
		this.task = task;
		try
		{
			map.save(this, filename, task);
			// The save returns normally even when cancelled, so the task's flag decides whether to
			// broadcast cancelled or saved.
			if (task.isCancelled())
			{
				Intent localIntent = new Intent();
				localIntent.setAction(ACTION_CANCELLED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) localIntent.putExtras(intent.getExtras());
				this.broadcaster.sendBroadcast(localIntent);
			}
			else
			{
				// Broadcast saved event
				Intent localIntent = new Intent();
				localIntent.setAction(ACTION_SAVED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) localIntent.putExtras(intent.getExtras());
				this.broadcaster.sendBroadcast(localIntent);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();

			// Broadcast error event
			Intent localIntent = new Intent();
			localIntent.setAction(ACTION_ERROR);
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null) localIntent.putExtras(intent.getExtras());
			this.broadcaster.sendBroadcast(localIntent);
		}

		// The foreground state ends after every handled request, whatever its result.
		if (this.isForeground)
		{
			stopForeground(true);
			this.isForeground = false;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
													.setContentTitle(getString(R.string.cache_notification_title))
													.setContentText("")
													.setCategory(Notification.CATEGORY_SERVICE)
													.setSmallIcon(R.drawable.notification_icon)
													.setShowWhen(false)
													.build();

				this.isForeground = true;
				// Run as a foreground service
				startForeground(notificationId, notification);
			}

			final String action = intent.getAction();
			// The cancel action stops a running save and the whole service at once, without
			// waiting for the queued work.
			if (action != null && action.equals(ACTION_CANCEL))
			{
				// Cancel the running task and stop the service
				if (this.task != null) this.task.cancel();
				stopForeground(true);
				this.isForeground = false;
				stopSelf();
			}
		}

		// The superclass queues the intent for onHandleIntent on the worker thread, and this
		// includes cancel intents.
		return super.onStartCommand(intent, flags, startId);
	}
}
