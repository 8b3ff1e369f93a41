/*
 * Builds a log report email. The subject holds a timestamp, and the body lists the product name,
 * version, a fixed build number, device model and OS release. LogEmailSender receives both,
 * together with the caller's description.
 */
package app.helper;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.belrazo.mepsdk.R;

import java.text.SimpleDateFormat;

import app.util.LogEmailSender;

import core.AppContext;

public class LogReportHelper {
    public static void sendLogReportWithDescription(Activity activity, String description) {
        String versionName = "";
        final PackageManager pm = activity.getPackageManager();
        // The version comes from the package manager. When the lookup fails or yields an empty
        // name, a fixed fallback string is used, so the body never shows a blank version.
        try {
            PackageInfo packageInfo = pm.getPackageInfo(activity.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(versionName)) {
            versionName = "6.1.0";
        }

        // SimpleDateFormat formats the timestamp in the device's default time zone and locale.
        LogEmailSender.emailLogs(activity, "Examplesoft Production Logs At: "
                + (new SimpleDateFormat("MM-dd-yyyy HH:mm:ss.SSS")).format(System.currentTimeMillis()), String.format("Product Name: [%s]\n", AppContext.getString(R.string.belrazo_app_name))
                + String.format("Product Version: [%s]\n", versionName)
                + String.format("Product Build Number: [%s]\n", 221019)
                + String.format("Device: [%s]\n", Build.MODEL)
                + String.format("OS Version: [%s]\n", Build.VERSION.RELEASE), description);
    }

    public static void sendLogReport(Activity activity) {
        sendLogReportWithDescription(activity, null);
    }
}
