/*
 * Opens an SMS or text-sharing screen prefilled with a message. With a recipient number it targets
 * that number; without one it sends plain text to the default SMS app, or to any app that accepts
 * shared text when no default is known.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;

import core.AppContext;

/**
 * SMS Util
 */
public class SmsUtil {

    /**
     * Only launches an activity; nothing is sent until the user confirms in the opened app.
     */
    public static void sendTextMessage(Context context, String txt, String toPhoneNum) {
        Intent smsIntent = null;
        if (!TextUtils.isEmpty(toPhoneNum)) {
            // The smsto: scheme with ACTION_SENDTO opens a messaging app addressed to that number,
            // and the body goes in the sms_body extra.
            Uri uri = Uri.parse("smsto:" + toPhoneNum);
            smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
            smsIntent.putExtra("sms_body", txt);
        } else {
            // The default package is looked up through the application context, not the passed
            // one; it may be null when no default SMS app is set.
            String appPackage = Telephony.Sms.getDefaultSmsPackage(AppContext.getContext());

            smsIntent = new Intent(Intent.ACTION_SEND);
            smsIntent.setType("text/plain");
            smsIntent.putExtra(android.content.Intent.EXTRA_TEXT, txt);
            // Without a package the intent is left open, so the system may offer every app that
            // handles text/plain.
            if (appPackage != null) {
                smsIntent.setPackage(appPackage);
            }
        }
        // Needed so the activity can start from a non-Activity context such as the application
        // context.
        smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(smsIntent);

    }

    /**
     * Passing null for the number takes the share branch, so no recipient is prefilled.
     */
    public static void sendText(Context context, String txt) {
        sendTextMessage(context, txt, null);
    }

}
