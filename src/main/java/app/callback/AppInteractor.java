/*
 * Contract for sending app statistics, with the result reported through a Boolean callback.
 */
package app.callback;

public interface AppInteractor {
    void updateAppStatistics(String statistics, Callback<Boolean> callback);
}
