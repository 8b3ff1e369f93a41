/*
 * Holds the data for one clickable item: a title, an optional subtitle, an icon resource and a
 * click handler, plus an integer kind that is fixed at construction. The public constructor sets
 * the kind to 22 and leaves out the subtitle, while the package-private one lets code in this
 * package choose both. The values are only read back through getters.
 */
package app.addfile;

import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

final public class FileImportItem {

    private final int kind;

    private String title;
    private String subtitle;
    @DrawableRes private int iconRes;
    private View.OnClickListener clickListener;

    public FileImportItem(@NonNull String title,
                       @DrawableRes int iconRes, View.OnClickListener clickListener) {
        // Defaults to kind 22 and a null subtitle, so getSubtitle returns null for items built
        // this way.
        this(22, title, iconRes, null, clickListener);
    }

    FileImportItem(int kind,@NonNull String title,
                       @DrawableRes int iconRes, String subtitle, View.OnClickListener clickListener) {
        this.kind = kind;
        this.title = title;
        this.iconRes = iconRes;
        this.subtitle = subtitle;
        this.clickListener = clickListener;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getKind() {
        return kind;
    }

    public String getTitle() {
        return title;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }
}
