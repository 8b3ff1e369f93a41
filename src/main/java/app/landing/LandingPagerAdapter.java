/*
 * Feeds the landing screen's view pager from a MainTabs set, configured once in the constructor
 * from the nurse-role flag and FAB helper. Page count, titles, fragment classes and new fragments
 * all come from that MainTabs. Each instantiated fragment is reported back to it as the primary
 * one.
 */
package app.landing;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.belrazo.mepsdk.internal.landing.HomeFabHelper;

public class LandingPagerAdapter extends FragmentStatePagerAdapter {
	
	private final FragmentManager fragmentManager;
	
    private final Context context;
    
    private MainTabs pages;
    
    public LandingPagerAdapter(final FragmentManager fm, 
                               final Context context, 
                               final boolean isNurseRole,
                               final HomeFabHelper fabHelper) {
    	super(fm);
        fragmentManager = fm;
        this.context = context;
        this.pages = new MainTabs();
        this.pages.configure(isNurseRole, fabHelper);
    }

    /**
     * Scans every fragment the manager holds, not only pager pages, and returns the first instance
     * of the class, or null when none matches.
     */
    public Fragment findFragment(Class<? extends Fragment> fragmentClass) {
    	for (Fragment fragment : fragmentManager.getFragments()) {
    		if (fragmentClass.isInstance(fragment)) {
    			return fragment;
    		}
    	}
    	return null;
    }
    
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Runs for both new and restored fragments, so MainTabs' primary fragment is whichever was
        // instantiated most recently.
        this.pages.setPrimaryFragment(fragment);
        return fragment;
    }

    public Class<? extends Fragment> getFragmentClass(int position) {
        return this.pages.getFragmentClass(position);
    }
    
    public MainTabs getPages() {
    	return this.pages;
    }
    
    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes notifyDataSetChanged rebuild all fragments through
        // getItem instead of keeping existing ones.
        return POSITION_NONE;
    }
    
    @Override
    public int getCount() {
    	return this.pages.getCount();
    }

    @Override
    public Fragment getItem(int position) {
        return pages.createFragment(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pages.getLabel(context, position);
    }

}
