package com.belrazo.binder.ui.files;

import android.os.Bundle;

public class FilesFragment$$Icepick<T extends FilesFragment> extends tg.b_2.b_3<T>
{

    private static final tg.b_2.a H = new tg.b_2.a("com.belrazo.binder.ui.files.FilesFragment$$Icepick.");

    @Override
    public void restore(T filesfragment, Bundle bundle)
    {
        // A null bundle means nothing was saved, so the fields keep their current values.
        if (bundle == null)
        {
            return;
        }
        // The key strings here must match the ones used in save, or restored fields come back
        // empty.
        filesfragment.mLastViewMode = H.a(bundle, "mLastViewMode");
        filesfragment.mParcelable = H.b(bundle, "mParcelable");
        filesfragment.mSortType = (FilesAdapter.SortField) H.c(bundle, "mSortType");
        filesfragment.mOrdering = (FilesAdapter.SortOrder) H.c(bundle, "mOrdering");
        super.restore(filesfragment, bundle);
    }

    @Override
    public void save(T filesfragment, Bundle bundle)
    {
        super.save(filesfragment, bundle);
        H.e(bundle, "mLastViewMode", filesfragment.mLastViewMode);
        H.f(bundle, "mParcelable", filesfragment.mParcelable);
        H.g(bundle, "mSortType", filesfragment.mSortType);
        H.g(bundle, "mOrdering", filesfragment.mOrdering);
    }
}
