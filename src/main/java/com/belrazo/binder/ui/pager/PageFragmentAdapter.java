/*
 * Backs the pager with a list of page entities, creating a PageFragment for each position and
 * tracking which fragment is primary. setPages replaces the list and notifies the pager.
 * getItemPosition then keeps a fragment only while its entity is still at the index it was created
 * for, so moved or removed pages are rebuilt. setPrimaryItem moves the visible hint to the new
 * primary fragment, gives it the shared callbacks, enables it and notifies the change listener.
 * Lookups by entity use equals, scan the list in order and return -1 when nothing matches.
 */
package com.belrazo.binder.ui.pager;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;

import app.sign.SignToolCallbacks;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PageFragmentAdapter extends FragmentStatePagerAdapter {
    private static final String TAG = "a";

    private Fragment primaryFragment;
    private PrimaryChangeListener primaryChangeListener;
    /**
     * Replaced in full by setPages; getPages returns this same list, not a copy.
     */
    protected final List<EntityBase> allPages; // All pages loaded
    protected SignToolCallbacks fragmentCallback;

    public PageFragmentAdapter(FragmentManager fm) {
        super(fm);
        allPages = new ArrayList();
    }

    public interface PrimaryChangeListener {
        void onPrimaryChanged();
    }

    /**
     * A negative or out-of-range position gives null instead of throwing.
     */
    public EntityBase getPageAt(int position) {
        if (allPages.size() > position && position >= 0) {
            return allPages.get(position);
        }

        return null;
    }

    /**
     * Returns the 1-based position of a page within its file, counted from the file's first page
     * in the list. E.g. in [x, f.p1, f.p2, f.p3], f.p3 gives 3. A page with no file, or whose
     * first page is not listed, gives 1; a page not found counts to the end of the list; null
     * gives -1.
     */
    public int getPageOffset(EntityBase pageEntity) {
        if (pageEntity == null) {
            return -1;
        }
        int offset = 0;
        // do/while(false) lets break jump straight to the return when the page has no file.
        do {
            if (pageEntity instanceof PageEntity) {
                BinderFile file = ((PageEntity) pageEntity).getFile();
                if (file == null) {
                    break;
                }

                PageEntity first = file.getFirstPage();
                synchronized (allPages) {
                    int firstPos = getPagePosition(first);
                    if (firstPos != -1) {
                        for (int i = firstPos; i < allPages.size(); i++) {
                            offset++;
                            EntityBase page = allPages.get(i);
                            if (page != null && page.equals(pageEntity)) {
                                break;
                            }
                        }
                    }
                }
            }
        } while (false);

        return Math.max(offset, 1);
    }

    public int getPagePosition(EntityBase pageEntity) {
        Log.d(TAG, "getPagePosition page=" + pageEntity);
        if (pageEntity == null) {
            return -1;
        }

        synchronized (allPages) {
            for (int i = 0; i < allPages.size(); i++) {
                EntityBase page = allPages.get(i);
                if (page != null && page.equals(pageEntity)) {
                    return i;
                }
            }
            return -1;
        }
    }

    @Override
    public Fragment getItem(int position) {
        EntityBase page = getPageAt(position);
        // A missing position yields a plain Fragment, which getItemPosition later reports as
        // POSITION_NONE.
        if (page == null) {
            Log.e(TAG, "getItem(), no page at {}", position);
            return new Fragment();
        }

        PageFragment fragment = PageFragment.newInstance(page, position);
        fragment.setPageControl(fragmentCallback);
        return fragment;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        if (!(object instanceof PageFragment)) {
            return PagerAdapter.POSITION_NONE;
        }
        PageFragment fragment = (PageFragment) object;
        EntityBase entity = fragment.getEntity();
        if(entity == null) {
            return PagerAdapter.POSITION_NONE;
        }

        // The entity must be found by equals and the fragment's stored position must match. E.g. a
        // page moved from index 2 to 3 gives POSITION_NONE, so its fragment is recreated at the
        // new index.
        int index = allPages.indexOf(entity);
        int position = fragment.getPosition();
        if (index != -1 && position == index) {
            return PagerAdapter.POSITION_UNCHANGED;
        }
        return PagerAdapter.POSITION_NONE;
    }

    public void setPages(List<EntityBase> pages) {
        Log.d(TAG, "reload allPages=" + pages);
        // A null list keeps the current pages and skips the notify.
        if (pages == null) {
            Log.e(TAG, "reload(), no pages");
            return;
        }
        allPages.clear();
        allPages.addAll(pages);
        super.notifyDataSetChanged();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        if (object == null) {
            return;
        }

        Fragment fragment = (Fragment) object;
        // Runs only when the primary fragment changes, so repeated calls for the same page do
        // nothing beyond the superclass work.
        if (!fragment.equals(primaryFragment)) {
            if (primaryFragment != null) {
                primaryFragment.setUserVisibleHint(false);
            }
            fragment.setUserVisibleHint(true);
            primaryFragment = fragment;
            if (primaryFragment instanceof PageFragment) {
                PageFragment curPage = (PageFragment) primaryFragment;
                curPage.setPageControl(fragmentCallback);
                // fragmentCallback must be set before a web or location page becomes primary,
                // because hideKeyboard is called on it without a null check.
                if(curPage.isWebPage() || curPage.isLocationPage()) {
                    fragmentCallback.hideKeyboard();
                }
                ((PageFragment) primaryFragment).setPrimaryEnabled(true);
            }
            if (primaryChangeListener != null) {
                primaryChangeListener.onPrimaryChanged();
            }
        }
    }

    public void setPrimaryChangeListener(PrimaryChangeListener listener) {
        primaryChangeListener = listener;
    }

    @Override
    public int getCount() {
        return allPages.size();
    }

    public void setFragmentCallback(SignToolCallbacks callback) {
        this.fragmentCallback = callback;
    }

    public Fragment getPrimaryFragment() {
        return primaryFragment;
    }

    public List<EntityBase> getPages() {
        return allPages;
    }
}
