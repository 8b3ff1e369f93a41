/*
 * Returns the same fixed string constant on every call.
 */
package uh;

public final class d_2 {
    public static String a() {
        return "okhttp/3.6.0";
    }
}
