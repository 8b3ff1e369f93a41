/*
 * Supplies the fragments for the file share pager: for each position it looks up the entity
 * through the inherited getPageAt and wraps it in a PageItemFragment that carries the position.
 * The constructor stores the given SignToolCallbacks in the inherited fragmentCallback field;
 * FileShareFragment passes itself here.
 */
package fileshare;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.ui.pager.PageFragmentAdapter;
import com.belrazo.util.Log;

import app.sign.SignToolCallbacks;

public class FilePagerAdapter extends PageFragmentAdapter {
    private static final String TAG = "b";

    private PageEntity currentPage;

    public FilePagerAdapter(FragmentManager fm, SignToolCallbacks callback) {
        super(fm);
        this.fragmentCallback = callback;
    }

    @Override
    public Fragment getItem(int position) {
        Log.d(TAG, "getItem position=" + position);
        EntityBase item = getPageAt(position);
        if (item == null) {
            Log.e(TAG, "getItem fail to get Page!");
            // With no entity at the position, a bare Fragment is returned so the pager still gets
            // an item.
            return new Fragment();
        }

        if (item instanceof PageEntity) {
            PageEntity page = (PageEntity) item;
            if (page.isSpecialPageType()) {
                currentPage = page;
            }
        }

        return PageItemFragment.newInstance(item, position);
    }
}
