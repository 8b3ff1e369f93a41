/*
 * Row callbacks from the file list, each identified by adapter position; the fragment uses the
 * click to open folders and the checked change to track selection.
 */
package app.selectfiles;

import android.view.View;

public interface SelectFilesItemListener {
    public void onItemClick3(View view, int position, long id);

    public void onItemReleased(View view, int position, long id);

    public void onItemHover(View view, int position, long id);

    public void onItemTouched(View view, int position, long id);

    public void onItemCheckedChange(View view, int position, long id, boolean checked);

    public void onPositionChanged(int position);

    public void onPositionRemoved(int position);
}
