/*
 * Counts elapsed time from a start point on the elapsed-realtime clock and pushes it as hours,
 * minutes and seconds to a TickListener. While running, a handler message repeats every second to
 * refresh the value. Each tick recomputes from the clock, so the shown time stays correct even if
 * messages arrive late. Instances come only from create().
 */
package app.util;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

public class Stopwatch {

    private Object[] argBuffer = new Object[1];

    private StringBuilder labelBuilder;

    private StringBuilder timeBuilder = new StringBuilder(8);

    private String label;

    private long hours;
    private long minutes;
    private long seconds;

    private long startTime;
    private boolean running;
    private boolean ticking;

    // refreshes the elapsed time once a second while ticking
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (ticking) {
                refreshElapsed(SystemClock.elapsedRealtime());
                // Message 2 is reposted only while ticking; removeMessages(2) in updateTicking
                // ends the chain.
                sendMessageDelayed(Message.obtain(this, 2), 1000);
            }
        }
    };

    /**
     * The start time is set to now, so elapsed begins at zero.
     */
    private Stopwatch() {
        setLabel(null);
        resetStartTime();
    }

    /**
     * Restarts counting from now and leaves the stopwatch stopped, so the listener sees zero until
     * start is called.
     */
    public void reset() {
        setStartTime(SystemClock.elapsedRealtime());
        stop();
    }

    private void resetStartTime() {
        startTime = SystemClock.elapsedRealtime();
        refreshElapsed(startTime);
    }

    public void setLabel(String label) {
        this.label = label;
        if (label != null) {
            if (labelBuilder == null) {
                labelBuilder = new StringBuilder(label.length() * 2);
            }
        }
    }

    /**
     * startTime must be on the SystemClock.elapsedRealtime() scale, since elapsed is measured
     * against that clock.
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
        refreshElapsed(SystemClock.elapsedRealtime());
    }

    public void start() {
        running = true;
        updateTicking();
    }

    public void stop() {
        running = false;
        updateTicking();
    }

    private void updateTicking() {
        // Acts only on a change, so calling start twice does not queue a second repeating message.
        if (ticking != running) {
            if (running) {
                refreshElapsed(SystemClock.elapsedRealtime());
                handler.sendMessageDelayed(Message.obtain(handler, 2), 1000);
            } else {
                handler.removeMessages(2);
            }

            ticking = running;
        }
    }

    private synchronized void refreshElapsed(long morLess) {
        // Integer division drops partial seconds, so 2999 ms counts as 2 s.
        long elapsed = (morLess - startTime) / 1000;
        updateElapsed(elapsed);
    }

    private void updateElapsed(long elapsed) {
        hours = 0;
        minutes = 0;
        seconds = 0;

        // For example, 3725 s gives 1 hour and 125 s remaining, then 2 minutes and 5 seconds.
        if (elapsed >= 3600) {
            hours = elapsed / 3600;
            elapsed -= hours * 3600;
        }

        if (elapsed >= 60) {
            minutes = elapsed / 60;
            elapsed -= minutes * 60;
        }

        seconds = elapsed;

        if (listener != null) {
            listener.onTick(hours, minutes, seconds);
        }
    }

    public static interface TickListener {

        public void onTick(long hours, long minutes, long seconds);
    }

    private TickListener listener;

    public void setListener(TickListener listener) {
        this.listener = listener;
        // A new listener gets the current values at once instead of waiting up to a second.
        if (listener != null) {
            listener.onTick(hours, minutes, seconds);
        }
    }

    public static Stopwatch create() {
        return new Stopwatch();
    }

    public long getStartTime() {
        return startTime;
    }
}
