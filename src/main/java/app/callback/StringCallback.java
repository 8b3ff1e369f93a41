/*
 * Callback variant that additionally receives a single url string through onResult.
 */
package app.callback;

public interface StringCallback<T> extends Callback<T> {

    void onResult(String url);

}
