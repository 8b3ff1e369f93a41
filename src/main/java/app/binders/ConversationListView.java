/*
 * Receives conversation list changes from the presenter as binder entity lists: either a full list
 * to show or batches of created, deleted and updated items.
 */
package app.binders;

import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

import app.binder.model.BinderEntity;

public interface ConversationListView extends BaseView {

    void onItemsCreated(List<BinderEntity> createdItems);

    void onItemsDeleted(List<BinderEntity> deletedItems);

    void showItems(List<BinderEntity> items);

    void onItemsUpdated(List<BinderEntity> updatedItems);
}
