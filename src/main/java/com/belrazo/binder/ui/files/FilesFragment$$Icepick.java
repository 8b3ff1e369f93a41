/*
 * Saves four FilesFragment fields into a Bundle and reads them back, each under the helper's
 * prefix plus the field name. The view mode is stored as an int, the sort field and order as
 * Serializable enums.
 */
package com.belrazo.binder.ui.files;

import android.os.Bundle;

import icepick.Injector;

public class FilesFragment$$Icepick<T extends FilesFragment> extends Injector.Object<T>
{

    private static final Injector.Helper H = new Injector.Helper("com.belrazo.binder.ui.files.FilesFragment$$Icepick.");

    @Override
    public void restore(T filesfragment, Bundle bundle)
    {
        // A null bundle holds no saved state, so the fields keep their current values.
        if (bundle == null)
        {
            return;
        }
        filesfragment.mLastViewMode = H.getInt(bundle, "mLastViewMode");
        filesfragment.mParcelable = H.getParcelable(bundle, "mParcelable");
        filesfragment.mSortType = (FilesAdapter.SortField) H.getSerializable(bundle, "mSortType");
        filesfragment.mOrdering = (FilesAdapter.SortOrder) H.getSerializable(bundle, "mOrdering");
        super.restore(filesfragment, bundle);
    }

    @Override
    public void save(T filesfragment, Bundle bundle)
    {
        super.save(filesfragment, bundle);
        H.putInt(bundle, "mLastViewMode", filesfragment.mLastViewMode);
        H.putParcelable(bundle, "mParcelable", filesfragment.mParcelable);
        H.putSerializable(bundle, "mSortType", filesfragment.mSortType);
        H.putSerializable(bundle, "mOrdering", filesfragment.mOrdering);
    }
}
