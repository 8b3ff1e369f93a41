/*
 * Hosts search results as tabs over a ViewPager, where each page is a GlobalSearchResultFragment
 * for one search type. setFragmentManager, and setFromBinderSearch if a binder is used, must come
 * before setupTabs. setupTabs builds the pager with that manager and uses the binder and session
 * settings to decide which pages exist. search, updateResultState, onRetry and the listener
 * setters loop over fragments, which exists only after setupTabs. Each fragment reports back
 * through ResultListener, and onSearchStateChanged rewrites the matching tab title with a count.
 */
package com.belrazo.binder.ui.search.global;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.interactor.GlobalSearchInteractor;
import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.List;

import app.board.SessionManager;

public class GlobalSearchResultLayout extends ConstraintLayout
        implements GlobalSearchResultFragment.ResultListener {

    private static final String TAG = GlobalSearchResultLayout.class.getSimpleName();

    private Context context;

    private TabLayout tabLayout;
    private ViewPager viewPager;

    ResultPagerAdapter pagerAdapter;
    private FragmentManager fragmentManager;
    private List<Fragment> fragments;

    private Binder2 binderSearch;

    public GlobalSearchResultLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView(context);
    }

    /**
     * Actions are hidden when the session config disables them or the binder reports isAcd; with
     * no binder, only the config matters.
     */
    private boolean canShowActions() {
        if (SessionManager.getInstance().getSessionInfo().getConfig().isActionsDisabled()) {
            return false;
        }

        if (binderSearch != null) {
            if (binderSearch.isAcd()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Only finds the tab strip and pager; they stay empty until setupTabs runs.
     */
    private void initView(Context context) {
        View view =
                LayoutInflater.from(context).inflate(R.layout.layout_global_search_result, this);

        tabLayout = view.findViewById(R.id.tab_layout);

        viewPager = view.findViewById(R.id.ViewPager);
    }

    /**
     * A retry from any page refreshes every page.
     */
    @Override
    public void onRetry() {
        for (Fragment fragment : fragments) {
            ((GlobalSearchResultFragment) fragment).refresh();
        }
    }

    /**
     * The suffix is "(-)" while more is loading, "(20+)" above 20, and the exact count otherwise.
     * For example, 21 gives "(20+)", 20 gives "(20)" and 0 gives "(0)". Tab indexes follow the
     * page order set in setupTabs.
     */
    @Override
    public void onSearchStateChanged(String type, int itemCount, boolean loadMore) {
        String countSuffix;
        if (loadMore) {
            countSuffix = "(-)";
        } else {
            if (itemCount > 20) {
                countSuffix = "(20+)";
            } else {
                countSuffix = "(" + itemCount + ")";
            }
        }

        // These type strings must match the ones passed to newInstance in setupTabs, or no tab is
        // updated.
        if (type.equals("search_type_message")) {
            TextView titleView =
                    tabLayout.getTabAt(0).getCustomView().findViewById(R.id.tv_text);
            if (titleView != null) {
                titleView.setText(getResources().getString(R.string.Messages) + countSuffix);
            }
        } else if (type.equals("search_type_files")) {
            TextView titleView =
                    tabLayout.getTabAt(1).getCustomView().findViewById(R.id.tv_text);
            if (titleView != null) {
                titleView.setText(getResources().getString(R.string.Files) + countSuffix);
            }
        } else if (type.equals("search_type_actions")) {
            TextView titleView =
                    tabLayout.getTabAt(2).getCustomView().findViewById(R.id.tv_text);
            if (titleView != null) {
                titleView.setText(getResources().getString(R.string.Actions) + countSuffix);
            }
        } else if (type.equals("search_type_meetings")) {
            // The meetings tab moves from index 3 to 2 when the actions page is left out.
            TextView titleView;
            if (canShowActions()) {
                titleView = tabLayout.getTabAt(3).getCustomView().findViewById(R.id.tv_text);
            } else {
                titleView = tabLayout.getTabAt(2).getCustomView().findViewById(R.id.tv_text);
            }
            if (titleView != null) {
                titleView.setText(getResources().getString(R.string.Meetings) + countSuffix);
            }
        }
    }

    /**
     * Pages are always added in this order: messages, files, then actions and meetings only if
     * allowed, giving two to four pages. Example: actions disabled and meetings allowed gives
     * messages, files and meetings, so tab 2 is titled Meetings.
     */
    public void setupTabs() {
        pagerAdapter = new ResultPagerAdapter(fragmentManager);
        fragments = new ArrayList<>();
        fragments.add(GlobalSearchResultFragment.newInstance("search_type_message"));
        fragments.add(GlobalSearchResultFragment.newInstance("search_type_files"));
        if (canShowActions()) {
            fragments.add(GlobalSearchResultFragment.newInstance("search_type_actions"));
        }
        if (canShowMeetings()) {
            fragments.add(GlobalSearchResultFragment.newInstance("search_type_meetings"));
        }

        // Each page gets this layout as its ResultListener before the pager is attached.
        for (Fragment fragment : fragments) {
            ((GlobalSearchResultFragment) fragment).setResultListener(this);
        }

        pagerAdapter.setFragments(fragments);
        viewPager.setAdapter(pagerAdapter);
        // An offscreen limit equal to the page count keeps every page within the retained range,
        // so all of them stay attached while another tab is shown.
        viewPager.setOffscreenPageLimit(fragments.size());

        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        // setupWithViewPager created one tab per page; each tab now gets a custom title view that
        // starts with the "(-)" placeholder until counts arrive.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tabAt = tabLayout.getTabAt(i);
            View view =
                    LayoutInflater.from(getContext())
                            .inflate(R.layout.layout_global_search_type, null);
            TextView titleView = view.findViewById(R.id.tv_text);
            if (i == 0) {
                titleView.setText(getResources().getString(R.string.Messages) + "(-)");
            } else if (i == 1) {
                titleView.setText(getResources().getString(R.string.Files) + "(-)");
            } else if (i == 2) {
                if (canShowActions()) {
                    titleView.setText(getResources().getString(R.string.Actions) + "(-)");
                } else if (canShowMeetings()){
                    titleView.setText(getResources().getString(R.string.Meetings) + "(-)");
                }
            } else if (i == 3) {
                if (canShowMeetings()) {
                    titleView.setText(getResources().getString(R.string.Meetings) + "(-)");
                }
            }

            tabAt.setCustomView(view);
        }
    }

    /**
     * The same query goes to every page, so all tab counts can update together.
     */
    public void search(
            String keyword,
            List<String> chatTypes,
            List<String> members,
            GlobalSearchInteractor.DateRange dateRange,
            boolean isRefresh) {
        for (Fragment fragment : fragments) {
            ((GlobalSearchResultFragment) fragment)
                    .search(keyword, chatTypes, members, dateRange, isRefresh);
        }
    }

    /**
     * Passes the loading flag and total to every page.
     */
    public void updateResultState(boolean isLoading, int totalCount) {
        for (Fragment fragment : fragments) {
            ((GlobalSearchResultFragment) fragment).updateItemCount(isLoading, totalCount);
        }
    }

    public void setOnEmptyClickListener(OnClickListener listener) {
        for (Fragment fragment : fragments) {
            ((GlobalSearchResultFragment) fragment).setEmptyClickListener(listener);
        }
    }

    public void setOnFilterClickListener(OnClickListener listener) {
        for (Fragment fragment : fragments) {
            ((GlobalSearchResultFragment) fragment).setFilterClickListener(listener);
        }
    }

    /**
     * Uses the same index mapping as the tab titles; an unknown type leaves the current page as it
     * is.
     */
    public void setSelectPos(String type) {
        if (type.equals("search_type_message")) {
            viewPager.setCurrentItem(0);
        } else if (type.equals("search_type_files")) {
            viewPager.setCurrentItem(1);
        } else if (type.equals("search_type_actions")) {
            viewPager.setCurrentItem(2);
        } else if (type.equals("search_type_meetings")) {
            if (canShowActions()) {
                viewPager.setCurrentItem(3);
            } else {
                viewPager.setCurrentItem(2);
            }
        }
    }

    /**
     * Meetings need chat permission and no binder, so a search scoped to a binder never shows
     * them.
     */
    private boolean canShowMeetings() {
        return SessionManager.getInstance().getChatManager().canStartChat() && binderSearch == null;
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * Changes the pages only if set before setupTabs. Later calls still change canShowActions,
     * which maps tab indexes in onSearchStateChanged and setSelectPos.
     */
    public void setFromBinderSearch(Binder2 binder) {
        this.binderSearch = binder;
    }
}
