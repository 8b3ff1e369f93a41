/*
 * Feeds the result pager from a prebuilt fragment list, so getItem hands back the same instances
 * the result layout keeps and loops over. setFragments must run before the adapter is attached.
 */
package com.belrazo.binder.ui.search.global;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

class ResultPagerAdapter extends FragmentStatePagerAdapter {
    private List<Fragment> fragments = null;

    public ResultPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setFragments(List<Fragment> fragments) {
        this.fragments = fragments;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        // Reads the list directly, so it needs setFragments to have been called.
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }
}
