/*
 * Shows a searchable list of the user's binders for picking one, then passes the pick on to a
 * folder or file selection screen. Setup runs in order. onCreate builds the adapter and the
 * presenter and calls setData. onViewCreated attaches the view, which already starts a refresh
 * with action id 0. onActivityCreated then refreshes again with the argument action id. Each
 * result reaches showBinders, which filters it by the arguments and refills the adapter. A tap
 * goes through selectBinder, which copies the arguments, replaces the binder entry and opens the
 * next fragment.
 */
package app.forward;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.MvpListFragment;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.CoverHelper;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.util.Log;

import java.util.Collection;

import app.config2.ConfigManager;
import app.deeplink.SessionUtils;
import app.selectfiles.SelectFilesFragment;
import app.util.BinderUtil2;
import app.util.ImageRecycler;

import org.parceler.Parcels;

public class SelectBinderFragment
        extends MvpListFragment<SelectBinderPresenter>
        implements View.OnClickListener, SelectBinderView {
    /**
     * Argument key. When it is true and the loaded list holds exactly one binder, showBinders
     * selects that binder at once. Missing arguments or a missing key count as false.
     */
    protected static final String ARG_SHOW_BINDER_DIRECTLY = "show_binder_directly";

    /**
     * Argument key read by isShowFiles. With no arguments at all the files screen is used, but
     * arguments that lack this key default to false.
     */
    protected static final String ARG_SHOW_FILES = "show_files";

    /**
     * Argument key. When true it takes precedence over ARG_SHOW_FILES, and a tap opens the folder
     * selection fragment instead.
     */
    protected static final String ARG_ONLY_SHOW_FOLDERS = "only_show_folders";

    /**
     * Argument key, default true. It only matters while the enable_current_on_binder_select config
     * flag is on; with the flag off, the source binder is removed from the list.
     */
    protected static final String ARG_SHOW_CURRENT_BINDER = "show_current_binder";

    /**
     * Argument key for the action id, 0 when absent. It drives the read-only filter and the
     * presenter's merge rules, and it is copied to the next screen with the rest of the arguments.
     */
    protected static final String ARG_ACTION_ID = "action_id";

    /**
     * Set in onCreate and nulled in onDestroy, which is why the search and scroll listeners check
     * it for null.
     */
    protected BinderListAdapter adapter;

    private SearchView searchView;

    private MaterialToolbar toolbar;

    /**
     * Board id from the sourceBoardId argument. It is used as the adapter's exact-match id and as
     * the binder removed when the current binder is not shown.
     */
    private String sourceBoardId = null;

    /**
     * Binder unwrapped from the UserBinderVO argument. It is only used to prefill the copy name in
     * the create dialog.
     */
    private UserBinder binder = null;

    /**
     * Read from the show_flow_conversation argument, default true. When false, showBinders drops
     * binders whose isBoardType100 is true.
     */
    private boolean showFlowConversation = true;

    /**
     * whether the binder can be selected
     *
     * @param binder the binder to check
     * @return true if selectable
     */
    protected boolean isSelectable(UserBinder binder) {
        // Overridable hook that controls the status icon and what selectBinder accepts. The title
        // colour in bindView still uses the static presenter check directly.
        return SelectBinderPresenterImpl.isSelectable(binder);
    }

    protected void loadBinders() {
        if (presenter != null) {
            // Refreshes with the argument action id, so the presenter's merge skip for action ids
            // 115 and 180 can apply.
            presenter.refreshBinders(getActionId());
        }
    }

    @Override
    public View getView(CommonDialog dialog) {
        // Supplies the body of the create-binder dialog, and other dialog tags get null. When a
        // binder argument exists, the field is prefilled with the _s_Copy string formatted with
        // its name and fully selected, so typing replaces it.
        if ("create_binder_dlg".equals(dialog.getTag())) {
            View parent = getHostActivity().getLayoutInflater().inflate(R.layout.dialog_with_edit, null);
            EditText editText = (EditText) parent.findViewById(R.id.editText);
            if (binder != null) {
                String defaultDuplicateBinderName = getString(R.string._s_Copy, binder.getName());
                editText.setText(defaultDuplicateBinderName);
                editText.setSelection(0, defaultDuplicateBinderName.length());
            }
            return parent;
        }
        return null;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Second load. attachView in onViewCreated already refreshed with action id 0; this one
        // uses the argument action id.
        loadBinders();
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        sourceBoardId = getSourceBoardIdArg();
        binder = getBinderArgument();

        if (getArguments() != null) {
            showFlowConversation = getArguments().getBoolean("show_flow_conversation", true);
        }

        // newView builds each row and its ViewHolder once, and bindView fills an existing row for
        // each position.
        adapter = new BinderListAdapter(getHostActivity()) {
            @Override
            protected void bindView(View view, Context context, int position) {
                UserBinder binder = super.getItem(position);
                // A null item leaves the row's previous contents in place.
                if (binder == null) {
                    return;
                }

                ViewHolder holder = (ViewHolder) view.getTag();
                String name = BinderUtil2.getBinderDisplayName(binder);
                // isEmpty is also true for null, so a null display name shows as an empty title.
                if (TextUtils.isEmpty(name)) {
                    name = "";
                }
                holder.titleView.setText(name);

                int editResId;
                // The colour follows the static presenter rule, not the overridable isSelectable
                // used for the status icon below. MaterialColors falls back to 0 when the
                // attribute does not resolve.
                if (SelectBinderPresenterImpl.isSelectable(binder)) {
                    editResId = R.attr.colorOnSurface;
                } else {
                    editResId = R.attr.colorOnDisabled;
                }
                int color = MaterialColors.getColor(context, editResId, 0);
                holder.titleView.setTextColor(color);
                CoverHelper.showBinderAvatar(holder.coverView, binder);
                holder.statusIcon.setVisibility(SelectBinderFragment.this.isSelectable(binder) ? View.VISIBLE : View.GONE);
                // The badge shows only when the user can manage the binder as admin.
                holder.badgeIcon.setVisibility(SessionUtils.canManageBinderAsAdmin(binder) ? View.VISIBLE : View.GONE);
            }

            @Override
            protected View newView(Context context, int position, ViewGroup parent, int resId) {
                View view = LayoutInflater.from(context).inflate(R.layout.item_select_binder, null);
                ViewHolder holder = new ViewHolder();
                holder.coverView = (MXCoverView) view.findViewById(R.id.layout_cover);
                holder.titleView = (TextView) view.findViewById(R.id.title);
                holder.statusIcon = (ImageView) view.findViewById(R.id.accessory);
                holder.badgeIcon = (ImageView) view.findViewById(R.id.external_indicator);
                view.setTag(holder);
                // Registered so that onDestroy can recycle this row through
                // ImageRecycler.recycleViews.
                ImageRecycler.registerView(this, view);
                return view;
            }
        };
        // The source board id is passed to the adapter as its exact-match board id.
        adapter.setExactMatchBoardId(sourceBoardId);

        setListAdapter(adapter);

        // setData must run before attachView in onViewCreated, because it creates the repository
        // that attachView registers with and fetches from.
        presenter = new SelectBinderPresenterImpl();
        presenter.setData(null);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_search, menu);
        MenuItem searchMenuItem = menu.findItem(R.id.menu_item_search);

        searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setFocusableInTouchMode(true);
        // Kept non-iconified so the query field is open without tapping; the magnifier icon and
        // the plate background are then removed.
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        ImageView searchIcon = (ImageView) searchView.findViewById(R.id.search_mag_icon);
        searchIcon.setVisibility(View.GONE);
        searchIcon.setImageDrawable(null);

        // search_plate is AppCompat's inner plate view. The null check skips the background change
        // if the view is not found.
        View searchBackground = searchView.findViewById(androidx.appcompat.R.id.search_plate);
        if (searchBackground != null) {
            searchBackground.setBackground(null);
        }
        searchView.setQueryHint(getString(R.string.Search));

        // Expanding turns hide-when-empty on and collapsing turns it off. Both reset the filter to
        // an empty query, so the full list returns.
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                if (adapter != null) {
                    adapter.setHideWhenEmpty(true);
                    applySearchQuery("");
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                if (adapter != null) {
                    adapter.setHideWhenEmpty(false);
                    applySearchQuery("");
                }
                return true;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                applySearchQuery(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                applySearchQuery(newText);
                return false;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Views are recycled before the adapter is nulled; listeners that run afterwards see null
        // and do nothing.
        ImageRecycler.recycleViews(adapter);
        adapter = null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        if (position > getListAdapter().getCount()) {
            return;
        }

        // Search focus is dropped before the tap is handled.
        if (searchView != null && searchView.hasFocus()) {
            searchView.clearFocus();
        }

        // Null items are ignored; selectBinder then applies the selectable check.
        final UserBinder binder = (UserBinder) getListAdapter().getItem(position);
        if (binder == null) {
            return;
        }

        selectBinder(binder);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {
        int id = menuItem.getItemId();
        // The toolbar's up arrow finishes the host activity rather than just leaving this
        // fragment.
        if (id == android.R.id.home) {
            dismissDialog();
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = (MaterialToolbar) view.findViewById(R.id.toolbar_select_binder);
        // The instanceof test already fails on null, so the toolbar becomes the action bar only
        // inside an AppCompatActivity.
        if (getHostActivity() != null && getHostActivity() instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) getHostActivity();
            activity.setSupportActionBar(toolbar);
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // While the list scrolls the adapter is marked selectable; back at idle it is unmarked and
        // redrawn. Every scroll state change also hides the soft keyboard.
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            private int scrollState;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                this.scrollState = scrollState;
                if (adapter == null) {
                    return;
                }
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    adapter.setSelectable(false);
                    adapter.notifyDataSetChanged();
                } else {
                    adapter.setSelectable(true);
                }
                UiUtils.hideSoftKeyboard(getContext(), absListView);
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });
        // Attaching registers the presenter for binder add and remove events and triggers the
        // first refresh, with action id 0.
        presenter.attachView(this);
    }

    @Override
    public void showBinders(Collection<UserBinder> binders) {
        // This check runs on the unfiltered collection, before the removals below. Selecting a
        // binder here does not stop the list from being filled.
        if (binders != null && binders.size() == 1 && isShowBinderDirectly()) {
            for (UserBinder binder : binders) {
                selectBinder(binder);
            }
        }

        // The removals below modify the collection passed in, in place.
        adapter.clear();
        // Example: with the config flag off, isCurrentBinderShown returns false, so the binder
        // whose id equals sourceBoardId is removed.
        if (!isCurrentBinderShown() && binders != null) {
            // hide the current binder
            SelectBinderPresenterImpl.removeCurrentBinder(binders, sourceBoardId);
        }
        if (binders != null && binders.size() > 0) {
            // Drops binders that fail isSelectable or have an active member in the list, and also
            // drops channel binders for action ids 124 and 125.
            SelectBinderPresenterImpl.removeReadOnlyBinders(binders, getActionId());
            if (!showFlowConversation) {
                SelectBinderPresenterImpl.removeFlowConversationBinders(binders);
            }
        }
        if (binders != null) {
            adapter.addAll(binders);
        }
        // Every refill is sorted after addAll, then redrawn.
        adapter.sortItems();
        adapter.notifyDataSetChanged();
    }

    protected boolean isCurrentBinderShown() {
        // The config flag wins: when it is off, the current binder is hidden whatever the
        // arguments say.
        if (!ConfigManager.getInstance().isEnabled(R.bool.enable_current_on_binder_select)) {
            return false;
        }
        Bundle bundle = getArguments();
        if (bundle == null) {
            return true;
        } else {
            return bundle.getBoolean(ARG_SHOW_CURRENT_BINDER, true);
        }
    }

    /**
     * An unselectable binder is only logged. Otherwise the arguments are copied and their
     * UserBinderVO entry is replaced by the chosen binder, so the next fragment receives every
     * incoming argument plus that binder.
     */
    protected void selectBinder(final UserBinder binder) {
        if (!isSelectable(binder)) {
            Log.w("select_binder_fragment", "onBoardSelected(), you're viewer!");
            return;
        }

        final Bundle bundle = new Bundle();
        Bundle args = getArguments();
        if (args != null) {
            bundle.putAll(args);
        }
        bundle.remove("UserBinderVO");
        UserBinderVO vo = new UserBinderVO();
        vo.copyFrom(binder);
        bundle.putParcelable("UserBinderVO", Parcels.wrap(vo));

        // Folders take precedence over files, and if neither applies nothing opens. Example:
        // arguments with only ARG_SHOW_FILES true open the files fragment with binder_id set.
        if (isOnlyShowFolders()) {
            final app.folder.SelectFilesFragment fragment = new app.folder.SelectFilesFragment();
            // lazy_unload_board is true only for action id 139.
            boolean lazyUnload = (getActionId() == 139);
            bundle.putBoolean("lazy_unload_board", lazyUnload);
            DimenUtil.showFragmentWithTag(getHostActivity(), fragment, bundle, true, app.folder.SelectFilesFragment.TAG);
        } else if (isShowFiles()) {
            // Only the files path adds binder_id to the bundle.
            bundle.putString("binder_id", binder.getBoardId());
            final SelectFilesFragment fragment = new SelectFilesFragment();
            DimenUtil.showFragment(getHostActivity(), fragment, bundle, true);
        }
    }

    private boolean isOnlyShowFolders() {
        Bundle bundle = super.getArguments();
        if (bundle == null) {
            return false;
        } else {
            return bundle.getBoolean(ARG_ONLY_SHOW_FOLDERS);
        }
    }

    /**
     * No arguments means files are shown; arguments without the key mean they are not.
     */
    private boolean isShowFiles() {
        Bundle bundle = super.getArguments();
        if (bundle == null) {
            return true;
        } else {
            return bundle.getBoolean(ARG_SHOW_FILES, false);
        }
    }

    private boolean isShowBinderDirectly() {
        Bundle bundle = super.getArguments();
        if (bundle == null) {
            return false;
        } else {
            return bundle.getBoolean(ARG_SHOW_BINDER_DIRECTLY, false);
        }
    }

    @Override
    public void onBinderCreated(UserBinder binder) {
        // The new binder is selected before the list reloads.
        selectBinder(binder);
        loadBinders();
    }

    @Override
    public void onCreateBinderError(int errorCode, String errorMsg) {

    }

    @Override
    public void onClickPositive(CommonDialog dialog) {
        // An empty title skips creation, but the keyboard is still hidden.
        if ("create_binder_dlg".equals(dialog.getTag())) {
            final EditText editText = dialog.getDialog().findViewById(R.id.editText);
            final String title = editText.getText().toString();
            if (!TextUtils.isEmpty(title)) {
                if (presenter != null) {
                    presenter.createBinder(title);
                }
            }
            DimenUtil.hideSoftKeyboard(getHostActivity(), editText);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is also stored in rootView.
        return rootView = inflater.inflate(R.layout.fragment_select_binder, container, false);
    }

    private void dismissDialog() {
        DimenUtil.finishActivity(getHostActivity(), 0, null);
    }

    private void applySearchQuery(String query) {
        if (adapter != null) {
            // The text is set first so that applyFilter uses the new query.
            adapter.setFilterText(query);
            adapter.applyFilter();
        }
    }

    private String getSourceBoardIdArg() {
        Bundle arguments = getArguments();
        if (arguments == null) {
            return null;
        }

        return arguments.getString("sourceBoardId");
    }

    private UserBinder getBinderArgument() {
        Bundle arguments = getArguments();
        if (arguments == null) {
            return null;
        }

        // Unwraps the Parceler-wrapped UserBinderVO, the same key that selectBinder writes for the
        // next screen.
        UserBinderVO userbinderVO = (UserBinderVO) Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
        if (userbinderVO != null) {
            return userbinderVO.toUserBinder();
        }

        return null;
    }

    private int getActionId() {
        Bundle arguments = getArguments();
        if (arguments == null) {
            return 0;
        }

        return arguments.getInt(ARG_ACTION_ID, 0);
    }
}
