/*
 * Adapts the picker library's OnTimeSetListener to the local TimeSetListener through a
 * java.lang.reflect dynamic proxy. Every call is logged, but only onTimeSet with at least four
 * arguments is forwarded, with hour, minute and second read from positions 1 to 3.
 */
package app.util;

import com.belrazo.util.Log;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class TimeSetListenerProxy implements InvocationHandler {

    private TimeSetListener listener;

    public TimeSetListenerProxy(TimeSetListener listener) {
        this.listener = listener;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Log.i("TimeSetListenerProxy", "invoke: method=" + method);
        if ("onTimeSet".equals(method.getName())) {
            if (args.length > 3 && listener != null) {
                // A non-Integer argument becomes 0, so a null in the seconds slot gives second=0.
                int hour = args[1] instanceof Integer ? (int) args[1] : 0;
                int minute = args[2] instanceof Integer ? (int) args[2] : 0;
                int second = args[3] instanceof Integer ? (int) args[3] : 0;
                Log.i("TimeSetListenerProxy", "onTimeSet: hourOfDay={}, minute={}, second={}", hour, minute, second);
                listener.onTimeSet(hour, minute, second);
            }
        }
        return null;
    }

    /**
     * The returned object implements OnTimeSetListener and must be cast to that type before being
     * handed to the dialog.
     */
    public static Object createProxy(TimeSetListener listener) {
        return Proxy.newProxyInstance(TimeSetListenerProxy.class.getClassLoader(), new Class[]{
                        TimePickerDialog.OnTimeSetListener.class},
                new TimeSetListenerProxy(listener));
    }

    public interface TimeSetListener {
        void onTimeSet(int hourOfDay, int minute, int second);
    }
}
