package com.belrazo.mepsdk.internal.landing;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.belrazo.binder.ui.base.BaseActivity2;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.landing.LandingPagerAdapter;
import timeline.TimelineFragment;

/**
 * Home screen of users who cannot comment: a pager of the MainTabs fragments (conversations,
 * overview, meetings or contacts, account) with a tab bar below it. The toolbar shows the current
 * tab's title and, when a tab sets one through setTabTitle, its subtitle.
 */
public class MainActivity extends BaseActivity2 implements ViewPager.OnPageChangeListener, HomeFabHelper.FabListener {
    private static final String TAG = "MainActivity";

    private Toolbar toolbar;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private LandingPagerAdapter pagerAdapter;
    private HomeFabHelper fabHelper;
    private boolean lite;

    private final BroadcastReceiver hideWindowReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.belrazo.ACTION_HIDE_MAIN_WINDOW".equals(intent.getAction())) {
                Log.i(TAG, "onReceive: ACTION_HIDE_MAIN_WINDOW");
                finish();
            }
        }
    };

    public static Intent newIntentWithoutExtras(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance(this).registerReceiver(hideWindowReceiver, new IntentFilter("com.belrazo.ACTION_HIDE_MAIN_WINDOW"));
        super.setContentView(R.layout.activity_main_landing);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        lite = getIntent().getBooleanExtra("is_lite", false);

        viewPager = findViewById(R.id.view_pager);
        tabLayout = findViewById(R.id.tab_layout);
        fabHelper = new HomeFabHelper(this, null);
        pagerAdapter = new LandingPagerAdapter(getSupportFragmentManager(), this, lite, fabHelper);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
        viewPager.addOnPageChangeListener(this);
        tabLayout.setupWithViewPager(viewPager);
        updateTabs();
        onPageSelected(viewPager.getCurrentItem());
    }

    private void updateTabs() {
        tabLayout.setVisibility(pagerAdapter.getCount() > 1 ? View.VISIBLE : View.GONE);
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            int icon = pagerAdapter.getPages().getIconRes(i);
            if (tab != null && icon != 0) {
                tab.setIcon(icon);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Permissions may have changed while away: rebuild the tabs when the FAB flags did.
        if (fabHelper.isTabChanged()) {
            pagerAdapter.getPages().configure(lite, fabHelper);
            pagerAdapter.notifyDataSetChanged();
            updateTabs();
        }
        Fragment timeline = pagerAdapter.findFragment(TimelineFragment.class);
        if (timeline != null) {
            ((TimelineFragment) timeline).setLandingData(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(hideWindowReceiver);
        viewPager.removeOnPageChangeListener(this);
        super.onDestroy();
    }

    /**
     * Sets the toolbar subtitle for the tab showing fragmentClass; shown while that tab is current.
     */
    public void setTabTitle(String subtitle, Class<? extends Fragment> fragmentClass) {
        if (pagerAdapter.getFragmentClass(viewPager.getCurrentItem()) == fragmentClass) {
            toolbar.setSubtitle(TextUtils.isEmpty(subtitle) ? null : subtitle);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        setTitle(pagerAdapter.getPages().getTitle(this, position));
        toolbar.setSubtitle(null);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onFabExpanded() {
        tabLayout.setVisibility(View.GONE);
    }

    @Override
    public void onFabCollapsed() {
        tabLayout.setVisibility(pagerAdapter.getCount() > 1 ? View.VISIBLE : View.GONE);
    }
}
