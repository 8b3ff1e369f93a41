package app.callback

import com.belrazo.binder.model.entity.BinderFeed

/**
 * Binder list changes arrive as three separate batches: additions, removals and updates.
 */
interface BinderListListener {

    /**
     * New binders are added
     *
     * @param list New binders
     */
    fun onBindersAdded(list: List<BinderFeed>)

    /**
     * Binders are removed
     *
     * @param list Removed binders
     */
    fun onBindersRemoved(list: List<BinderFeed>)

    /**
     * Binders are updated
     *
     * @param list Updated binders
     */
    fun onBindersUpdated(list: List<BinderFeed>)
}
