/*
 * Screen for picking files from one binder. It browses the binder's folders, shows the subfolders
 * and filtered files of the current folder in a RecyclerView, and lets the user check files and
 * confirm. onCreate reads the arguments and creates the presenter. onViewCreated builds the
 * toolbar and adapter, then attaches itself to the presenter, which calls showFoldersAndFiles
 * whenever folder contents load or change. Opening a folder, the back key and the toolbar arrow
 * all go through openFolder, which resets the selection and asks the presenter for the new folder.
 * Each folder keeps its own search query, restored on climbing back to it, and confirming
 * publishes the selection and finishes the host activity.
 */
package app.selectfiles;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.base.BaseActivity2;
import com.belrazo.binder.ui.base.PresenterFragment;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.DividerItemDecoration2;
import com.belrazo.binder.ui.widget.DividerItemDecoration2.Filter2;
import com.belrazo.mepsdk.R;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.fileinfo.FileItem;
import com.bumptech.glide.request.RequestOptions;
import core.AppContext;

public class SelectFilesFragment extends PresenterFragment<SelectFilesPresenterView> implements View.OnClickListener,
        SelectFilesItemListener, Filter2, BaseActivity2.BackPressInterceptor, SelectFilesListView {
    /**
     * Last non-empty search query per folder, keyed by folderQueryKey.
     */
    private final Map<String, String> folderQueries = new HashMap<String, String>();
    /**
     * Optional page type filters taken from the arguments; when a list is null, that filter is not
     * applied.
     */
    private ArrayList<Integer> pageTypeWhiteList;
    private ArrayList<Integer> pageTypeBlackList;
    private ActionBar actionBar;
    private MenuItem selectMenuItem;
    private MenuItem searchMenuItem;
    private SearchView searchView;
    /**
     * Set just before moving to a parent folder so the next showFoldersAndFiles reapplies that
     * folder's saved query; cleared once used.
     */
    private boolean restoreQuery = false;
    /**
     * True while the search action view is expanded; used to keep the list hidden while the query
     * is empty.
     */
    private boolean searchActive = false;
    private RecyclerView recyclerView;
    private Binder2 binder;
    private RequestBuilder<Drawable> thumbnailRequest;
    private SelectFilesAdapter adapter;
    /**
     * Folder being shown; null means the binder's root.
     */
    private BinderFolder currentFolder = null;

    private boolean isInBlackList(BinderPage page) {
        // A null page is never blacklisted, so a file without a first page passes the blacklist.
        if (page == null) {
            return false;
        }
        for (Integer integer : this.pageTypeBlackList) {
            // Pages of type 20 that still have their original resource are never treated as blacklisted
            if (page.getPageType() == 20 && page.getOriginalResource() != null || integer.intValue() != page.getPageType()) continue;
            return true;
        }
        return false;
    }

    private boolean isInWhiteList(BinderPage page) {
        // A null page never matches, so while a white list is set, files without a first page are
        // hidden.
        if (page == null) {
            return false;
        }
        for (Integer integer : this.pageTypeWhiteList) {
            if (integer.intValue() != page.getPageType()) continue;
            return true;
        }
        return false;
    }

    private void confirmSelection() {
        SelectFilesAdapter selectFilesAdapter = this.adapter;
        if (selectFilesAdapter != null) {
            List<FileItem> selectedFiles = selectFilesAdapter.getSelectedItems();
            // The fragment arguments go along with the selection so the receiver gets the caller's
            // action_id and extras; publishing happens before the host activity is finished.
            this.presenter.publishSelection(selectedFiles, this.getArguments());
            DimenUtil.finishActivity(this.getHostActivity());
        }
    }

    private boolean shouldShowItem(BinderFile file) {
        // A file is hidden when it is null, when a white list exists and its first page type is
        // not in it, or when a black list exists and excludes it; e.g. white list [1, 2] hides a
        // file whose first page has type 3.
        if (file == null || this.pageTypeWhiteList != null && !this.isInWhiteList(file.getFirstPage()) || this.pageTypeBlackList != null && this.isInBlackList(file.getFirstPage())) {
            return false;
        }
        return true;
    }

    private void updateTitle(BinderFolder folder) {
        if (actionBar != null) {
            // Folders of type 20 get the Attachments title; unnamed folders and the root fall back
            // to Select files.
            if (folder != null && folder.getFolderType() == 20) {
                actionBar.setTitle(getString(R.string.Attachments));
            } else if (folder != null && !TextUtils.isEmpty(folder.getName())) {
                actionBar.setTitle(folder.getName());
            } else {
                actionBar.setTitle(R.string.Select_files);
            }
        }
    }

    private void openFolder(BinderFolder folder) {
        // Without a binder there is nothing to browse, so the call is ignored.
        if (this.binder == null) {
            return;
        }
        // currentFolder must change before the presenter reloads, because folderQueryKey and
        // showFoldersAndFiles read it.
        this.currentFolder = folder;
        if (this.adapter != null) {
            // Selection is per folder: checked items are dropped, and the Select action stays
            // hidden until something new is checked.
            this.adapter.clearSelectedItems();
        }
        if (this.selectMenuItem != null) {
            this.selectMenuItem.setVisible(false);
        }
        this.updateTitle(folder);
        // The presenter reloads and calls back into showFoldersAndFiles with the new folder's
        // contents.
        this.presenter.setCurrentFolder(folder);
    }

    private void onQueryChanged(String newText) {
        // Filters the adapter and remembers the query under the current folder; an empty query
        // forgets it, so returning to this folder starts unfiltered.
        this.adapter.getFilter().filter(newText);
        if (!TextUtils.isEmpty(newText)) {
            this.folderQueries.put(this.folderQueryKey(), newText);
        } else {
            this.folderQueries.remove(this.folderQueryKey());
        }
    }

    // Key under which the search query of the current folder is remembered
    private String folderQueryKey() {
        if (this.currentFolder != null) {
            // The folder's sequence number as text identifies it; the root uses a fixed key.
            return String.valueOf(this.currentFolder.getSequence());
        }
        return "root_directory";
    }

    @Override
    public void onItemCheckedChange(View view, int position, long itemId, boolean checked) {
        boolean selected = false;
        SelectFilesAdapter selectFilesAdapter = this.adapter;
        // The Select action is visible only while the returned selection is non-empty.
        if (selectFilesAdapter != null && !selectFilesAdapter.updateSelection(position, checked).isEmpty()) {
            selected = true;
        }
        if (this.selectMenuItem != null) {
            this.selectMenuItem.setVisible(selected);
        }
    }

    @Override
    public void showFoldersAndFiles(List<BinderFolder> folders, List<BinderFile> files) {
        if (this.adapter != null) {
            // Rebuilds the list from scratch, which also clears the selection model, and reapplies
            // the selectable and single-select state from the arguments.
            this.adapter.clear();
            this.adapter.setSelectable(true);
            this.adapter.setSingleSelect(this.isSingleSelect());
            // Used once: the saved query of the folder just returned to becomes the filter text
            // before rows are added.
            if (this.restoreQuery) {
                String query = this.folderQueries.get(this.folderQueryKey());
                this.adapter.setFilterText(query);
                this.restoreQuery = false;
            }
            // Folders are added unfiltered; files must pass shouldShowItem.
            if (folders != null) {
                for (BinderFolder folder : folders) {
                    this.adapter.addFolder(folder);
                }
            }
            if (files != null) {
                for (BinderFile file : files) {
                    if (!this.shouldShowItem(file)) continue;
                    this.adapter.addFile(file);
                }
            }

            // Sorts by date and redraws once, after all rows are in.
            adapter.reloadItems();
        }
    }

    @Override
    public boolean handleBackPress() {
        boolean ret = false;
        // Inside a folder, back climbs to the parent and consumes the press; at the root it
        // returns false so the activity handles it.
        if (this.currentFolder != null) {
            // Set before openFolder so the reload triggered inside it restores the parent's query.
            this.restoreQuery = true;
            this.openFolder(this.currentFolder.getParentFolder());
            ret = true;
            if (this.searchMenuItem != null) {
                // After openFolder, folderQueryKey refers to the parent: a saved query reopens the
                // search field with that text, otherwise the search is collapsed.
                if (this.folderQueries.containsKey(this.folderQueryKey())) {
                    String query = this.folderQueries.get(this.folderQueryKey());
                    this.searchMenuItem.expandActionView();
                    this.searchView.setQuery(query, false);
                } else {
                    this.searchMenuItem.collapseActionView();
                }
            }
        }
        return ret;
    }

    @Override
    public void onItemClick3(View view, int position, long id) {
        if (this.adapter == null) {
            return;
        } else {
            FileItem fileItem = this.adapter.getFileItem(position);
            // Only rows whose isSelected() is true are opened, with their entity treated as a
            // BinderFolder; any tap collapses the search.
            if (fileItem != null && fileItem.isSelected()) {
                this.openFolder((BinderFolder) fileItem.getEntity());
            }
            if (this.searchMenuItem != null) {
                this.searchMenuItem.collapseActionView();
            }
        }
    }

    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);
        // Arguments must be present; the binder is a bare Binder2 that carries only the id.
        String binderId = this.getArguments().getString("binder_id", null);
        this.pageTypeWhiteList = this.getArguments().getIntegerArrayList("page_type_white_list");
        this.pageTypeBlackList = this.getArguments().getIntegerArrayList("page_type_black_list");
        if (binderId != null) {
            this.binder = new Binder2();
            this.binder.setObjectId(binderId);
        }
        this.presenter = new SelectFilesPresenter();
        // Legacy folders are enabled and sign folders are not shown.
        this.presenter.initialize(this.binder, true, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes whatever the host added before inflating this screen's menu.
        menu.clear();
        inflater.inflate(R.menu.menu_select_file, menu);
        this.selectMenuItem = menu.findItem(R.id.menu_item_text);
        // The Select label is coloured with the theme's colorPrimary through a span (0 if the
        // attribute is missing), and it stays hidden until something is checked.
        SpannableString spanString = new SpannableString(AppContext.getString(R.string.Select));
        Context ctx = this.requireContext();
        int primaryColor = MaterialColors.getColor(ctx, R.attr.colorPrimary, 0);
        spanString.setSpan(new ForegroundColorSpan(primaryColor), 0, spanString.length(), 0);
        this.selectMenuItem.setTitle(spanString);
        this.selectMenuItem.setVisible(false);
        this.searchMenuItem = menu.findItem(R.id.menu_item_search);
        this.searchView = (SearchView) this.searchMenuItem.getActionView();
        // The search field is shown open, without the magnifier icon or its underline plate, and
        // is then reset to its collapsed state.
        this.searchView.setIconified(false);
        this.searchView.setIconifiedByDefault(false);
        ImageView searchImage = (ImageView) this.searchView.findViewById(R.id.search_mag_icon);
        searchImage.setVisibility(View.GONE);
        searchImage.setImageDrawable(null);
        View plate = this.searchView.findViewById(androidx.appcompat.R.id.search_plate);
        if (plate != null) {
            plate.setBackground(null);
        }
        this.searchView.setQueryHint(this.getString(R.string.Search));
        this.searchView.onActionViewCollapsed();
        this.searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener(){

            // Expanding search hides the list until text is typed, and collapsing shows it again;
            // returning true lets the expand or collapse happen.
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                searchActive = true;
                recyclerView.setVisibility(View.INVISIBLE);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                recyclerView.setVisibility(View.VISIBLE);
                searchActive = false;
                return true;
            }
        });

        this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            // Submit and change behave the same: the list stays hidden only while search is open
            // with empty text, and every query goes to onQueryChanged; returning false keeps the
            // default handling.
            @Override
            public boolean onQueryTextSubmit(String newText) {
                recyclerView.setVisibility((searchActive && TextUtils.isEmpty(newText)) ? View.INVISIBLE : View.VISIBLE);
                SelectFilesFragment.this.onQueryChanged(newText);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                recyclerView.setVisibility((searchActive && TextUtils.isEmpty(newText)) ? View.INVISIBLE : View.VISIBLE);
                SelectFilesFragment.this.onQueryChanged(newText);
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The Select action confirms the checked items and ends the screen.
        if (item.getItemId() == R.id.menu_item_text) {
            this.confirmSelection();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onViewCreated(View vScrollView, Bundle savedInstanceState) {
        super.onViewCreated(vScrollView, savedInstanceState);
        Toolbar toolbar = (Toolbar) vScrollView.findViewById(R.id.toolbar_select_files);
        FragmentActivity activity = this.getHostActivity();
        // Toolbar setup needs an AppCompatActivity host; with any other host, no action bar or
        // navigation handling is installed.
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            appCompatActivity.setSupportActionBar(toolbar);
            this.actionBar = appCompatActivity.getSupportActionBar();
            if (this.actionBar != null) {
                this.actionBar.setDisplayHomeAsUpEnabled(true);
            }
            this.setHasOptionsMenu(true);
            this.updateTitle(this.currentFolder);
            toolbar.setNavigationOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    // Inside a folder the arrow mirrors handleBackPress; at the root it hands off
                    // to the activity's back handling.
                    if (currentFolder != null) {
                        restoreQuery = true;
                        openFolder(currentFolder.getParentFolder());
                        if (searchMenuItem != null) {
                            if (folderQueries.containsKey(folderQueryKey())) {
                                String query = folderQueries.get(folderQueryKey());
                                searchMenuItem.expandActionView();
                                searchView.setQuery(query, false);
                            } else {
                                searchMenuItem.collapseActionView();
                            }
                        }
                    } else if (SelectFilesFragment.this.getHostActivity() != null) {
                        SelectFilesFragment.this.getHostActivity().onBackPressed();
                    }
                }
            });
        }
        // The fragment is the item listener and receives row clicks and check changes.
        this.adapter = new SelectFilesAdapter(this.binder, this);
        this.recyclerView = (RecyclerView) vScrollView.findViewById(R.id.recyclerView);
        // Thumbnail requests skip the disk cache, centre the image inside the target, fall back to
        // the unknown-file icon on error and cross-fade in.
        this.thumbnailRequest = Glide.with(AppContext.getContext()).asDrawable().apply(((RequestOptions) RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE).centerInside()).error(R.drawable.file_unknownfile)).transition(DrawableTransitionOptions.withCrossFade());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.getHostActivity());
        DividerItemDecoration2 dividerItemDecoration2 = new DividerItemDecoration2(AppContext.getContext(), null);
        // Dividers are drawn only where shouldDecorate allows.
        dividerItemDecoration2.setFilter(this);
        this.recyclerView.addItemDecoration(dividerItemDecoration2);
        this.recyclerView.setLayoutManager(linearLayoutManager);
        // Without an item animator, full redraws after filtering or reloading are not animated.
        this.recyclerView.setItemAnimator(null);
        this.adapter.setSelectable(true);
        this.adapter.setSingleSelect(this.isSingleSelect());
        this.adapter.setUploadingSelect(this.isUploadingSelect());
        // Stable ids must be enabled before setAdapter, because RecyclerView rejects the change
        // once the adapter has observers; the ids come from the adapter's getItemId.
        this.adapter.setHasStableIds(true);
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any scroll state change hides the soft keyboard.
                UiUtils.hideSoftKeyboard(SelectFilesFragment.this.getHostActivity(), recyclerView);
            }
        });
        vScrollView.findViewById(R.id.bottom_container).setVisibility(View.GONE);
        // Attaching last makes sure the adapter and list exist before the presenter delivers data.
        this.presenter.attachView(this);
    }

    @Override
    public boolean shouldDecorate(RecyclerView parent, int position, long viewType) {
        if (this.adapter == null) {
            return false;
        }
        FileItem fileItem = this.adapter.getFileItem(position);
        if (fileItem == null) {
            return false;
        }
        // Dividers go only under plain file rows, the same items the adapter gives view type 9.
        return !fileItem.isArchived() && !fileItem.isFromName() && !fileItem.isSelected();
    }

    private boolean isSingleSelect() {
        // Both flags default to false when the argument is missing.
        return this.getArguments().getBoolean("single_select", false);
    }

    private boolean isUploadingSelect() {
        return this.getArguments().getBoolean("uploading_select", false);
    }

    @Override
    public void onItemHover(View view, int position, long id) {
    }

    @Override
    public void onItemTouched(View view, int position, long id) {
    }

    @Override
    public void onPositionChanged(int position) {
    }

    @Override
    public void onPositionRemoved(int position) {
    }

    @Override
    public void onItemReleased(View view, int position, long id) {
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.mRootView = inflater.inflate(R.layout.fragment_select_files, container, false);
        return this.mRootView;
    }
}
