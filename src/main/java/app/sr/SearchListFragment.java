package app.sr;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.branding.BrandingManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.PresenterFragment;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.callback.ProfileInteractorImpl;

import app.util.SharedPrefsUtils;

import core.AppContext;

import java.util.List;

public class SearchListFragment extends PresenterFragment<SrPresenter> implements SrView, SrListAdapter.OnCountChangedListener {

    public static final String TAG = SearchListFragment.class.getSimpleName();

    private static final String KEY_FIRST_TIME_CREATE_SR_TIP_FLAG = "FIRST_TIME_CREATE_SR_TIP_FLAG ";
    /**
     * Suffix of the preference key holding one of the four sort IDs below; when no value is stored
     * it reads as DESC_LAST_ACTIVITY_SORT_ID.
     */
    private static final String KEY_SR_SORT_TYPE = "_sr_sort_type";
    /**
     * Sort IDs stored in preferences: 1 and 3 are last activity descending and ascending, and 2
     * and 4 are submit date descending and ascending.
     */
    private static final int DESC_LAST_ACTIVITY_SORT_ID = 1;
    private static final int DESC_SUBMIT_DATE_SORT_ID = 2;
    private static final int ASC_LAST_ACTIVITY_SORT_ID = 3;
    private static final int ASC_SUBMIT_DATE_SORT_ID = 4;

    private RecyclerView recyclerView;
    private SrListAdapter adapter;
    private TabLayout tabLayout;
    private View sortView;
    private ExtendedFloatingActionButton createFab;
    private SearchView searchView;

    /**
     * The embeddable flag, read back by isEmbeddable, makes onCreateView inflate the layout under
     * the branding theme.
     */
    public static SearchListFragment newInstance(boolean embeddable) {
        Bundle args = new Bundle();
        args.putBoolean("embeddable_fragment", embeddable);
        SearchListFragment fragment = new SearchListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void initTabs() {
        tabLayout = mRootView.findViewById(R.id.sr_filter_tabs);
        // Tab order matters: index 0 is the open tab and index 1 the closed tab, and
        // onCountChanged and showUserBinders relabel the tabs by those indices. The tag strings
        // must match the tag the presenter compares against.
        tabLayout.addTab(tabLayout.newTab().setTag("sr_status_open_tag"));
        tabLayout.addTab(tabLayout.newTab().setTag("sr_status_close_tag"));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (presenter != null) {
                    // The presenter uses the tag to pick which list to show, then calls
                    // showUserBinders back with that list and both counts.
                    presenter.showError((String) tab.getTag());
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    private void initCreateFab(View view) {
        createFab = view.findViewById(R.id.sr_create_fab);
        createFab.setOnClickListener(this::onCreateClick);
    }

    private void onCreateClick(View view) {
        // 清空搜索输入框焦点
        if (searchView != null) {
            searchView.clearFocus();
        }
        // Launches SrCreateFragment through DimenUtil with no arguments; BinderNavigator supplies
        // the host activity class.
        DimenUtil.launchFragment(getContext(), BinderNavigator.getActivityClass(8), SrCreateFragment
                .class.getName(), null, SrCreateFragment.TAG);
    }

    @Override
    public void onCountChanged(int total, boolean isOpen) {
        // Only the tab for the changed status is relabelled; for example, total 5 with isOpen true
        // writes the open_x format filled with 5 into tab 0.
        if (isOpen) {
            tabLayout.getTabAt(0).setText(String.format(AppContext.getString(R.string.open_x), total));
        } else {
            tabLayout.getTabAt(1).setText(String.format(AppContext.getString(R.string.closed_x), total));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Writes the tip flag saved in onSaveInstanceState back into preferences, replacing the
        // false that onDestroy stored when the previous instance went away.
        if (savedInstanceState != null) {
            boolean firstTimeCreateSrTipFlag = savedInstanceState.getBoolean(KEY_FIRST_TIME_CREATE_SR_TIP_FLAG, false);
            SharedPrefsUtils.put(requireContext(), ProfileInteractorImpl.getInstance().getBinderInfo().getTotalOpenTodos() + KEY_FIRST_TIME_CREATE_SR_TIP_FLAG, firstTimeCreateSrTipFlag);
        }

        // setData creates the loader and registers the presenter as its listener; it must run
        // before attachView in onViewCreated, because refresh does nothing while the loader is
        // null.
        presenter = new SearchListPresenterImpl();
        presenter.setData(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // In embeddable mode the layout is inflated through a theme wrapper, so its views resolve
        // attributes from the branding theme rather than the host's. The rounded search background
        // is built from the same themed context.
        if (isEmbeddable()) {
            int themeRes = BrandingManager.getInstance().getThemeRes(requireContext());
            Log.d(TAG, "onCreateView: themeRes={}, running in embeddable mode.", themeRes);
            Context context = new ContextThemeWrapper(requireContext(), themeRes);
            LayoutInflater localInflater = inflater.cloneInContext(context);
            mRootView = localInflater.inflate(R.layout.fragment_sr_list, container, false);
            searchView = mRootView.findViewById(R.id.sr_search_view);
            searchView.setBackground(UiUtils.createRoundedBackground(context));
        } else {
            mRootView = inflater.inflate(R.layout.fragment_sr_list, container, false);
            searchView = mRootView.findViewById(R.id.sr_search_view);
            searchView.setBackground(UiUtils.createRoundedBackground(requireContext()));
        }
        return mRootView;
    }

    private boolean isEmbeddable() {
        // Missing arguments count as not embeddable.
        if (getArguments() == null) return false;
        return getArguments().getBoolean("embeddable_fragment", false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the tip flag on every destroy; after a configuration change, onCreate restores
        // the earlier value from the saved state.
        SharedPrefsUtils.put(AppContext.getContext(), ProfileInteractorImpl.getInstance().getBinderInfo().getTotalOpenTodos() + KEY_FIRST_TIME_CREATE_SR_TIP_FLAG, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home closes the whole host activity, but the item is still passed to super and
            // super's result is returned.
            getHostActivity().finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copies the tip flag from preferences into the bundle, reading true when no value is
        // stored; onCreate writes it back on restore.
        outState.putBoolean(KEY_FIRST_TIME_CREATE_SR_TIP_FLAG, (Boolean) SharedPrefsUtils.get(AppContext.getContext(),
                ProfileInteractorImpl.getInstance().getBinderInfo().getTotalOpenTodos() + KEY_FIRST_TIME_CREATE_SR_TIP_FLAG, true));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initTabs();
        initCreateFab(view);
        sortView = view.findViewById(R.id.sr_sort);
        sortView.setOnClickListener(this::onSortClick);
        initSearch(view);
        recyclerView = mRootView.findViewById(R.id.sr_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));
        adapter = new SrListAdapter(this.getContext());
        adapter.setCountListener(this);
        recyclerView.setAdapter(adapter);
        // Attached last because attaching triggers refresh, which calls showUserBinders and needs
        // tabLayout and adapter already set up.
        presenter.attachView(this);
    }

    @Override
    public void showUserBinders(List<UserBinder> binders, int openCount, int closedCount) {
        tabLayout.getTabAt(0).setText(String.format(AppContext.getString(R.string.open_x), openCount));
        tabLayout.getTabAt(1).setText(String.format(AppContext.getString(R.string.closed_x), closedCount));
        // Rows are enabled only while the open tab (index 0) is selected.
        adapter.setEnabled(tabLayout.getSelectedTabPosition() == 0);
        adapter.setBinders(binders);
        adapter.notifyDataSetChanged();
    }

    private void applyQuery(String query, boolean isSubmit) {
        adapter.filterBinders(query, isSubmit);
    }

    private void initSearch(View view) {
        searchView.setOnQueryTextListener(new androidx.appcompat.widget.SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                SearchListFragment.this.applyQuery(query, true);
                // Returning false leaves the SearchView to its default submit handling once
                // filtering is done.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke filters. isSubmit is true only for non-empty text, so clearing
                // the box filters with an empty query and false.
                SearchListFragment.this.applyQuery(newText, !TextUtils.isEmpty(newText));
                return false;
            }
        });
    }

    private void onSortClick(View view) {
        showSortMenu();
    }

    /**
     * 显示排序菜单
     */
    private void showSortMenu() {
        if (searchView != null) {
            searchView.clearFocus();
        }
        // A new dialog is built on each click, so the rotations and colours set below always start
        // from the layout's defaults.
        BottomSheetDialog dialog = new BottomSheetDialog(getContext());
        dialog.setContentView(R.layout.sr_sort_menu_layout);
        LinearLayout menuLastActivityLayout = dialog.findViewById(R.id.menu_last_activity_layout);
        LinearLayout menuSubmitDateLayout = dialog.findViewById(R.id.menu_submit_date_layout);
        TextView menuLastActivity = dialog.findViewById(R.id.menu_last_activity);
        // The row backgrounds are cast to GradientDrawable so their colour and alpha can be set;
        // any other background type in the layout would throw ClassCastException here.
        GradientDrawable menuLastActivityBg = (GradientDrawable) menuLastActivityLayout.getBackground();
        TextView menuSubmitDate = dialog.findViewById(R.id.menu_submit_date);
        GradientDrawable menuSubmitDateBg = (GradientDrawable) menuSubmitDateLayout.getBackground();
        AppCompatImageView ivLastActivity = dialog.findViewById(R.id.iv_last_activity);
        AppCompatImageView ivSubmitDate = dialog.findViewById(R.id.iv_submit_date);

        // 根据 sharepreferences 里保存的当前排序类型，设置对应的UI样式
        int lastSortType = (int) SharedPrefsUtils.get(getContext(), ProfileInteractorImpl.getInstance().getBinderInfo().getTotalOpenTodos() + KEY_SR_SORT_TYPE, DESC_LAST_ACTIVITY_SORT_ID);
        // The active row gets a visible arrow, primary-coloured text and a primary tint, while the
        // other row hides its arrow and uses surface and onSurface colours. Any stored value other
        // than 1, 2 or 3 falls to the final else and renders as submit date ascending.
        if (lastSortType == DESC_LAST_ACTIVITY_SORT_ID) { // 最后活动（降序）
            ivLastActivity.setVisibility(View.VISIBLE);
            ivLastActivity.setContentDescription("descending");
            menuLastActivityBg.setColor(MaterialColors.getColor(ivLastActivity, R.attr.colorPrimary));
            menuLastActivityBg.setAlpha((int) (255 * 0.075));//设置透明度（ARGB的方，所以是 0-255，所以百分比是  % 7.5 的透明度）
            menuLastActivity.setTextColor(MaterialColors.getColor(menuLastActivity, R.attr.colorPrimary));
            ivSubmitDate.setVisibility(View.INVISIBLE);
            menuSubmitDateBg.setColor(MaterialColors.getColor(ivSubmitDate, R.attr.colorSurface));//设置背景颜色
            menuSubmitDateBg.setAlpha((int) (255 * 0.075));//设置透明度（ARGB的方，所以是 0-255，所以百分比是  % 7.5 的透明度）
            menuSubmitDate.setTextColor(MaterialColors.getColor(menuSubmitDate, R.attr.colorOnSurface));
        } else if (lastSortType == ASC_LAST_ACTIVITY_SORT_ID) { // 最后活动（升序）
            ivLastActivity.setVisibility(View.VISIBLE);
            ivLastActivity.setContentDescription("ascending");
            // Ascending is shown by turning the same arrow icon upside down.
            ivLastActivity.setRotation(180f);
            menuLastActivityBg.setColor(MaterialColors.getColor(ivLastActivity, R.attr.colorPrimary));
            menuLastActivityBg.setAlpha((int) (255 * 0.075));
            menuLastActivity.setTextColor(MaterialColors.getColor(menuLastActivity, R.attr.colorPrimary));
            ivSubmitDate.setVisibility(View.INVISIBLE);
            menuSubmitDateBg.setColor(MaterialColors.getColor(ivSubmitDate, R.attr.colorSurface));//设置背景颜色
            menuSubmitDateBg.setAlpha((int) (255 * 0.075));//设置透明度（ARGB的方，所以是 0-255，所以百分比是  % 7.5 的透明度）
            menuSubmitDate.setTextColor(MaterialColors.getColor(menuSubmitDate, R.attr.colorOnSurface));
        } else if (lastSortType == DESC_SUBMIT_DATE_SORT_ID) { // 提交日期（降序）
            ivLastActivity.setVisibility(View.INVISIBLE);
            menuLastActivityBg.setColor(MaterialColors.getColor(ivLastActivity, R.attr.colorSurface));//设置背景颜色
            menuLastActivityBg.setAlpha((int) (255 * 0.075));//设置透明度（ARGB的方，所以是 0-255，所以百分比是  % 7.5 的透明度）
            menuLastActivity.setTextColor(MaterialColors.getColor(menuLastActivity, R.attr.colorOnSurface));
            ivSubmitDate.setVisibility(View.VISIBLE);
            ivSubmitDate.setContentDescription("descending");
            menuSubmitDateBg.setColor(MaterialColors.getColor(ivSubmitDate, R.attr.colorPrimary));
            menuSubmitDateBg.setAlpha((int) (255 * 0.075));
            menuSubmitDate.setTextColor(MaterialColors.getColor(menuSubmitDate, R.attr.colorPrimary));
        } else {
            ivLastActivity.setVisibility(View.INVISIBLE);
            menuLastActivityBg.setColor(MaterialColors.getColor(ivLastActivity, R.attr.colorSurface));//设置背景颜色
            menuLastActivityBg.setAlpha((int) (255 * 0.075));//设置透明度（ARGB的方，所以是 0-255，所以百分比是  % 7.5 的透明度）
            menuLastActivity.setTextColor(MaterialColors.getColor(menuLastActivity, R.attr.colorOnSurface));
            ivSubmitDate.setVisibility(View.VISIBLE);
            ivSubmitDate.setContentDescription("ascending");
            ivSubmitDate.setRotation(180f);
            menuSubmitDateBg.setColor(MaterialColors.getColor(ivSubmitDate, R.attr.colorPrimary));//设置背景颜色
            menuSubmitDateBg.setAlpha((int) (255 * 0.075));
            menuSubmitDate.setTextColor(MaterialColors.getColor(menuSubmitDate, R.attr.colorPrimary));
        }

        // Tapping a row that is already descending flips it to ascending; from any other stored
        // value it sets descending, so 1 becomes 3 while 2, 3 or 4 become 1.
        menuLastActivityLayout.setOnClickListener(v -> {
            int sortType = (int) SharedPrefsUtils.get(getContext(), ProfileInteractorImpl.getInstance().getBinderInfo().getTotalOpenTodos() + KEY_SR_SORT_TYPE, DESC_LAST_ACTIVITY_SORT_ID);
            if (sortType == DESC_LAST_ACTIVITY_SORT_ID) { // 最后活动（降序）
                SharedPrefsUtils.put(getContext(), ProfileInteractorImpl.getInstance().getBinderInfo().getTotalOpenTodos() +  KEY_SR_SORT_TYPE, ASC_LAST_ACTIVITY_SORT_ID);
            } else {
                SharedPrefsUtils.put(getContext(), ProfileInteractorImpl.getInstance().getBinderInfo().getTotalOpenTodos() +  KEY_SR_SORT_TYPE, DESC_LAST_ACTIVITY_SORT_ID);
            }
            if (this.adapter != null) {
                // The new sort ID is written to preferences before sortBinders is called.
                adapter.sortBinders();
            }
            dialog.dismiss();
        });

        // Same toggle for submit date: 2 becomes 4, and any other value becomes 2.
        menuSubmitDateLayout.setOnClickListener(v -> {
            int sortType = (int) SharedPrefsUtils.get(getContext(), ProfileInteractorImpl.getInstance().getBinderInfo().getTotalOpenTodos() + KEY_SR_SORT_TYPE, DESC_LAST_ACTIVITY_SORT_ID);
            if (sortType == DESC_SUBMIT_DATE_SORT_ID) { // 提交日期（降序）
                SharedPrefsUtils.put(getContext(), ProfileInteractorImpl.getInstance().getBinderInfo().getTotalOpenTodos() +  KEY_SR_SORT_TYPE, ASC_SUBMIT_DATE_SORT_ID);
            } else {
                SharedPrefsUtils.put(getContext(), ProfileInteractorImpl.getInstance().getBinderInfo().getTotalOpenTodos() +  KEY_SR_SORT_TYPE, DESC_SUBMIT_DATE_SORT_ID);
            }
            if (this.adapter != null) {
                adapter.sortBinders();
            }
            dialog.dismiss();
        });
        dialog.show();
    }
}
