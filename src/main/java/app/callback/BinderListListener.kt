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
    fun onActivitiesUpdated(list: List<BinderFeed>)

    /**
     * Binders are removed
     *
     * @param list Removed binders
     */
    fun onActivitiesCreated(list: List<BinderFeed>)

    /**
     * Binders are updated
     *
     * @param list Updated binders
     */
    fun onActivitiesDeleted(list: List<BinderFeed>)
}
