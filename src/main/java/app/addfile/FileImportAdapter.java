/*
 * Backs the horizontal add-file list with an array of FileImportItem rows, each drawn as an icon
 * and a label that carries the item's own click listener. The owner replaces the array with
 * setItems, calls sortItems and then notifies. Sorting moves kind 24 rows ahead of kind 40 rows,
 * and both ahead of the rest. Rows without an icon resource first get a rounded placeholder, which
 * may later be replaced by an image whose address is fetched asynchronously from the row's
 * subtitle.
 */
package app.addfile;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.belrazo.mepsdk.R;

import app.callback.Callback;
import app.callback.ProfileInteractorImpl;
import core.AppContext;

import java.util.Arrays;
import java.util.Comparator;

class FileImportAdapter extends RecyclerView.Adapter<AppViewHolder> {
    private final Context context;
    /**
     * Starts empty, so getItemCount returns 0 before the first setItems.
     */
    private FileImportItem[] items = {};

    /**
     * Puts kind 24 first and kind 40 second, and treats all other kinds as equal. Arrays.sort on
     * objects is stable, so the other rows keep their incoming order. Example: kinds [10, 40, 24,
     * 12] sort to [24, 40, 10, 12].
     */
    private Comparator<FileImportItem> sortComparator = new Comparator<FileImportItem>() {
        @Override
        public int compare(FileImportItem o1, FileImportItem o2) {
            if (o1.getKind() == o2.getKind()) {
                return 0;
            }

            if (o1.getKind() == 24) {
                return -1;
            } else if (o2.getKind() == 24) {
                return 1;
            }

            if (o1.getKind() == 40) {
                return -1;
            } else if (o2.getKind() == 40) {
                return 1;
            }

            return 0;
        }
    };

    public FileImportAdapter(Context context) {
        this.context = context;
    }

    /**
     * Type 1 selects the cell layout without a color filter; it is used for kind 8 and for
     * cloud-source kinds. Every other kind gets type 0.
     */
    @Override
    public int getItemViewType(int position) {
        FileImportItem item = items[position];
        if (item.getKind() == 8) {
            return 1;
        }
        return AddMenuHelper.isCloudSource(item.getKind()) ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(final AppViewHolder holder, int position) {
        final FileImportItem item = items[position];
        // A nonzero icon resource is drawn directly; zero means the icon has to come from a loaded
        // image.
        if (item.getIconRes() != 0) {
            holder.icon.setImageResource(item.getIconRes());
        } else {
            int cornerRadius = context.getResources().getDimensionPixelSize(R.dimen.file_import_item_radius);
            final RequestOptions logo = RequestOptions.bitmapTransform(
                    new RoundedCorners(cornerRadius));
            // Shows the rounded placeholder at once, so a recycled view does not keep the previous
            // row's icon while the lookup below runs.
            Glide.with(AppContext.getContext())
                    .applyDefaultRequestOptions(logo)
                    .load(R.drawable.quick_link_placeholder)
                    .error(R.drawable.quick_link_placeholder)
                    .placeholder(R.drawable.quick_link_placeholder)
                    .into(holder.icon);
            // The subtitle holds an address, and the text after its last slash is the key passed
            // to fetchNameFor. Example: "a/b/c" sends "c"; a subtitle with no slash gives index -1
            // and skips the lookup.
            String url = item.getSubtitle();
            if (!TextUtils.isEmpty(url)) {
                int index = url.lastIndexOf("/");
                if (index >= 0 && index < url.length()) {
                    ProfileInteractorImpl.getInstance().fetchNameFor(url.substring(index + 1), new Callback<String>() {
                        @Override
                        public void onCompleted(String s) {
                            // The callback can arrive after this view has been recycled for
                            // another row or the array has been replaced. The image is applied
                            // only if the holder is still bound to this same item instance.
                            int pos = holder.getAdapterPosition();
                            if (pos == RecyclerView.NO_POSITION || pos >= items.length || items[pos] != item) {
                                return;
                            }
                            // An empty result leaves the placeholder in place. Otherwise the same
                            // rounded-corner options are reused for the fetched image.
                            if (!TextUtils.isEmpty(s)) {
                                Glide.with(AppContext.getContext())
                                        .applyDefaultRequestOptions(logo)
                                        .load(s)
                                        .error(R.drawable.quick_link_placeholder)
                                        .placeholder(R.drawable.quick_link_placeholder)
                                        .into(holder.icon);
                            }
                        }

                        // Errors leave the placeholder showing.
                        @Override
                        public void onError(int errCode, String errMessage) {

                        }
                    });
                }
            }
        }

        holder.label.setText(item.getTitle());
        holder.itemView.setOnClickListener(item.getClickListener());
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View v;
        // viewType comes from getItemViewType: 0 inflates the color-filtered cell and 1 inflates
        // the cell without a filter.
        if (viewType == 0) {
            v = LayoutInflater.from(context).inflate(R.layout.layout_file_import_recycleview_cell, parent, false);
        } else {
            v = LayoutInflater.from(context).inflate(R.layout.layout_file_import_recycleview_cell_no_colorfilter, parent, false);
        }

        return new AppViewHolder(v);
    }

    /**
     * Sorts the array in place. Call it before notifying so the bound order matches the sorted
     * order.
     */
    public void sortItems() {
        if (items != null && items.length > 0) {
            Arrays.sort(this.items, sortComparator);
        }
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    /**
     * Keeps the caller's array itself, without copying or notifying. sortItems then reorders that
     * same array.
     */
    public void setItems(FileImportItem[] array) {
        items = array;
    }
}
