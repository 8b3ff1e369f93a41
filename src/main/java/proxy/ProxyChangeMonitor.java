/*
 * Watches for Android proxy-change broadcasts and passes each one to a single listener. create
 * builds the monitor, start registers a receiver on the application context, and stop unregisters
 * it. Between those calls every PROXY_CHANGE intent leads to onProxyChanged, unless the listener
 * is null.
 */
package proxy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class ProxyChangeMonitor {

    private Context context;

    private ProxyChangeReceiver receiver;

    private ProxyChangeListener listener;

    public static ProxyChangeMonitor create(Context context, ProxyChangeListener listener) {
        ProxyChangeMonitor monitor = new ProxyChangeMonitor(context);
        monitor.listener = listener;
        return monitor;
    }

    private ProxyChangeMonitor(Context context) {
        this.context = context;
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onProxyChanged();
        }
    }

    private void registerReceiver() {
        // Makes repeated start calls harmless: only one receiver is registered until stop clears
        // it.
        if (receiver != null) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PROXY_CHANGE");
        receiver = new ProxyChangeReceiver();
        // The application context is used for both register and unregister, so both refer to the
        // same registration even when the given context is an activity.
        context.getApplicationContext().registerReceiver(receiver, filter);
    }

    public void start() {
        registerReceiver();
    }

    public void stop() {
        if (receiver != null) {
            context.getApplicationContext().unregisterReceiver(receiver);
            // Clearing the field lets a later start register a new receiver.
            receiver = null;
        }
    }

    private class ProxyChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("android.intent.action.PROXY_CHANGE")) {
                notifyListener();
            }
        }
    }

    public interface ProxyChangeListener {
        void onProxyChanged();
    }
}
