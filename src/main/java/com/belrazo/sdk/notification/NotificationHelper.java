package com.belrazo.sdk.notification;

import android.content.Intent;

import app.notify.NotificationController;

/**
 * Helpers for the SDK's push notifications.
 */
public final class NotificationHelper {
    private NotificationHelper() {
    }

    /**
     * A privacy push ("is_privacy" = "true", any case) hides who sent it; its real keys come as original_*.
     */
    public static boolean isPrivacyMessage(Intent intent) {
        return intent != null && "true".equalsIgnoreCase(intent.getStringExtra("is_privacy"));
    }

    /**
     * Removes the status bar notifications of a binder (its chat is open).
     */
    public static void clearNotificationByBinderId(String binderId) {
        NotificationController.getInstance().cancelForBinder(binderId);
    }
}
