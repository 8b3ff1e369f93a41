/*
 * Foreground service kept running while a meet is in progress. On creation it posts an ItemPayload
 * on the default EventBus and shows a low-priority ongoing notification that opens the meet
 * activity. On destruction it posts another payload with a different code. Starting it with the
 * END_MEET action stops it, and removing the app's task leaves the meet through LiveMeetManager.
 */
package com.belrazo.binder.ui.meet;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.belrazo.binder.ui.base.ResourcesCopy;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;
import meet.call.CallSessionManager;
import core.AppContext;
import app.payload.ItemPayload;

public class MeetService extends Service {
    private static final String logTag = MeetService.class.getSimpleName();

    private Resources customResources;

    @Override
    public Resources getResources() {
        // When no custom resources are set, each call wraps the base resources in a new
        // ResourcesCopy.
        return customResources == null ? new ResourcesCopy(super.getResources()) : customResources;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(logTag, "onCreate()");
        ItemPayload payload = new ItemPayload(146);
        EventBus.getDefault().post(payload);

        // The channel id is the app's channel prefix plus a fixed suffix, the same id
        // ScreenShareService uses for its notification.
        String channelId = AppContext.getChannelPrefix() + "$meet";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        builder.setPriority(Notification.PRIORITY_LOW);
        builder.setCategory(Notification.CATEGORY_SERVICE);
        builder.setSmallIcon(R.drawable.mx_notification_small_icon);
        builder.setColor(getResources().getColor(R.color.mxNotificationColor));
        builder.setContentTitle(getString(R.string.mx_notification_title));
        builder.setContentText(getString(R.string.Meet_In_Progress));
        Intent intent = new Intent(this, BinderNavigator.getActivityClass(4));
        // The call_type extra is added only when CallSessionManager holds a call session.
        if (CallSessionManager.getInstance().getCallSession() != null) {
            intent.putExtra("call_type", 0);
        }
        intent.putExtra("meet_foreground_notification", true);

        int flags;
        // FLAG_IMMUTABLE exists from API 23 onward, and newer Android versions reject a
        // PendingIntent without a mutability flag, so it is set whenever it is available.
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        else
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, flags));
        // A started foreground service must call startForeground promptly, so it is done in
        // onCreate with a fixed id.
        super.startForeground(-1001, builder.build());
    }

    @Override
    public void onDestroy() {
        Log.i(logTag, "onDestroy()");
        super.onDestroy();
        ItemPayload payload = new ItemPayload(147);
        EventBus.getDefault().post(payload);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(logTag, "onStartCommand(), intent={}", intent);
        if (intent != null) {
            String action = intent.getAction();
            if ("belrazo.intent.action.END_MEET".equals(action)) {
                super.stopSelf();
            }
        }
        // The return value comes from the base class, so restart behaviour after the service is
        // killed is the default one.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.i(logTag, "onTaskRemoved()");
        LiveMeetManager.getInstance().leaveMeet2(null);
    }
}
