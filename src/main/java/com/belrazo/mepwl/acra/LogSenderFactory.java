/*
 * Gives the ACRA crash-reporting framework its report sender: each create call returns a new
 * LogReportSender bound to the given context, and the configuration argument goes unused.
 */
package com.belrazo.mepwl.acra;

import android.content.Context;

import androidx.annotation.NonNull;

import org.acra.config.ACRAConfiguration;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderFactory;

import crashreport.LogReportSender;

public class LogSenderFactory implements ReportSenderFactory {
    @Override
    public @NonNull
    ReportSender create(@NonNull Context context, @NonNull ACRAConfiguration config) {
        return new LogReportSender(context);
    }
}
