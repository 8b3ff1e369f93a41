package crashreport;

import android.content.Context;

import androidx.annotation.NonNull;

import com.belrazo.util.Log;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;

/**
 * Writes each crash report ACRA collects into the app's log, which the log report (LogReportHelper /
 * LogEmailSender) then carries.
 */
public class LogReportSender implements ReportSender {

    private static final String TAG = "LogReportSender";

    public LogReportSender(Context context) {
    }

    @Override
    public void send(@NonNull Context context, @NonNull CrashReportData report) {
        Log.e(TAG, "crash report: app version={}, android={}, phone={}\n{}",
                report.getProperty(ReportField.APP_VERSION_NAME),
                report.getProperty(ReportField.ANDROID_VERSION),
                report.getProperty(ReportField.PHONE_MODEL),
                report.getProperty(ReportField.STACK_TRACE));
    }
}
