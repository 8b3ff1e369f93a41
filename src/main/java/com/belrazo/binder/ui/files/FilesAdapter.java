/*
 * Holds a binder's folders and files as FileItem rows in a RecyclerView and shows them in list or
 * grid mode. setData rebuilds the list as folders, then a shared files header, then files, and
 * sortAndRefresh orders it with a FileSorter. Because the selection is kept by position, the
 * selected items are captured before sorting and selected again at their new positions afterwards.
 * getItemViewType turns each item's flags, the view mode and, in grid mode, the first page's type
 * into a number that onCreateViewHolder maps to a layout. The add and remove methods change the
 * list without notifying, so a sort or notify call must follow them.
 */
package com.belrazo.binder.ui.files;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.chat.controller.ChatConfig;

import app.fileinfo.FileItem;
import app.fileinfo.FileItemHolder;
import app.fileinfo.ItemAdapter;
import app.selectfiles.SelectFilesItemListener;
import app.selectfiles.ViewMode;
import app.signing.SigningState;
import core.AppContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FilesAdapter extends RecyclerView.Adapter<FileItemHolder> {
    private final SelectFilesItemListener itemListener;
    private final View.OnCreateContextMenuListener contextMenuListener;
    /**
     * Built once at class load from a string resource and shared by every adapter; addItemIfAbsent
     * keeps a single copy in the list.
     */
    public static final FileItem FILES_HEADER = FileItem.ofName(AppContext.getString(R.string.Files));
    private List<FileItem> items = new ArrayList<>();
    private ViewMode viewMode = ViewMode.LIST;
    /**
     * Tracks selected rows by position and id, so its positions go stale whenever items are
     * reordered or replaced.
     */
    private ItemAdapter selection = new ItemAdapter();
    private boolean selectable;
    private ChatConfig chatConfig;
    private final Binder2 model;
    private FileSorter sorter;
    private SigningState thumbnailLoader;

    public FilesAdapter(SelectFilesItemListener itemListener,
                        View.OnCreateContextMenuListener contextMenuListener,
                        boolean selectable, Binder2 model) {
        this.itemListener = itemListener;
        this.contextMenuListener = contextMenuListener;
        this.selectable = selectable;
        this.model = model;
        this.sorter = new FileSorter(model);
        // Stable ids are off and getItemId is not overridden, so the ids handed to selection are
        // the base adapter's RecyclerView.NO_ID.
        super.setHasStableIds(false);
    }

    /**
     * Checks run in this order, so an item that is both a header and pinned gets 1. In list mode,
     * plain items get 13 for a signature file and 9 otherwise. In grid mode the first page's type
     * picks the layout, and an item with no page gets 4, which uses the image-file layout.
     */
    public int getItemViewType(int position) {
        FileItem m = items.get(position);
        if (m.isFromName()) {
            return 1;
        } else if (m.isHidden()) {
            return 12;
        } else if (m.isPinned()) {
            return 10;
        } else if (m.isSelected()) {
            return 2;
        } else if (viewMode == ViewMode.LIST) {
            if (m.isSignatureFile()) {
                return 13;
            } else {
                return 9;
            }
        }

        PageEntity page = null;
        EntityBase entity = m.getEntity();
        if (entity instanceof BinderFile) {
            page = ((BinderFile) entity).getFirstPage();
        } else if (entity instanceof PageEntity) {
            page = (PageEntity) entity;
        }

        if (null == page) {
            return 4;
        }

        return getViewTypeForFile(page);
    }

    /**
     * Replaces all items with the given folders, the files header and the given files, then sorts.
     */
    public void setData(List<BinderFolder> folders, List<BinderFile> files) {
        // Taken before clearing, while the stored positions still point at the old items.
        List<FileItem> selected = getSelectedItems();
        synchronized (this.items) {
            List<FileItem> current = this.items;
            if (current != null) {
                current.clear();
            }
        }
        // Folders are skipped when already present, while files below are added without that
        // check.
        if (folders != null) {
            for (BinderFolder folder : folders) {
                addFolder(folder);
            }
        }
        addItemIfAbsent(FILES_HEADER);
        if (files != null) {
            for (BinderFile file : files) {
                addFile(file);
            }
        }
        // Sorts, selects the captured items again at their new positions, and notifies the view.
        sortAndRefresh(selected);
    }

    /**
     * Returns true when every item is archived, a header, pinned or hidden.
     */
    public boolean isEmpty() {
        // With no items the loop never runs and the result is true.
        for (FileItem item : this.items) {
            if (item.isArchived() || item.isFromName() || item.isPinned() || item.isHidden()) {
                continue;
            }
            return false;
        }
        return true;
    }

    public FileItem addFile(BinderFile folder) {
        FileItem fi = FileItem.ofFile(folder);
        this.items.add(fi);
        return fi;
    }

    public void addFolder(BinderFolder file) {
        FileItem fi = FileItem.ofBinder(file);
        // contains goes by FileItem equality, so a folder already present is not added twice.
        if (!this.items.contains(fi))
            this.items.add(fi);
    }

    public void addItemIfAbsent(FileItem item) {
        if (!this.items.contains(item))
            this.items.add(item);
    }

    public FileItem getItem(int position) {
        // Returns null instead of throwing for a null list or any out-of-range position.
        return (null == this.items || position < 0 || position >= this.items.size())
                ? null : this.items.get(position);
    }

    public FileItem findItem(BinderFile file) {
        // Linear scan that returns the first matching item, or null.
        for (FileItem fi : this.items) {
            if (fi.matchesEntity(file)) {
                return fi;
            }
        }
        return null;
    }

    public int indexOf(BinderFile folder) {
        if (items != null)
            for (int i = 0; i < items.size(); i++) {
                EntityBase entity = items.get(i).getEntity();
                if (!(entity instanceof BinderFile))
                    continue;

                // Matches by reference, not equals, and only items whose entity is a BinderFile;
                // -1 when none matches.
                if (folder == entity)
                    return i;
            }

        return -1;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Maps selected positions back to entities, skipping positions past the end and items flagged
     * selected, headers or hidden items. The rest are cast to BinderFile.
     */
    public List<BinderFile> getSelectedFiles() {
        List<BinderFile> folders = new ArrayList<>();
        if (null != selection) {
            List<Integer> selectedPositions = selection.getSelectedPositions();
            if (null != selectedPositions) {
                Iterator<Integer> iterator = selectedPositions.iterator();
                while (iterator.hasNext()) {
                    Integer pos = iterator.next();
                    if (pos.intValue() < this.items.size()) {
                        FileItem item = this.items.get(pos.intValue());
                        if (!item.isSelected() && !item.isFromName() && !item.isHidden()) {
                            folders.add((BinderFile) item.getEntity());
                        }
                    }
                }
            }
        }
        return folders;
    }

    /**
     * True if any non-null item is neither flagged selected nor a header; false for an empty list.
     */
    public boolean hasFiles() {
        if (null == this.items) {
            return false;
        } else {
            Iterator<FileItem> iterator = this.items.iterator();
            while (iterator.hasNext()) {
                FileItem item = iterator.next();
                if (null != item && !item.isSelected() && !item.isFromName()) {
                    return true;
                }
            }
            return false;
        }
    }

    public void setViewMode(ViewMode viewMode) {
        // Notifies only on a real change, since the view types of most rows depend on the mode.
        if (this.viewMode != viewMode) {
            this.viewMode = viewMode;
            super.notifyDataSetChanged();
        }

    }

    public void setSelectMode(boolean enabled) {
        if (null != this.selection && this.selection.isSelectionEnabled() != enabled) {
            // Leaving select mode clears the selection before disabling it, so old positions are
            // not kept.
            if (!enabled) {
                this.selection.clearSelection();
            }

            this.selection.setSelectionEnabled(enabled);
            super.notifyDataSetChanged();
        }
    }

    public boolean isSelectMode() {
        return null != this.selection && this.selection.isSelectionEnabled();
    }

    /**
     * Looks only at editable items that are neither flagged selected nor headers. With none of
     * these, or no selection object, the result stays true.
     */
    public boolean isAllSelected() {
        int count = getItemCount();
        boolean all = true;

        for (int i = 0; i < count; ++i) {
            FileItem item = this.getItem(i);
            if (item != null && item.isEditable() && !item.isSelected() && !item.isFromName()) {
                if (null != this.selection) {
                    long id = this.getItemId(i);
                    if (!this.selection.isSelected(i, id)) {
                        all = false;
                    }
                }
            }
        }

        return all;
    }

    public void selectAll() {
        int count = getItemCount();

        // getItem cannot return null here because i stays within the list.
        for (int i = 0; i < count; ++i) {
            if (this.getItem(i).isEditable()) {
                if (null != selection) {
                    long id = this.getItemId(i);
                    selection.setSelected(i, id, true);
                }
            }
        }

        super.notifyDataSetChanged();
    }

    public void deselectAll() {
        int count = getItemCount();

        for (int i = 0; i < count; ++i) {
            if (this.getItem(i).isEditable()) {
                if (null != selection) {
                    long id = this.getItemId(i);
                    selection.setSelected(i, id, false);
                }
            }
        }

        super.notifyDataSetChanged();
    }

    public boolean isFullWidthItem(int position) {
        // Positions past the end are not full width.
        if (position >= this.items.size()) {
            return false;
        } else {
            FileItem item = this.items.get(position);
            // a folder (ofBinder marks it selected) is drawn with the full-width list row too
            return item.isArchived() || item.isFromName() || item.isHidden() || item.isSelected();
        }
    }

    public void setSort(SortField field, SortOrder order) {
        sorter.setSort(field, order);
    }

    @Override
    public void onBindViewHolder(FileItemHolder holder, int position) {
        if (null == this.items) {
            return;
        }

        FileItem item = this.items.get(position);
        if (item == null) {
            return;
        }
        // Holder selection is turned off here, and the adapter's own selectable flag, set through
        // setCanAdd, goes to bindItem instead.
        holder.setSelectable(false);
        holder.bindItem(item, position, selectable, chatConfig, viewMode, thumbnailLoader);
        holder.refresh();
    }

    @Override
    public FileItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = null;
        // These numbers must match those from getItemViewType and getViewTypeForFile. Grid layouts
        // get a fixed height from applyGridItemSize, and any type without a case, 4 included, gets
        // the image-file layout.
        switch (viewType) {
            case 10:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mx_item_new_folder_view, parent, false);
                // The type 10 layout must have a TextView as its root, or this cast throws
                // ClassCastException.
                TextView text = ((TextView) itemView);
                text.setText(AppContext.getFormattedString(R.string.add_format, AppContext.getString(R.string.New_Folder)));
                text.setTextColor(MaterialColors.getColor(text, R.attr.colorPrimary));
                break;
            case 1:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mx_item_file_header, parent, false);
                break;
            case 9:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mx_item_file_list_view, parent, false);
                break;
            case 7:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mx_item_multi_pages_file, parent, false);
                applyGridItemSize(parent.getContext(), itemView);
                break;
            case 3:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mx_item_media_file, parent, false);
                applyGridItemSize(parent.getContext(), itemView);
                break;
            case 5:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mx_item_web_file, parent, false);
                applyGridItemSize(parent.getContext(), itemView);
                break;
            case 6:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mx_item_whiteboard_file, parent, false);
                applyGridItemSize(parent.getContext(), itemView);
                break;
            case 11:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mx_item_folder_header, parent, false);
                break;
            case 2:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mx_item_folder_list_view, parent, false);
                break;
            case 12:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mx_item_file_section, parent, false);
                break;
            case 13:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mx_item_sign_file_list_view, parent, false);
                break;
            default:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mx_item_image_file, parent, false);
                applyGridItemSize(parent.getContext(), itemView);
                break;
        }
        // Every holder shares this adapter's selection, so a row selected in a holder shows up in
        // the selection queries here.
        return new FileItemHolder(itemView, selection, itemListener
                , contextMenuListener, true);
    }

    /**
     * Removes only the first item whose entity matches, holding the list's lock, and does not
     * notify the view.
     */
    public void removeFile(BinderFile folder) {
        synchronized (this.items) {
            Iterator<FileItem> iterator = this.items.iterator();
            while (iterator.hasNext()) {
                FileItem fi = iterator.next();
                if (null != fi && fi.matchesEntity(folder)) {
                    iterator.remove();
                    break;
                }
            }
        }
    }

    /**
     * @param file file entity
     */
    public void removeFolder(BinderFolder file) {
        // Removes only the first matching item and does not notify the view.
        Iterator<FileItem> iterator = this.items.iterator();
        while (iterator.hasNext()) {
            FileItem fi = iterator.next();
            if (null != fi && fi.matchesEntity(file)) {
                iterator.remove();
                break;
            }
        }
    }

    /**
     * Sets a fixed cell height of 240 dp on tablets and 200 dp otherwise, scaled by density and
     * truncated to an int; at density 2.5 a phone cell is 500 px high.
     */
    private void applyGridItemSize(Context ctx, View itemView) {
        GridLayoutManager.LayoutParams layoutParams;
        if (UiUtils.isTablet(ctx)) {
            layoutParams = new GridLayoutManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT
                    , (int) (240 * DimenUtil.getDensity(ctx))
            );
        } else {

            layoutParams = new GridLayoutManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT
                    , (int) (200 * DimenUtil.getDensity(ctx))
            );
        }
        itemView.setLayoutParams(layoutParams);
    }


    private int getViewTypeForFile(PageEntity page) {
        // Page types with no case keep 4, which onCreateViewHolder shows with the image-file
        // layout.
        int viewType = 4;
        int type = page.getPageType();
        switch (type) {
            case 0:
                viewType = 6;
                break;
            case 30:
                viewType = 3;
                break;
            case 40:
                viewType = 3;
                break;
            case 20:
                viewType = 5;
                break;
            case 60:
                viewType = 5;
                break;
            case 70:
                viewType = 3;
                break;
        }
        return viewType;
    }

    public void setTileModeEnabled(boolean isReadOnly) {
    }

    public void setCanAdd(boolean selectable) {
        this.selectable = selectable;
    }

    public void setChatConfig(ChatConfig config) {
        this.chatConfig = config;
    }

    public void sortAndRefresh() {
        sortAndRefresh(getSelectedItems());
    }

    private void sortAndRefresh(List<FileItem> selected) {
        // Sorting moves items, so the selection captured before it is applied at the new positions
        // before the view is notified.
        sorter.sort(items);
        restoreSelection(selected);
        super.notifyDataSetChanged();
    }

    private List<FileItem> getSelectedItems() {
        List<FileItem> result = new ArrayList<>();
        // Positions that are null or outside the current list are dropped.
        List<Integer> positions = null == selection ? null : selection.getSelectedPositions();
        if (null != positions) {
            for (Integer pos : positions) {
                if (pos != null && pos.intValue() >= 0 && pos.intValue() < this.items.size()) {
                    result.add(this.items.get(pos.intValue()));
                }
            }
        }
        return result;
    }

    private void restoreSelection(List<FileItem> selected) {
        // An empty capture leaves the current selection as it is instead of clearing it.
        if (null == selection || selected.isEmpty()) {
            return;
        }
        selection.clearSelection();
        for (int i = 0; i < this.items.size(); i++) {
            // Matching uses contains, so it depends on how FileItem defines equality.
            if (selected.contains(this.items.get(i))) {
                selection.setSelected(i, this.getItemId(i), true);
            }
        }
    }

    /**
     * The entity is not used; any change sorts the whole list again and redraws every row.
     */
    public void onEntityChanged(EntityBase entity) {
        sortAndRefresh();
    }

    public void updateFolder(BinderFolder folder) {
        onEntityChanged(folder);
    }

    public void updateFile(BinderFile file) {
        onEntityChanged(file);
    }

    public enum SortOrder {
        ASC(0), DESC(1);

        SortOrder(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        private int value;

    }

    public enum SortField {
        NAME(0), DATE(1), TYPE(2), AUTHOR(3);

        SortField(int value) {
            this.value = value;
        }

        private int value;

        /**
         * Looks up by stored index and falls back to DATE for unknown values, so 2 gives TYPE and
         * 9 gives DATE.
         */
        public static SortField fromOrder(int value) {
            for (SortField sortField : SortField.values()) {
                if (sortField.getIndex() == value) {
                    return sortField;
                }
            }
            return DATE;
        }

        public int getIndex() {
            return value;
        }

    }
}
