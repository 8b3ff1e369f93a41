/*
 * Runs a search screen with a SearchView in the toolbar and a ViewFlipper that switches between a
 * condition page (index 0, showing history or type choices) and a result page (index 1). The
 * fragment holds the chosen type and three optional filters: shared-by contacts, a date range and
 * shared-in binders. Submitting text, tapping a history entry, choosing a type and returning from
 * the filter screen all end in runSearch, which turns that state into id lists for the result
 * layout. The filter screen is launched for a result with the current filters in a Bundle, and its
 * returned extras replace the filters. When the arguments carry a BinderObjectVO, searches are
 * limited to that one binder and a local "action_kill_activity" broadcast finishes the host.
 */
package com.belrazo.binder.ui.search.global;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.appbar.AppBarLayout;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.interactor.GlobalSearchInteractor;
import com.belrazo.binder.ui.base.PresenterFragment;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.branding.BrandingManager;
import app.globalsearch.GlobalSearchFilterFragment;
import app.globalsearch.GlobalSearchPresenter;
import app.globalsearch.GlobalSearchPresenterImpl;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the listener for the condition layout's history and type callbacks, and for the filter
 * and empty-result buttons routed through onClick.
 */
public class GlobalSearchFragment
        extends PresenterFragment<GlobalSearchPresenter>
        implements GlobalSearchConditionLayout.ActionListener2,
        SearchTypeAdapter.SearchTypeListener, View.OnClickListener {

    private GlobalSearchConditionLayout conditionLayout;
    private GlobalSearchResultLayout resultLayout;

    private String searchType = "message";
    /**
     * Set only when the arguments held a BinderObjectVO. In that case it takes priority over
     * sharedInBinders in getSharedInBinderIds, and it lets the kill broadcast finish the host.
     */
    private Binder2 binderObject;  //在BinderObject内搜索时用
    /**
     * Each of the three filters is null when not applied. onFilterResult and clearFilters reset
     * them to null, and the badge count passed to the result layout is the number of non-null
     * filters.
     */
    private ArrayList<ContactInfo> sharedByContacts;
    private List<UserBinderVO> sharedInBinders;
    private GlobalSearchInteractor.DateRange dateRange;

    private ViewFlipper viewFlipper;
    private Toolbar toolbar;
    private AppBarLayout appBarLayout;
    /**
     * Raised just before a history tap calls setQuery, so the next onQueryTextChange does not flip
     * back to the condition page. That callback lowers the flag again.
     */
    private boolean suppressQueryChange;
    private SearchView searchView;

    /**
     * Always returns a list, which may be empty. A single scoped binder wins over the shared-in
     * filter: with binderObject set and two shared-in binders chosen, the list holds just one id.
     */
    private List<String> getSharedInBinderIds() {
        List<String> binderIds = new ArrayList<>();
        if (binderObject != null) {
            binderIds.add(binderObject.getObjectId());
        } else if (sharedInBinders != null) {
            for (UserBinderVO vo : sharedInBinders) {
                binderIds.add(vo.toUserBinder().getBinderId());
            }
        }
        return binderIds;
    }

    /**
     * Returns null rather than an empty list when no shared-by filter is set. A set but empty
     * contact list yields an empty list; otherwise there is one team id per contact, in the same
     * order.
     */
    private List<String> getSharedByContactIds() {
        List<String> teamIds = null;
        if (sharedByContacts != null) {
            teamIds = new ArrayList<>();
            for (ContactInfo contactInfo : sharedByContacts) {
                teamIds.add(contactInfo.getTeamId2());
            }
        }
        return teamIds;
    }

    /**
     * Makes the layout's toolbar the host's action bar, so the options menu's search item appears
     * in it and the up arrow reaches onOptionsItemSelected as android.R.id.home. The cast requires
     * an AppCompatActivity host.
     */
    private void setupToolbar() {
        if (getHostActivity() != null) {
            ((AppCompatActivity) getHostActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getHostActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Result callback for filterLauncher. A cancelled result, or one without data, leaves the
     * filters untouched. An OK result replaces all three filters, so any key missing from the
     * extras clears that filter.
     */
    private void onFilterResult(@NonNull ActivityResult result) {
        Log.d("SearchFragment", "mFilterLauncher result={}", result);
        if (result.getResultCode() != Activity.RESULT_OK) {
            return;
        }

        Intent data = result.getData();
        if (data == null) {
            return;
        }

        // No extras at all means every filter was removed on the filter screen.
        if (data.getExtras() == null) {
            sharedByContacts = null;
            dateRange = null;
            sharedInBinders = null;
        } else {
            if (data.getExtras().containsKey("shared_by_filter")) {
                sharedByContacts = data.getParcelableArrayListExtra("shared_by_filter");
            } else {
                sharedByContacts = null;
            }

            if (data.getExtras().containsKey("date_sent_filter")) {
                dateRange = data.getParcelableExtra("date_sent_filter");
            } else {
                dateRange = null;
            }

            if (data.getExtras().containsKey("shared_in_filter")) {
                sharedInBinders = org.parceler.Parcels.unwrap(data.getParcelableExtra("shared_in_filter"));
            } else {
                sharedInBinders = null;
            }
        }

        // Example: contacts and a date range but no binders gives updateResultState(true, 2). With
        // no filters it resets to (false, 0).
        if (sharedByContacts == null && dateRange == null && sharedInBinders == null) {
            resultLayout.updateResultState(false, 0);
        } else {
            int condition = 0;
            if (sharedByContacts != null) {
                condition++;
            }
            if (dateRange != null) {
                condition++;
            }
            if (sharedInBinders != null) {
                condition++;
            }
            resultLayout.updateResultState(true, condition);
        }
        // Reruns the query already in the box with the new filters, passing load false, as other
        // fresh searches do.
        runSearch(searchView.getQuery().toString(), false);
    }

    /**
     * Registering in a field initializer puts registration before the fragment reaches CREATED,
     * which the Activity Result API requires. onClick launches it.
     */
    private final ActivityResultLauncher<Intent> filterLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onFilterResult);

    /**
     * Does nothing until onViewCreated has bound resultLayout. The team id list may be null, and
     * load is passed through unchanged.
     */
    private void runSearch(String query, boolean load) {
        if (resultLayout != null) {
            List<String> binderIds = getSharedInBinderIds();
            List<String> teamIds = getSharedByContactIds();
            resultLayout.search(query, binderIds, teamIds, dateRange == null ? null : dateRange, load);
        }
    }

    /**
     * Besides flipping the page, it retargets the app bar's lift-on-scroll. It uses appBarLayout
     * unchecked, so it needs onViewCreated to have run.
     */
    private void showPage(int index) {
        if (viewFlipper != null) {
            viewFlipper.setDisplayedChild(index);
        }
        if (index == 0) {
            //条件页，设置为app bar取消阴影效果
            appBarLayout.setLiftOnScrollTargetViewId(View.NO_ID);
        } else if (index == 1) {
            //结果页，设置为app bar阴影跟随列表滚动
            appBarLayout.setLiftOnScrollTargetViewId(R.id.search_result_recyclerview);
        }
    }

    /**
     * Resets the filter badge and drops all three filters. The lists are cleared in place before
     * the fields are nulled, so any other holder of the same list objects also sees them empty.
     */
    private void clearFilters() {
        if (resultLayout != null) {
            resultLayout.updateResultState(false, 0);
        }
        if (sharedByContacts != null) {
            sharedByContacts.clear();
            sharedByContacts = null;
        }
        if (dateRange != null) {
            dateRange = null;
        }
        if (sharedInBinders != null) {
            sharedInBinders.clear();
            sharedInBinders = null;
        }
    }

    /**
     * Raises suppressQueryChange before setQuery so the resulting text change keeps the result
     * page. It then re-adds the item to history and runs a fresh search for it.
     */
    @Override
    public void onHistoryItemClick(@NonNull String item) {
        suppressQueryChange = true;

        if (conditionLayout != null) {
            conditionLayout.addSearchHistory(item);
        }
        showPage(1);

        if (searchView != null) {
            searchView.setQuery(item, false);
        }

        DimenUtil.hideKeyboard(getHostActivity());
        searchType = "search_type_message";
        if (resultLayout != null) {
            resultLayout.setSelectPos(searchType);
        }
        runSearch(item, false);
    }

    /**
     * The filter button packs the current filters under the same keys onFilterResult reads back.
     * The empty-result button returns to the condition page and clears the filters and the query.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_filter) {
            Bundle bundle = new Bundle();
            if (sharedInBinders != null) {
                bundle.putParcelable("shared_in_filter", org.parceler.Parcels.wrap(sharedInBinders));
            }
            if (sharedByContacts != null) {
                bundle.putParcelableArrayList("shared_by_filter", sharedByContacts);
            }
            if (dateRange != null) {
                bundle.putParcelable("date_sent_filter", dateRange);
            }
            // When scoped to a binder, the filter screen also receives that binder as a wrapped
            // BinderObjectVO, plus binder_search=true.
            if (binderObject != null) {
                BinderObjectVO binderObjectVO = new BinderObjectVO();
                binderObjectVO.setItemId("");
                binderObjectVO.setObjectId(binderObject.getObjectId());
                bundle.putParcelable("BinderObjectVO", org.parceler.Parcels.wrap(binderObjectVO));
                bundle.putBoolean("binder_search", true);
            }
            DimenUtil.startFragmentForResult(getHostActivity(), filterLauncher, MXStackActivity.class, GlobalSearchFilterFragment.class.getName(), bundle);
        } else if (id == R.id.button_result_empty) {
            showPage(0);
            clearFilters();

            float density = getHostActivity().getResources().getDisplayMetrics().density;
            if (searchView != null) {
                searchView.setQuery("", false);
            }
            if (conditionLayout != null) {
                conditionLayout.updateHistoryState();
            }
        }
    }

    /**
     * Registered with LocalBroadcastManager in onCreate and removed in onDestroy. It finishes the
     * host only in binder-scoped mode, so an unscoped search screen ignores the broadcast.
     */
    BroadcastReceiver killReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("action_kill_activity")) {
                if (binderObject != null) {
                    getHostActivity().finish();
                }
            }
        }
    };

    /**
     * Records the trimmed query in history but searches with the untrimmed text. It reads
     * searchView without a null check, so the options menu must already exist.
     */
    @Override
    public void onSearchTypeClick(String type) {
        searchType = type;
        showPage(1);
        if (conditionLayout != null) {
            conditionLayout.addSearchHistory(searchView.getQuery().toString().trim());
        }

        if (resultLayout != null) {
            resultLayout.setSelectPos(type);
        }

        DimenUtil.hideKeyboard(getHostActivity());
        runSearch(searchView.getQuery().toString(), false);
    }

    public static GlobalSearchFragment newInstance() {
        return new GlobalSearchFragment();
    }

    /**
     * Registers the kill receiver and creates the presenter. If the "entity" argument unwraps to a
     * BinderObjectVO, search becomes binder-scoped; any other wrapped type leaves it global.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu is not called and the SearchView is never built.
        setHasOptionsMenu(true);

        IntentFilter filter = new IntentFilter("action_kill_activity");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(killReceiver, filter);

        presenter = new GlobalSearchPresenterImpl();

        Bundle arguments = getArguments();
        if (arguments != null) {
            Object object = org.parceler.Parcels.unwrap(arguments.getParcelable("entity"));
            if (object instanceof BinderObjectVO) {
                binderObject = ((BinderObjectVO) object).toBinderObject();
            }
        }
        presenter.setData(null);
    }

    /**
     * Builds a SearchView that stays expanded and not iconified, with the magnifier icon and plate
     * background removed. Collapsing the item finishes the host. The query listener decides which
     * page shows.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_glpbal_search, menu);
        MenuItem item = menu.findItem(R.id.menu_global_search);
        item.expandActionView();
        searchView = (SearchView) item.getActionView();
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);

        //隐藏搜索图标
        ImageView magImage = searchView.findViewById(R.id.search_mag_icon);
        magImage.setVisibility(View.GONE);
        magImage.setImageDrawable(null);

        //修改搜索框背景
        View backgroundView = searchView.findViewById(androidx.appcompat.R.id.search_plate);
        if (backgroundView != null) {
            backgroundView.setBackground(null);
        }
        //修改提示语
        searchView.setQueryHint(getString(R.string.Search));

        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                //点击’X‘，退出
                getHostActivity().finish();
                // Returning false stops the item from collapsing while the host finishes.
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Blank or whitespace-only submissions are ignored. For "  cat ", the result page
                // shows, "cat" goes into history and the search runs with the untrimmed text.
                if (!StringUtils.isEmpty(query) && !StringUtils.isEmpty(query.trim())) {
                    showPage(1);
                    if (conditionLayout != null) {
                        conditionLayout.addSearchHistory(query.trim());
                    }
                    if (resultLayout != null) {
                        //切换至消息page
                        resultLayout.setSelectPos("message");
                    }
                    searchType = "search_type_message";
                    //搜索消息
                    runSearch(query, false);
                }
                // Returning false leaves the SearchView's default submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // A change caused by a history tap consumes the flag and leaves the result page
                // showing.
                if (!suppressQueryChange) {
                    showPage(0);
                    // Emptying the box drops every filter and shows history; any other edit shows
                    // the type choices.
                    if (StringUtils.isEmpty(newText) || StringUtils.isEmpty(newText.trim())) {
                        clearFilters();
                        if (conditionLayout != null) {
                            conditionLayout.updateHistoryState();
                        }
                    } else {
                        if (conditionLayout != null) {
                            conditionLayout.showTypeState();
                        }
                    }
                } else {
                    suppressQueryChange = false;
                }
                return false;
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_global_search, container, false);
        return mRootView;
    }

    /**
     * Undoes the receiver registration made in onCreate and detaches this fragment from the result
     * layout's filter button.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(killReceiver);
        if (resultLayout != null) {
            resultLayout.setOnFilterClickListener(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            getHostActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clearing focus on every resume keeps the query box from holding input focus when the screen
     * returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (searchView != null) {
            searchView.clearFocus();
        }

    }

    /**
     * Hands the binder scope to both layouts before the result layout builds its tabs with the
     * child fragment manager. This fragment then becomes the listener for history, type, filter
     * and empty-result actions.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar = view.findViewById(R.id.global_search_toolbar);
        setupToolbar();
        toolbar.setTitleTextColor(BrandingManager.getInstance().getNewBrandingFgColor());

        viewFlipper = view.findViewById(R.id.global_search_flipper);
        conditionLayout = (GlobalSearchConditionLayout) view.findViewById(R.id.layout_search_condition_layout);
        conditionLayout.setFromBinderSearch(binderObject);
        conditionLayout.setActionListener(this);
        conditionLayout.setTypeActionListener(this);

        resultLayout = (GlobalSearchResultLayout) view.findViewById(R.id.layout_search_result_layout);
        resultLayout.setFragmentManager(getChildFragmentManager());
        resultLayout.setFromBinderSearch(binderObject);
        resultLayout.setupTabs();
        resultLayout.setOnFilterClickListener(this);
        resultLayout.setOnEmptyClickListener(this);
        View rootLayout = view.findViewById(R.id.layout_root);
        appBarLayout = view.findViewById(R.id.app_bar_layout);
        // The combined system-bar and keyboard insets take the larger value per side. With the
        // keyboard open, the bottom inset is its height, so the root is padded above it, while the
        // top inset pads only the app bar.
        ViewCompat.setOnApplyWindowInsetsListener(view, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                Insets i = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime());
                appBarLayout.setPadding(appBarLayout.getPaddingLeft(), i.top, appBarLayout.getPaddingRight(), appBarLayout.getPaddingBottom());
                rootLayout.setPadding(i.left, rootLayout.getPaddingTop(), i.right, i.bottom);

                return WindowInsetsCompat.CONSUMED;
            }
        });
    }
}
