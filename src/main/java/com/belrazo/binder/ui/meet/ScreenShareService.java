/*
 * Foreground service that holds a MediaProjection for screen sharing. Each start command posts a
 * foreground notification and, if an intent is present, turns its result_code and data extras into
 * a projection stored in a field. Bound clients get the service through ScreenShareBinder and read
 * the projection with getMediaProjection. That projection stays null until a start with an intent
 * on API 21 or later.
 */
package com.belrazo.binder.ui.meet;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import core.AppContext;

/**
 * @ingroup ScreenShareService
 *
 * Used to show foreground notification when share screen is running.
 */
public class ScreenShareService extends Service {
    private MediaProjection mediaProjection;

    private void showForegroundNotification() {
        String channelId = AppContext.getChannelPrefix() + "$meet";
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId).setContentIntent(PendingIntent.getActivity(this, 0, new Intent(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)).setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher)).setContentTitle(getString(R.string.app_name)).setSmallIcon(R.drawable.mx_notification_small_icon).setColor(getResources().getColor(R.color.mxNotificationColor)).setContentText(getString(R.string.screen_is_sharing)).setWhen(System.currentTimeMillis()).build();
        notification.defaults = Notification.DEFAULT_SOUND;

        // The notification id is the current time truncated to int, so each start uses a
        // time-derived id rather than a fixed one.
        int id = (int) System.currentTimeMillis();
        startForeground(id, notification);
    }

    @Override
    public void onCreate() {
        Log.i("ScreenShareService", "onCreate()");
        super.onCreate();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onDestroy() {
        Log.i("ScreenShareService", "onDestroy()");
        super.onDestroy();
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ScreenShareBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("ScreenShareService", "onStartCommand() intent={}", intent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The notification is posted before the projection is obtained, because recent Android
            // versions only grant a media projection to a running foreground service.
            showForegroundNotification();
            if (intent != null) {
                int resultCode = intent.getIntExtra("result_code", -1);
                Intent data = intent.getParcelableExtra("data");
                MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);
            }
        }
        // START_STICKY lets the system restart the service after it is killed, with a null intent,
        // which the null check above covers; in that case no projection is created.
        return START_STICKY;
    }

    public MediaProjection getMediaProjection() {
        return mediaProjection;
    }

    public class ScreenShareBinder extends Binder {
        public ScreenShareService getService() {
            return ScreenShareService.this;
        }
    }
}
