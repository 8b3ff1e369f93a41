package app.notify;

import android.app.Service;

/**
 * Base of the service an app names to receive the SDK's pushes itself
 * (NotificationManager.useBuiltInPushNotification(serviceClassName)); BasePushIntentService is the SDK's.
 */
public abstract class PushServiceBase extends Service {
}
