/*
 * Listener receiving time zone, date and format strings, or an error.
 */
package app.callback;

public interface EventListener2 {

    void onSuccess(String timeZone, String isoDate, String timeFormat);

    void onFailure(int i, String error);

}
