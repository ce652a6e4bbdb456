/*
 * Posts and removes the single media notification (id 1) for the current track. Its buttons start
 * MediaPlayerService with that service's ACTION_* strings. notifyPlayAction and notifyPauseAction
 * only choose the middle button and then share one builder routine. Missing art is fetched
 * asynchronously, and the fetched image is reposted only if its builder is still the latest one.
 */
package com.jalnolin.joy.player;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationCompat.Action;
import android.support.v4.app.NotificationCompat.Builder;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.NotificationCompat.MediaStyle;

import com.jalnolin.joy.activity.MainActivity;
import com.jalnolin.joy.log.Log;
import com.jalnolin.joy.utils.AlbumArtCache;
import com.jalnolin.melody.R;

public class NotificationHandler {

	private String TAG = NotificationHandler.class.getName();
	
	private static NotificationHandler instance = null;
	// The builder of the notification posted last; null once it is cancelled.
	private Builder latestBuilder;
	
	private NotificationHandler() {}
	
	/**
	 * Creates the single instance lazily on the first call.
	 */
	public static NotificationHandler getInstance() {

		if (instance == null)
	         instance = new NotificationHandler();
        return instance;
	}
	
	/**
	 * Removes notification id 1 and clears latestBuilder, so an art fetch still running sees a
	 * different builder and does not repost.
	 */
	public void cancelNotifications(Context context)
	{
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(1);
		latestBuilder = null;
	}

	/**
	 * Posts the notification with a Pause button that sends ACTION_PAUSE; notifyPauseAction posts
	 * a Play button that sends ACTION_PLAY instead.
	 */
	public void notifyPlayAction(Context context)
	{
		Action action = generateAction(context, R.drawable.pause, "Pause", MediaPlayerService.ACTION_PAUSE);
		notify(context, action);
	}

	public void notifyPauseAction(Context context)
	{
		Action action = generateAction(context, R.drawable.play, "Play",  MediaPlayerService.ACTION_PLAY);
		notify(context, action);
	}

	/**
	 * Nothing is posted when there is no current track. Tapping the notification opens
	 * MainActivity, reusing the existing instance if it is already on top.
	 */
	private void notify(Context context, Action action)
	{
		MediaStyle style = new MediaStyle();
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Intent resultIntent = new Intent(context, MainActivity.class);
		resultIntent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 1, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);


		CurrentTrack currentTrack = PlayerManager.getInstance().getCurrentTrack();

		if (currentTrack != null)
		{
			Builder mBuilder = new android.support.v7.app.NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.notification_white_icon)
					.setContentTitle(currentTrack.getPlaying())
					.setContentText(currentTrack.getArtist())
					.setOngoing(true)
					.setColor(getColor(context))
					.setContentIntent(resultPendingIntent)
					.setStyle(style);


			String uri = null;
			Bitmap image = currentTrack.getBitmapImage();
			// With no bitmap a placeholder is shown and the art is fetched from the URL. The
			// callback reposts id 1 with the fetched image, unless a newer notify or a cancel came
			// first.
			if (image == null){
				uri = currentTrack.getImageUrl();
				image = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.notification_white_icon);
			}
			mBuilder.setLargeIcon(image);

			// The button layout follows the skip rights. With both allowed, Previous, the toggle
			// and Next all appear in compact view. With only next allowed, the toggle and Next
			// appear. In every other case, including previous allowed without next, only the
			// toggle appears.
			if (currentTrack.skipToNextTrackAllowed() && currentTrack.skipToPreviousTrackAllowed()) {
				mBuilder.addAction(generateAction(context, R.drawable.previous, "Previous", MediaPlayerService.ACTION_PREVIOUS));
				mBuilder.addAction(action);
				mBuilder.addAction(generateAction(context, R.drawable.next, "Next", MediaPlayerService.ACTION_NEXT));
				style.setShowActionsInCompactView(0,1,2);
			} else if (currentTrack.skipToNextTrackAllowed()) {
				mBuilder.addAction(action);
				mBuilder.addAction(generateAction(context, R.drawable.next, "Next", MediaPlayerService.ACTION_NEXT));
				style.setShowActionsInCompactView(0,1);
			} else {
				mBuilder.addAction(action);
				style.setShowActionsInCompactView(0);
			}

			// Set before the fetch starts, so the identity check in the fetch callback matches
			// this builder.
			latestBuilder = mBuilder;
			if (uri != null) {
				fetchBitmapFromURLAsync(mNotificationManager, uri, mBuilder);
			}

			mNotificationManager.notify(1, mBuilder.build());
		}
	}

	/**
	 * API 23 and later read the color through ContextCompat; older versions use the Resources
	 * method.
	 */
	private int getColor(Context context) {
		int colorValue = 0;
		if (Build.VERSION.SDK_INT >= 23) {
			colorValue = ContextCompat.getColor(context, R.color.joy_new_color);
		} else {
			colorValue = context.getResources().getColor(R.color.joy_new_color);
		}
		return colorValue;
	}

	private void fetchBitmapFromURLAsync(final NotificationManager mNotificationManager, String bitmapUrl, final Builder builder){
		AlbumArtCache.getInstance().fetch(bitmapUrl, new AlbumArtCache.FetchListener() {
			@Override
			public void onFetched(String artUrl, Bitmap bitmap) {
				if (builder != latestBuilder)
					return;
				Log.d(TAG, "fetchBitmapFromURLAsync: set bitmap to " + artUrl);
				builder.setLargeIcon(bitmap);
				mNotificationManager.notify(1, builder.build());
			}
		});
	}

	/**
	 * Builds a button that starts MediaPlayerService with the given action. All buttons share
	 * request code 1, but their intents differ by action, so each keeps its own PendingIntent.
	 * FLAG_UPDATE_CURRENT refreshes the extras of a matching PendingIntent that already exists.
	 */
	private Action generateAction(Context context, int icon, String text, String action)	{
		Intent intent = new Intent(context, MediaPlayerService.class);
		intent.setAction(action);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		return new Action.Builder(icon, text, pendingIntent).build();
	}
}
