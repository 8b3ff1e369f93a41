// Stand-in for the Icepick library (frankiesardo/icepick), which no reachable registry serves.
// Only the members the app calls; it looks up the generated "<Class>$$Icepick" injector like the
// library does.
package icepick;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Icepick {

    private static final Injector.Object<Object> NO_OP = new Injector.Object<>();
    private static final Map<Class<?>, Injector.Object<Object>> INJECTORS = new LinkedHashMap<>();

    private Icepick() {
    }

    public static <T> void restoreInstanceState(T target, Bundle state) {
        injectorFor(target.getClass()).restore(target, state);
    }

    public static <T> void saveInstanceState(T target, Bundle state) {
        injectorFor(target.getClass()).save(target, state);
    }

    @SuppressWarnings("unchecked")
    private static synchronized Injector.Object<Object> injectorFor(Class<?> cls) {
        Injector.Object<Object> injector = INJECTORS.get(cls);
        if (injector != null) {
            return injector;
        }
        try {
            Class<?> generated = Class.forName(cls.getName() + "$$Icepick", true, cls.getClassLoader());
            injector = (Injector.Object<Object>) generated.getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            Class<?> parent = cls.getSuperclass();
            injector = parent == null || parent.getName().startsWith("android.")
                    || parent.getName().startsWith("androidx.") || parent.getName().startsWith("java.")
                    ? NO_OP : injectorFor(parent);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Unable to create injector for " + cls.getName(), e);
        }
        INJECTORS.put(cls, injector);
        return injector;
    }
}
