/*
 * Feeds a ViewPager one full-size ImageView per page, each decoded from the file path at that
 * position in the list. Pages come in through setPages; instantiateItem builds each view and
 * destroyItem removes it.
 */
package com.belrazo.binder.ui.scan;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

@RequiresApi(21)
class DocPagerAdapter extends PagerAdapter {

    /**
     * Holds the caller's list itself, not a copy; setPages turns null into an empty list, so
     * getCount still works.
     */
    private List<String> mPages = new ArrayList<>();
    private Context mContext;
    private int mChildCount = 0;

    DocPagerAdapter(Context context) {
        mContext = context;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((ImageView) object);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView imageView = new ImageView(mContext);
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        imageView.setImageBitmap(BitmapFactory.decodeFile(mPages.get(position)));
        return imageView;
    }

    @Override
    public void notifyDataSetChanged() {
        mChildCount = getCount();
        super.notifyDataSetChanged();
    }

    /**
     * Only swaps the list; the pager sees the change only after notifyDataSetChanged.
     */
    void setPages(List<String> pages) {
        if (pages == null) {
            mPages = new ArrayList<>();
        } else {
            mPages = pages;
        }
    }

    @Override
    public int getCount() {
        return mPages.size();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Reporting every page as gone makes the ViewPager destroy and rebuild all its views on
        // notifyDataSetChanged, so every page is decoded again from its current path.
        return POSITION_NONE;
    }

    String getPage(int position) {
        return mPages.get(position);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        // instantiateItem returns the ImageView itself as the key object, so an identity
        // comparison is enough.
        return view == o;
    }
}
