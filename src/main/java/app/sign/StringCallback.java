/*
 * Callback that receives a single string value, such as a font name.
 */
package app.sign;

public interface StringCallback {
    void onValue(String fullFontName);
}
