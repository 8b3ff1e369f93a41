package com.belrazo.binder.ui.common

import com.belrazo.binder.model.entity.BinderFile

/**
 * Each callback may receive null instead of a list, so implementations must handle null as well as
 * empty.
 */
interface EntityListListener {
    /**
     * Called when new items are added.
     *
     * @param entities the added items.
     */
    fun onItemsAdded(entities: List<BinderFile>?)

    /**
     * Called when items are updated.
     *
     * @param entities the updated items.
     */
    fun onItemsUpdated(entities: List<BinderFile>?)

    /**
     * Called when items are removed.
     *
     * @param entities the removed items.
     */
    fun onItemsRemoved(entities: List<BinderFile>?)
}
