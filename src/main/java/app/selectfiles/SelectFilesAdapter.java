/*
 * Backs the file picker list. It holds FileItem rows for folders and files, filters them by a
 * search string, keeps them sorted newest first, and records which rows the user has checked. The
 * fragment fills it through clear, addFolder and addFile, then calls reloadItems to sort and
 * redraw, while the inherited filter consults matchesFilter. Checks arrive from the fragment's
 * listener as updateSelection calls, which maintain selectedItems. The ItemAdapter selection model
 * is handed to every row holder. getSelectedItems exposes that same list to the fragment when the
 * choice is confirmed.
 */
package app.selectfiles;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.ui.base.FilterableRecyclerAdapter;
import com.belrazo.binder.ui.common.GridSizes;
import com.belrazo.binder.ui.files.FileSorter;
import com.belrazo.binder.ui.files.FilesAdapter;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;

import app.fileinfo.FileItem;
import app.fileinfo.FileItemHolder;
import app.fileinfo.ItemAdapter;

import core.AppContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SelectFilesAdapter extends FilterableRecyclerAdapter<FileItem, FileItemHolder> {
    /**
     * Items the user has checked, in the order they were checked; updateSelection adds and removes
     * entries, and getSelectedItems returns this very list rather than a copy.
     */
    private List<FileItem> selectedItems;
    /**
     * Selection state shared by every row holder created in onCreateViewHolder; the fragment sets
     * its selectable, single-select and uploading flags through this adapter.
     */
    private ItemAdapter selectionModel;
    /**
     * Set once in the constructor to order by date, descending, and applied by reloadItems.
     */
    private FileSorter sorter;
    private SelectFilesItemListener itemListener;

    public SelectFilesAdapter(Binder2 binder, SelectFilesItemListener itemListener) {
        this.selectionModel = new ItemAdapter(true);
        this.selectedItems = new ArrayList<FileItem>();
        this.itemListener = itemListener;
        this.sorter = new FileSorter(binder);
        this.sorter.setSort(FilesAdapter.SortField.DATE, FilesAdapter.SortOrder.DESC);
    }

    /**
     * An item counts as selected when the same object is in the list, or any entry whose
     * matchesEntity accepts the item's entity, so a new FileItem built for an already checked file
     * still matches.
     */
    private boolean isSelected(FileItem item) {
        if (this.selectedItems != null) {
            for (FileItem selectedItem : this.selectedItems) {
                if (selectedItem != item && !selectedItem.matchesEntity(item.getEntity())) continue;
                return true;
            }
        }
        return false;
    }

    /**
     * Removes only the first matching entry; returning right after remove is required, because
     * continuing the for-each over the ArrayList after modifying it would throw
     * ConcurrentModificationException.
     */
    private void removeSelectedItem(FileItem item) {
        if (this.selectedItems != null) {
            for (FileItem selectedItem : this.selectedItems) {
                if (selectedItem != item && !selectedItem.matchesEntity(item.getEntity()))
                    continue;
                this.selectedItems.remove(selectedItem);
                return;
            }
        }
    }


    /**
     * Grid tiles take the full parent width (-1) and a height equal to the second entry of the
     * tablet or phone size table times the screen density, e.g. an entry of 100 at density 2.0
     * gives 200 pixels.
     */
    private void applyGridLayoutParams(Context context, View container) {
        float density = DimenUtil.getDensity(context);
        float f = UiUtils.isTablet(context) ? GridSizes.tabletSizes[1] : GridSizes.phoneSizes[1];
        container.setLayoutParams(new GridLayoutManager.LayoutParams(-1, (int) ((float) density * f)));
    }

    /**
     * Both the unfiltered and the visible lists are sorted, so changing or clearing the filter
     * keeps the date order; the full notify then redraws every row.
     */
    public void reloadItems() {
        this.sorter.sort(this.originalItems);
        this.sorter.sort(this.items);
        super.notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // The item's size serves as its row id, which matters once the fragment enables stable
        // ids; positions without an item fall back to the inherited id.
        FileItem item = this.getFileItem(position);
        if (item != null) {
            return item.getSize();
        }
        return super.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {

        // Non-archived items not flagged by isFromName get type 2 when isSelected() is true
        // (inflated as folder rows) or type 9 otherwise (plain selectable file rows); any other
        // item gets type 1, the header layout.
        FileItem item = this.items.get(position);
        if (!item.isArchived() && !item.isFromName()) {
            return item.isSelected() ? 2 : 9;
        }

        return 1;
    }

    @Override
    public void clear() {
        // Also drops checked state kept in the selection model; selectedItems itself is emptied
        // separately by clearSelectedItems.
        super.clear();
        if (this.selectionModel != null) {
            this.selectionModel.clearSelection();
        }
    }

    @Override
    protected boolean matchesFilter(FileItem fileItem) {
        CharSequence title;
        if (fileItem == null) {
            return false;
        }

        if (TextUtils.isEmpty(this.filterText)) {
            return true;
        }

        // Items of type 10 are matched against the localized emails folder label instead of their
        // own title.
        if (fileItem.getItemType() == 10) {
            title = AppContext.getString(R.string.Emails_Folder);
        } else {
            title = fileItem.getTitle();
        }

        if (TextUtils.isEmpty(title)) {
            return false;
        }
        // Case-insensitive substring test with English lowercasing; only the filter text is
        // trimmed, so "  rep " matches the title "Q3 Report", while an empty title never matches.
        return title.toString().toLowerCase(Locale.ENGLISH).contains(this.filterText.toString().trim().toLowerCase(Locale.ENGLISH));
    }

    @Override
    public void onBindViewHolder(FileItemHolder holder, int position) {

        FileItem item = this.items.get(position);
        // Every row binds in list mode whatever its view type, and reset runs after binding.
        holder.bindItemSimple(item, position,true, ViewMode.LIST);
        holder.reset();
    }

    @Override
    public FileItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        FileItemHolder holder;
        switch (viewType) {
            case 9: {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_select_file_list_view, parent, false);
                break;
            }

            case 2: {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_folder_list_view, parent, false);
                break;
            }

            // Types 3 to 7 inflate tile layouts and are sized through applyGridLayoutParams; the
            // folder tile and header layouts keep their inflated params.
            case 3: {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_media_file, parent, false);
                this.applyGridLayoutParams(parent.getContext(), v);
                break;
            }
            case 4: {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_image_file, parent, false);
                this.applyGridLayoutParams(parent.getContext(), v);
                break;
            }
            case 5: {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_web_file, parent, false);
                this.applyGridLayoutParams(parent.getContext(), v);
                break;
            }
            case 6: {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_whiteboard_file, parent, false);
                this.applyGridLayoutParams(parent.getContext(), v);
                break;
            }
            case 7: {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_multi_pages_file, parent, false);
                this.applyGridLayoutParams(parent.getContext(), v);
                break;
            }

            case 8: {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_folder_tile_view, parent, false);
                break;
            }

            case 1: {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_file_header, parent, false);
                break;

            }
            // Unknown types fall back to the plain selectable file row.
            default: {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_select_file_list_view, parent, false);
                break;
            }
        }

        // Each holder shares the adapter's selection model and reports clicks and checks to the
        // listener, and every holder is then marked disabled.
        holder = new FileItemHolder(v, selectionModel, false, itemListener, true);
        holder.setDisabled(true);
        return  holder;
    }

    public void clearSelectedItems() {
        if( selectedItems != null )
            selectedItems.clear();
    }

    public void setSelectable(boolean selectable) {
        // Nothing happens without a model or when the flag is unchanged, which avoids a needless
        // full redraw; turning selection off also clears what was checked.
        if (this.selectionModel == null || this.selectionModel.isSelectable() == selectable) {
            return;
        }
        if (!selectable) {
            this.selectionModel.clearSelection();
        }
        this.selectionModel.setSelectable(selectable);
        super.notifyDataSetChanged();
    }

    /**
     * Applies one check change at a position and returns the live selection. A check is ignored
     * when the item or its entity is null, when the item's isSelected() is true (folder rows), or
     * when it is already present. In single-select mode the list is emptied first, so checking A
     * and then B leaves only B. An uncheck removes the matching entry if there is one.
     */
    public List<FileItem> updateSelection(int position, boolean checked) {
        FileItem item = this.items.get(position);
        if (checked) {
            if (item == null || item.getEntity() == null) {
                return this.selectedItems;
            }
            if (!item.isSelected() && !isSelected(item)) {
                if (this.selectionModel.isSingleSelect()) {
                    this.selectedItems.clear();
                }
                this.selectedItems.add(item);
            }
        } else if (isSelected(item)) {
            removeSelectedItem(item);
        }
        return this.selectedItems;
    }

    public void setSingleSelect(boolean single) {
        this.selectionModel.setSingleSelect(single);
    }

    public void setUploadingSelect(boolean isUploadingSelect) {
        this.selectionModel.setUploadingSelect(isUploadingSelect);
    }

    public void addFile(BinderFile file) {
        // The new row is unsorted until reloadItems runs.
        super.add(FileItem.ofFile(file));
    }

    public void addFolder(BinderFolder folder) {
        super.add(FileItem.ofBinder(folder));
    }

    public FileItem getFileItem(int position) {
        return (FileItem) super.getItem(position);
    }

    public List<FileItem> getSelectedItems() {
        return this.selectedItems;
    }
}
