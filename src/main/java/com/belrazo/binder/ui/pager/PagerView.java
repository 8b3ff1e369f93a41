/*
 * Operations the pager presenter drives on its screen: show the list, select an item, show or hide
 * progress, and clear, update, append or replace pages on data changes, where update and replace
 * may receive null.
 */
package com.belrazo.binder.ui.pager;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;

import java.util.List;

public interface PagerView {
    void selectItem(EntityBase item);
    <T> void updatePages(List<T> items);
    <T> void appendPages(List<T> files);
    /**
     * Receives the flattened, optionally filtered list from the presenter's reload.
     */
    void setListItems(List<EntityBase> items);
    void showProgress();
    <T> void replacePages(List<T> files);
    void hideProgress();
    void clear();

    interface Listener {
        boolean canClose();

        void onItemsLoaded(List<EntityBase> items);

        void onFileSelected(BinderFile file);

        void onPageChanged(int position);

        void onFinished();
    }
}
