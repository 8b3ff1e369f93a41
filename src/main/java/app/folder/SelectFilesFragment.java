/*
 * A screen that lets the user walk through the folders of one binder and pick a folder as the
 * target of a copy, move or save. onCreate builds the presenter from the fragment arguments and
 * creates the adapter. onViewCreated wires up the toolbar, the buttons and the list, then attaches
 * the presenter, which reports back through showFolderContents and showCurrentFolder. Opening a
 * folder sets currentFolder and informs the presenter, and the up arrow goes to the parent folder
 * or leaves the screen at the root. Search text is remembered for each folder in queries and
 * restored when going back up. The action button may show a confirmation, then passes the
 * arguments to the presenter and finishes the activity.
 */
package app.folder;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.PresenterFragment;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.DividerItemDecoration2;
import com.belrazo.mepsdk.R;

import app.fileinfo.FileItem;
import app.selectfiles.SelectFilesItemListener;

import org.parceler.Parcels;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A fragment for choosing the folder to copy, move or save into
 */
public class SelectFilesFragment extends PresenterFragment<SelectFilesPresenter>
        implements SelectFolderView, View.OnClickListener, SelectFilesItemListener, DividerItemDecoration2.Filter2 {

    public static final String TAG = SelectFilesFragment.class.getName();

    private Toolbar toolbar;
    private ActionBar actionBar;

    private MenuItem searchItem;
    private SearchView searchView;

    private Button createFolderButton;
    private Button actionButton;
    private RecyclerView recyclerView;

    private FileListAdapter adapter;
    private TextView emptyView;

    private BinderFolder currentFolder = null; // root folder when null

    private Handler handler = new Handler();

    /**
     * Maps a folder key (a folder sequence, or "root_directory") to the last non-empty search text
     * used in that folder. filterFolders writes it, and up navigation reads it.
     */
    private final Map<String, String> queries = new HashMap<>();
    /**
     * True while the search view is expanded. While it is true and the query is empty, the list is
     * hidden.
     */
    private boolean searching = false;
    /**
     * Set by up navigation so that the next showFolderContents applies the saved query of the
     * folder just entered. It is cleared after one use.
     */
    private boolean restoringQuery = false;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives exactly as long as the
     * adapter it watches.
     */
    private RecyclerView.AdapterDataObserver dataObserver  = new RecyclerView.AdapterDataObserver() {

        @Override
        public void onChanged() {}
    };
    /**
     * Read from the arguments. At the root it decides whether the up arrow finishes the activity
     * or only navigates back.
     */
    private boolean jumpToSelectFolder = false;

    private String getCurrentFolderKey() {
        // For example, a folder with sequence 42 gets the key "42", and the root gets the fixed
        // key below.
        if (currentFolder != null) {
            return String.valueOf(currentFolder.getSequence());
        }
        return "root_directory"; // use this key as root directory
    }

    private String getActionType() {
        // Returns null when the fragment has no arguments. getSourceBoardId below works the same
        // way.
        return getArguments() == null ? null : getArguments().getString("action_type");
    }

    private String getSourceBoardId() {
        return getArguments() == null ? null : getArguments().getString("sourceBoardId");
    }

    private UserBinder getUserBinder() {
        // Reads the arguments without a null check, so they must be set. Returns null when no
        // UserBinderVO is stored.
        UserBinderVO userBinderVO = Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
        return userBinderVO == null ? null : userBinderVO.toUserBinder();
    }

    private void hideKeyboard(CommonDialog dialog) {
        // Only the create-folder dialog has a text field, so other dialogs are left alone.
        if ("create_folder_dlg".equals(dialog.getTag())) {
            EditText editText = dialog.getDialog().findViewById(R.id.editText);
            DimenUtil.hideKeyboard(getHostActivity(), editText);
        }
    }

    private boolean isMoveFilesAction(String actionType) {
        // These predicates sort the action_type argument into groups. A null or unknown type
        // matches none of them.
        return "action_move_files".equals(actionType);
    }

    @Deprecated
    private boolean isMovePagesAction(String actionType) {
        return "action_move_pages".equals(actionType);
    }

    private boolean isCopyAction(String actionType) {
        return "action_copy".equals(actionType) || "action_copy_pages".equals(actionType) || "action_copy_feed_resource".equals(actionType);
    }

    private boolean isSaveAction(String actionType) {
        return "action_save".equals(actionType) || "action_snap_screen".equals(actionType) || "action_snap_page".equals(actionType);
    }

    private void submitSelection() {
        // The presenter gets the whole argument bundle to work out what to copy, move or save. The
        // activity is finished even when there is no presenter.
        if (presenter != null) {
            presenter.submitSelection(getUserBinder(), getArguments());
        }
        DimenUtil.finishActivity(getHostActivity());
    }

    private void selectFolder(FileItem item) {
        if (item != null) {
            // Moving into a folder reuses onFolderCreated, which assumes the item wraps a
            // BinderFolder. The search view is then collapsed.
            onFolderCreated((BinderFolder) item.getEntity());
        }
        toolbar.collapseActionView();
    }

    private void confirmAction() {
        String actionType = getActionType();
        final UserBinder userBinder = getUserBinder();
        // Save actions and copy or move actions each get their own confirmation dialog, and both
        // submit on the positive button. Any other action type shows nothing.
        if (isSaveAction(actionType)) {
            UiUtils.showSaveConfirmDialog(getContext(), true, userBinder, currentFolder, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int w) {
                    submitSelection();
                }
            });
        } else if (isCopyAction(actionType) || isMoveFilesAction(actionType) || isMovePagesAction(actionType)) {
            UiUtils.showCopyMoveConfirmDialog(getContext(), userBinder, currentFolder, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int w) {
                    submitSelection();
                }
            });
        }
    }

    private void showCreateFolderDialog() {
        // This fragment supplies the dialog body (getView) and handles its buttons
        // (onClickPositive and onClickNegative). The "create_folder_dlg" tag is how those
        // callbacks recognise this dialog. It cannot be cancelled, so it ends only through Done or
        // Cancel.
        CommonDialog.AlertDialogBuilder dialogBuilder = new CommonDialog.AlertDialogBuilder(getHostActivity());
        dialogBuilder.setTitle(R.string.Folder_Name);
        dialogBuilder.setOnViewListener(this);
        dialogBuilder.setPositiveButton(R.string.Done, this);
        dialogBuilder.setNegativeButton(R.string.Cancel, this);
        dialogBuilder.setCancelable(false);
        showDialog(dialogBuilder.create(), "create_folder_dlg");
    }

    private void updateTitle(BinderFolder folder) {
        if (actionBar != null) {
            // A null folder means the root, which shows the generic select-folder title, as does a
            // folder with an empty name.
            if (folder != null && !TextUtils.isEmpty(folder.getName())) {
                actionBar.setTitle(folder.getName());
            } else {
                actionBar.setTitle(R.string.Select_Folder);
            }
        }
    }

    private void filterFolders(final String query) {
        // The filter is applied, then stored under the current folder. An empty query removes the
        // entry, so going back to that folder collapses the search.
        adapter.getFilter().filter(query);
        if (!TextUtils.isEmpty(query)) {
            queries.put(getCurrentFolderKey(), query);
        } else {
            queries.remove(getCurrentFolderKey());
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // SelectFolderView callbacks
    @Override
    public void showSubFolders(final List<BinderFolder> folders) {
        if (folders != null && adapter != null) {
            // Null folders are skipped. The list is sorted again after each addition, so n folders
            // cause n sorts and n full rebinds.
            for (BinderFolder folder : folders) {
                if (folder != null) {
                    adapter.addFile(folder);
                    adapter.sortItems();
                }
            }
        }
    }

    @Override
    public void showFolderContents(List<BinderFolder> folders, List<BinderFile> initsandcells) {
        // Enabled here once content arrives.
        createFolderButton.setEnabled(true);
        actionButton.setEnabled(true);
        if (adapter != null) {
            adapter.clear(); // clear old data
            // The saved query is set as the filter text before the new items are added.
            if (restoringQuery) {
                final String query = queries.get(getCurrentFolderKey());
                adapter.setFilterText(query);
                restoringQuery = false;
            }
            // Folders are added with addFile and files with addFolder, matching what those adapter
            // methods wrap. A single sort at the end orders the combined list.
            if (folders != null) {
                for (BinderFolder folder : folders) {
                    adapter.addFile(folder);
                }
            }
            if (initsandcells != null) {
                for (BinderFile initsandcell : initsandcells) {
                    adapter.addFolder(initsandcell);
                }
            }
            adapter.sortItems();
        }
    }

    @Override
    public void showCurrentFolder(BinderFolder folder) {
        updateTitle(folder);
    }

    @Override
    public void onFolderCreated(BinderFolder folder) {
        if (presenter != null) {
            currentFolder = folder;
            presenter.setCurrentFolder(folder);
        }
    }

    @Override
    public void onCurrentFolderChanged(BinderFolder src, BinderFolder target) {
    }

    @Override
    public void onPositionChanged(int toPosition) {

    }

    @Override
    public void onPositionRemoved(int currentIndex) {

    }

    @Override
    public void onItemClick3(View view, int position, long id) {
        if (adapter == null) {
            return;
        }

        FileItem item = adapter.getItemAt(position);
        if (item == null) {
            return;
        }

        if (item.isSelected()) {
            selectFolder(item);
        }
    }

    @Override
    public void onItemTouched(View view, int position, long id) {

    }

    @Override
    public void onItemReleased(View view, int position, long id) {
    }

    @Override
    public void onItemHover(View view, int position, long id) {

    }

    @Override
    public void onItemCheckedChange(View view, int position, long id, boolean isChecked) {

    }

    @Override
    public View getView(final CommonDialog dialog) {
        // Builds the body of the create-folder dialog. Done is enabled only when the text has a
        // non-blank character, so "   " keeps it disabled. Other tags get null.
        if ("create_folder_dlg".equals(dialog.getTag())) {
            View view = getHostActivity().getLayoutInflater().inflate(R.layout.dialog_create_folder, null);

            EditText editText = view.findViewById(R.id.editText);
            editText.setHint(R.string.Enter_Folder_Name);
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s != null && s.toString().trim().length() > 0) {
                        dialog.setPositiveButtonEnabled(true);
                    } else {
                        dialog.setPositiveButtonEnabled(false);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            return view;
        }
        return null;
    }

    //////////////////////////////////////////////////////////////////////////
    // View click listener
    @Override
    public void onClick(View view) {
        final int id = view.getId();
        // Confirmation is asked only when the chosen binder's board id differs from the source
        // board id. If there is no binder, or the ids are equal (two nulls count as equal), the
        // selection is submitted at once.
        if (id == R.id.btn_action) {
            final UserBinder userBinder = getUserBinder();
            final String sourceBoardId = getSourceBoardId();
            if (userBinder != null && !TextUtils.equals(userBinder.getBoardId(), sourceBoardId)) {
                confirmAction();
            } else {
                submitSelection();
            }
        } else if (id == R.id.btn_create_new_folder) {
            showCreateFolderDialog();
        }
    }

    @Override
    public void onClickNegative(final CommonDialog dialog) {
        super.onClickNegative(dialog);
        hideKeyboard(dialog);
    }

    @Override
    public void onClickPositive(final CommonDialog dialog) {
        // The tag tells the create-folder dialog apart from the confirm dialog.
        final String tag = dialog.getTag();
        if ("create_folder_dlg".equals(tag)) {
            EditText editText = dialog.getDialog().findViewById(R.id.editText);
            // The name is passed on untrimmed, so "  notes " reaches the presenter with its
            // spaces. A blank name is not checked here because the Done button stays disabled for
            // it.
            final String name = editText.getText().toString();
            if (!TextUtils.isEmpty(name)) {
                if (presenter != null) {
                    presenter.createFolder(name);
                }
            }
            DimenUtil.hideKeyboard(getHostActivity(), editText);
        } else if ("action_confirm_dlg".equals(tag)) {
            submitSelection();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            jumpToSelectFolder = getArguments().getBoolean("arg_jump_to_select_folder_fragment", false);
            UserBinderVO userBinderVO = Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
            if (userBinderVO != null) {
                UserBinder userBinder = userBinderVO.toUserBinder();
                Binder2 b = new Binder2();
                b.setObjectId(userBinder.getBoardId());
                final String actionType = getActionType();
                presenter = new SelectFolderPresenter(getArguments().getBoolean("lazy_unload_board", false), !isCopyAction(actionType) && !isMoveFilesAction(actionType));
                presenter.setData(b);
            }
        }

        adapter = new FileListAdapter(this);
        adapter.registerAdapterDataObserver(dataObserver);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in the base class field mRootView.
        mRootView = inflater.inflate(R.layout.fragment_select_files, container, false);
        return mRootView;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull final Menu menu, @NonNull final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        searchItem = menu.findItem(R.id.menu_item_search);
        searchView = (SearchView)searchItem.getActionView();
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        ImageView searchIcon = searchView.findViewById(R.id.search_mag_icon);
        searchIcon.setVisibility(View.GONE);
        searchIcon.setImageDrawable(null);
        View searchPlate = searchView.findViewById(androidx.appcompat.R.id.search_plate);
        if (searchPlate != null) {
            searchPlate.setBackground(null);
        }
        searchView.setQueryHint(getString(R.string.Search));
        searchView.onActionViewCollapsed();
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                recyclerView.setVisibility(View.VISIBLE);
                searching = false;
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                searching = true;
                recyclerView.setVisibility(View.INVISIBLE);
                return true;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                recyclerView.setVisibility(searching && TextUtils.isEmpty(newText) ? View.INVISIBLE : View.VISIBLE);
                filterFolders(newText);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                recyclerView.setVisibility(searching && TextUtils.isEmpty(newText) ? View.INVISIBLE : View.VISIBLE);
                filterFolders(newText);
                return false;
            }
        });
    }

    @Override
    public void onDestroy() {
        if (adapter != null) {
            // Unregistered before the base teardown, matching the registration in onCreate.
            adapter.unregisterAdapterDataObserver(dataObserver);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        final int id = item.getItemId();
        // This menu item closes the screen with result code 0 and no data.
        if (id == R.id.menu_item_text) {
            DimenUtil.finishWithResult(getHostActivity(), 0, null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentActivity activity = getHostActivity();
        // The toolbar is only set up when the host is an AppCompatActivity.
        if (activity instanceof AppCompatActivity) {
            toolbar = view.findViewById(R.id.toolbar_select_files);
            ((AppCompatActivity)activity).setSupportActionBar(toolbar);
            actionBar = ((AppCompatActivity)activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
                updateTitle(currentFolder);
            }
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentFolder != null) {
                        // Set before the presenter switches folders, so the showFolderContents
                        // that follows applies the parent folder's saved query.
                        restoringQuery = true;

                        onFolderCreated(currentFolder.getParentFolder());
                        if (searchItem != null) {
                            // The search view is reopened with the parent's saved text, or
                            // collapsed if that folder had no query.
                            if (queries.containsKey(getCurrentFolderKey())) {
                                String query = queries.get(getCurrentFolderKey());
                                searchItem.expandActionView();
                                searchView.setQuery(query, false);
                            } else {
                                searchItem.collapseActionView();
                            }
                        }
                    } else {
                        if (!jumpToSelectFolder) {
                            DimenUtil.navigateBack(getHostActivity());
                        } else {
                            DimenUtil.finishActivity(getHostActivity());
                        }
                    }
                }
            });
        }

        recyclerView = view.findViewById(R.id.recyclerView);

        emptyView = view.findViewById(android.R.id.empty);
        emptyView.setVisibility(View.GONE);

        createFolderButton = view.findViewById(R.id.btn_create_new_folder);
        createFolderButton.setOnClickListener(this);

        actionButton = view.findViewById(R.id.btn_action);
        actionButton.setOnClickListener(this);
        // Each action group gets its own button label and tag. Unknown actions hide the button, so
        // the screen can only browse.
        final String actionType = getActionType();
        if (isCopyAction(actionType)) {
            actionButton.setTag(actionType);
            actionButton.setText(R.string.Copy_here);
        } else if (isMoveFilesAction(actionType)) {
            actionButton.setTag("action_move_files");
            actionButton.setText(R.string.Move_here);
        } else if (isMovePagesAction(actionType)) {
            actionButton.setTag("action_move_pages");
            actionButton.setText(R.string.Move_here);
        } else if (isSaveAction(actionType)) {
            actionButton.setTag(actionType);
            actionButton.setText(R.string.Save);
        } else {
            actionButton.setVisibility(View.GONE);
        }

        // recycle view
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getHostActivity());
        DividerItemDecoration2 itemDecoration = new DividerItemDecoration2(getHostActivity(), null);
        itemDecoration.setFilter(this);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setLayoutManager(layoutManager);
        adapter.setSelectable(false);
        recyclerView.setAdapter(adapter);
        // Any scroll hides the soft keyboard, for example one left open by the search view.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                UiUtils.hideSoftKeyboard(getHostActivity(), recyclerView);
            }
        });

        // Attached last, because presenter callbacks use the adapter, the buttons and the toolbar
        // set up above.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public boolean shouldDecorate(RecyclerView parent, int position, long view) {
        return false;
    }
}
