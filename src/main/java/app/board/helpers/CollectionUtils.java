package app.board.helpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Null-safe collection helpers.
 */
public class CollectionUtils {

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    public static <T> boolean isEmpty(T[] a) {
        return a == null || a.length == 0;
    }

    /** First element, or null when there is none. */
    public static <T> T first(Collection<T> c) {
        return isEmpty(c) ? null : c.iterator().next();
    }

    @SafeVarargs
    public static <T> ArrayList<T> arrayListOf(T... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    @SafeVarargs
    public static <T> List<T> asList(T... items) {
        return Arrays.asList(items);
    }

    /** A new modifiable copy; null gives an empty list. */
    public static <T> List<T> copyList(Collection<? extends T> c) {
        return c == null ? new ArrayList<T>() : new ArrayList<T>(c);
    }

    public static int[] toIntArray(Collection<Integer> c) {
        if (c == null) {
            return new int[0];
        }
        int[] result = new int[c.size()];
        int i = 0;
        for (Integer v : c) {
            result[i++] = v == null ? 0 : v;
        }
        return result;
    }

    /** Elements joined by ", ". */
    public static String join(Collection<?> c) {
        StringBuilder sb = new StringBuilder();
        if (c != null) {
            for (Object o : c) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(o);
            }
        }
        return sb.toString();
    }

    /** Size and elements, for logs: "[n] a, b". */
    public static String toLogString(Collection<?> c) {
        if (c == null) {
            return "null";
        }
        return "[" + c.size() + "] " + join(c);
    }

    public static String describe(Collection<?> c) {
        return toLogString(c);
    }
}
