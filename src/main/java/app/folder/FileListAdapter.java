/*
 * Lists the folders and files of one level for the folder picker, using a view type per row to
 * pick a layout, a case-insensitive title match for filtering, and a fixed sort order. Items come
 * in through addFile and addFolder, and the caller runs sortItems afterwards to put archived,
 * pinned, note and folder items first. One ItemAdapter holds the selection state and is shared by
 * every holder created here. setSelectable turns selection mode on or off, clearing the current
 * selection when it is turned off.
 */
package app.folder;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.ui.base.FilterableRecyclerAdapter;
import com.belrazo.binder.ui.common.GridSizes;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;

import app.fileinfo.FileItem;
import app.fileinfo.FileItemHolder;
import app.fileinfo.ItemAdapter;
import app.selectfiles.SelectFilesItemListener;
import app.selectfiles.ViewMode;
import core.AppContext;

import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Adapter listing the folders and files shown while choosing a folder
 */
public class FileListAdapter extends FilterableRecyclerAdapter<FileItem, FileItemHolder> {
    private ItemAdapter selection = new ItemAdapter(); // selection state of the items
    /**
     * Passed to every holder created in onCreateViewHolder, so row clicks reach the owning screen.
     */
    private SelectFilesItemListener listener;

    public FileListAdapter(SelectFilesItemListener listener) {
        this.listener = listener;
    }

    // gives grid items a fixed height scaled by the screen density
    private void sizeItemView(Context context, View view) {
        // The row height is the density times the second entry of the size table for the current
        // orientation. For example, a density of 2.0 with an entry of 120 gives (int) 240.0 = 240
        // pixels. The width always matches the parent.
        float dimen = DimenUtil.getDensity(context);
        boolean isLandscape = UiUtils.isLandscape(context);
        float aspect = isLandscape ? GridSizes.LANDSCAPE_SIZES[1] : GridSizes.PORTRAIT_SIZES[1];
        GridLayoutManager.LayoutParams params = new GridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(dimen * aspect));
        view.setLayoutParams(params);
    }

    // 1: header, 2: folder row, 9: file row
    @Override
    public int getItemViewType(final int position) {
        FileItem item = items.get(position);
        // These checks come before the folder check, so an archived folder or a from-name item
        // gets the header type 1 and not 2.
        if (item.isArchived() || item.isFromName()) {
            return 1;
        }

        if (item.isFolder()) {
            return 2;
        }
        return 9;
    }

    public void addFolder(BinderFile binder) {
        // Wraps a BinderFile with FileItem.ofFile, so despite the method name the row it adds is a
        // file row.
        FileItem item = FileItem.ofFile(binder);
        super.add(item);
    }

    /**
     * Add a folder to list
     *
     * @param folder - a folder to add
     */
    public void addFile(BinderFolder folder) {
        // Wraps a BinderFolder with FileItem.ofBinder. The caller still has to call sortItems to
        // put the item in order.
        FileItem item = FileItem.ofBinder(folder);
        super.add(item);
    }

    @Override
    protected boolean matchesFilter(FileItem item) {
        // A null item never matches. An empty filter matches every non-null item, including items
        // with no title.
        if (item == null) {
            return false;
        }
        if (TextUtils.isEmpty(filterText)) {
            return true;
        }

        // item type 10 is the e-mails folder
        String title = item.getItemType() == 10 ? AppContext.getString(R.string.Emails_Folder) : item.getTitle();
        if (TextUtils.isEmpty(title)) {
            return false;
        }

        // Only the filter text is trimmed, and both sides are lowercased with the English locale
        // so the match does not depend on the device language. For example, the filter " Rep "
        // becomes "rep" and matches the title "Q3 Report".
        return title.toString().toLowerCase(Locale.ENGLISH).contains(filterText.toString().trim().toLowerCase(Locale.ENGLISH));
    }

    @Override
    public void onBindViewHolder(final FileItemHolder holder, final int position) {
        FileItem item = items.get(position);
        // Every row is bound in list mode, whatever its view type.
        holder.bindItemSimple(item, position, true, ViewMode.LIST);
        holder.refresh();
    }

    @Override
    public FileItemHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view;

        // Each view type picks a layout. Types 3 to 7 also get the fixed grid height from
        // sizeItemView, and any type not listed falls back to the file-row layout.
        switch (viewType) {
            case 2:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_folder_list_view, parent, false);
                break;

            case 8:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_folder_tile_view, parent, false);
                break;

            case 3:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_media_file, parent, false);
                sizeItemView(parent.getContext(), view);
                break;

            case 4:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_image_file, parent, false);
                sizeItemView(parent.getContext(), view);
                break;

            case 5:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_web_file, parent, false);
                sizeItemView(parent.getContext(), view);
                break;

            case 6:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_whiteboard_file, parent, false);
                sizeItemView(parent.getContext(), view);
                break;

            case 7:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_multi_pages_file, parent, false);
                sizeItemView(parent.getContext(), view);
                break;

            case 9:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_file_list_view, parent, false);
                break;

            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_file_header, parent, false);
                break;

            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_file_list_view, parent, false);
                break;
        }

        // Every holder gets the same selection object, so selection is tracked for the whole
        // adapter and not per row.
        return new FileItemHolder(view, selection, false, false, listener, false);
    }

    public void setSelectable(boolean isSelecting) {
        // Does nothing when the mode does not change, which avoids a needless full rebind.
        if (selection == null || selection.isSelectable() == isSelecting) {
            return;
        }
        // The selection is cleared before selection mode is switched off, so no item stays
        // selected while it cannot be changed.
        if (!isSelecting) {
            selection.clearSelection();
        }
        selection.setSelectable(isSelecting);
        // A full rebind is needed because every holder reads the shared selectable flag.
        super.notifyDataSetChanged();
    }

    /**
     * Orders items by these rules, each tried in turn: archived first, then pinned, then notes,
     * then folders (newest update first), then from-name items, then the newest update, then
     * hidden items first. For example, a folder updated at 200 sorts before a folder updated at
     * 100 because compare returns -1.
     */
    public Comparator<FileItem> comparator = new Comparator<FileItem>() {
        @Override
        public int compare(FileItem a, FileItem b) {
            if (a.isArchived() && !b.isArchived()) {
                return -1;
            }
            if (b.isArchived() && !a.isArchived()) {
                return 1;
            }

            if (a.isPinned() && !b.isPinned()) {
                return -1;
            }
            if (b.isPinned() && !a.isPinned()) {
                return 1;
            }

            if (a.isNote() && !b.isNote()) {
                return -1;
            }
            if (b.isNote() && !a.isNote()) {
                return 1;
            }

            // Once a is a folder, the result is settled here. Two folders with equal update times
            // compare as 0, with no further tie-break.
            if (a.isFolder()) {
                if (b.isFolder()) {
                    long updatedTime1 = a.getUpdatedTime();
                    long updatedTime2 = b.getUpdatedTime();
                    if (updatedTime1 < updatedTime2) {
                        return 1;
                    }
                    if (updatedTime1 > updatedTime2) {
                        return -1;
                    }
                    return 0;
                } else {
                    return -1;
                }
            }

            if (b.isFolder()) {
                return 1;
            }

            if (a.isFromName() && !b.isFromName()) {
                return -1;
            }
            if (b.isFromName() && !a.isFromName()) {
                return 1;
            }

            // Larger update times sort earlier, so the order is newest first.
            long updatedTime1 = a.getUpdatedTime();
            long updatedTime2 = b.getUpdatedTime();
            if (updatedTime1 < updatedTime2) {
                return 1;
            }
            if (updatedTime1 > updatedTime2) {
                return -1;
            }

            if (a.isHidden() && !b.isHidden()) {
                return -1;
            }

            if (b.isHidden() && !a.isHidden()) {
                return 1;
            }
            return 0;
        }
    };

    public void sortItems() {
        // The unfiltered list and the visible list are both sorted, so clearing or changing the
        // filter keeps the same order.
        Collections.sort(originalItems, comparator);
        Collections.sort(items, comparator);
        super.notifyDataSetChanged();
    }

    public FileItem getItemAt(int position) {
        return super.getItem(position);
    }
}
