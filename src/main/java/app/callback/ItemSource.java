/*
 * Supplies binder entities. loadItems and loadCompletedItems return lists once through a Callback,
 * while watchItems reports later loads, updates and removals for one conversation to a Listener.
 */
package app.callback;

import app.binder.model.BinderEntity;

import java.util.List;

public interface ItemSource {
  // region Loading items

  void loadItems(Callback<List<BinderEntity>> callback);

  void loadCompletedItems(Callback<List<BinderEntity>> callback);

  // endregion

  // region Watching items

  interface Listener {
    void onItemsLoaded(List<BinderEntity> visibleItems);

    void onItemsUpdated(List<BinderEntity> items);

    void onItemsRemoved(List<BinderEntity> items);
  }

  void watchItems(String conversationId, Listener listener);

  void cleanup();

  // endregion
}
