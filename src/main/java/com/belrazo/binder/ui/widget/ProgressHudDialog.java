/*
 * A non-cancelable dialog showing an elapsed mm:ss counter that restarts at 00:00 on every show.
 * The counter is a self-reposting Handler message: each tick bumps elapsedSeconds, updates the
 * text and schedules the next tick a second later. hide, dismiss and restartTimer remove pending
 * ticks to stop or reset the chain.
 */
package com.belrazo.binder.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;

import com.belrazo.mepsdk.R;

import timeutil.TimeFormatUtil;

public class ProgressHudDialog extends Dialog {
    private final static String TAG = ProgressHudDialog.class.getSimpleName();

    private static final int RECORD_DURATION_WHAT = 17;

    private long elapsedSeconds = 0;
    private TextView messageView;
    private Handler timerHandler;

    public ProgressHudDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        // A Handler built with no Looper argument binds to the constructing thread's Looper, so
        // the dialog must be created on a thread that has one, normally the main thread.
        initHandler(context);
    }

    public static ProgressHudDialog create(Context context) {
        ProgressHudDialog dialog = new ProgressHudDialog(context, R.style.ProgressHUD);
        dialog.setTitle("");
        // The content view must be set before setMessage, which looks up R.id.message in it.
        dialog.setContentView(R.layout.progress_hud_audio_record);
        dialog.setMessage("00:00");
        dialog.setCancelable(false);
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.dimAmount = 0.2f;
        dialog.getWindow().setAttributes(lp);
        return dialog;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        timerHandler.removeMessages(RECORD_DURATION_WHAT);
    }

    public void restartTimer() {
        // Clearing first keeps a second show from running two tick chains at once.
        timerHandler.removeMessages(RECORD_DURATION_WHAT);
        elapsedSeconds = 0;
        this.setMessage("00:00");
        timerHandler.sendMessageDelayed(timerHandler.obtainMessage(RECORD_DURATION_WHAT), 1000);
    }

    public void setMessage(CharSequence message) {
        if (messageView == null) {
            messageView = (TextView) findViewById(R.id.message);
        }

        messageView.setText(message);
    }

    @Override
    public void hide() {
        super.hide();
        timerHandler.removeMessages(RECORD_DURATION_WHAT);
    }

    @Override
    public void show() {
        super.show();
        restartTimer();
    }

    private void initHandler(Context context) {
        // ticks once per second and shows the elapsed time
        timerHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                elapsedSeconds++;
                // Passes milliseconds: after 75 ticks the value is 75000.
                setMessage(TimeFormatUtil.format(elapsedSeconds * 1000, "mm:ss"));
                timerHandler.sendMessageDelayed(timerHandler.obtainMessage(RECORD_DURATION_WHAT), 1000);
            }
        };
    }
}
