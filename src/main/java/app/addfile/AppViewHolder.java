/*
 * RecyclerView holder that looks up a row's text and icon views once, when the holder is created,
 * so they can be reused as the row is recycled.
 */
package app.addfile;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;

public class AppViewHolder extends RecyclerView.ViewHolder {
    final TextView label;
    final ImageView icon;

    public AppViewHolder(View root) {
        super(root);
        label = root.findViewById(R.id.item_text);
        icon = root.findViewById(R.id.item_icon);
    }
}
