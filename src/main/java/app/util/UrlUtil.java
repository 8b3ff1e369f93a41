/*
 * Turns a java.net.URL into an Android Uri by parsing its string form, and passes null through.
 */
package app.util;

import android.net.Uri;

import java.net.URL;

public class UrlUtil {
    public static Uri toUri(URL url) {
        if (url == null) {
            return null;
        }
        return Uri.parse(url.toString());
    }
}
