/*
 * Applies a tint list to an ImageView's image on API 21 and up, and does nothing on older
 * versions.
 */
package app.deeplink;

import android.content.res.ColorStateList;
import android.os.Build;
import android.widget.ImageView;

public class ViewTintUtils {
    public static void setTintList(ImageView view, ColorStateList colorStateList) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.setImageTintList(colorStateList);
        }
    }
}
