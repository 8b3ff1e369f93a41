/*
 * Builds the add-file entry list by running candidate ids through a chain of filters, and pushes
 * the result to an attached view. Two lists share FeedKey objects: items holds what the view
 * shows, and visibleItems holds every supported mapped id with its enabled flag and is what
 * getItems returns. refreshItems rebuilds both on attach, after the organization options reload,
 * when the "ids-v2" preference changes and when a binder sync completes. setData registers the
 * preference listener. cleanup unregisters it and releases the binder repository, while detachView
 * only drops the view, so later rebuilds run without pushing.
 */
package app.addfile;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.SparseBooleanArray;

import com.belrazo.util.Log;

import app.binder.model.BoardUser;
import app.callback.BinderApi2;
import app.callback.BinderRepository;
import app.board.SessionManager;
import chat.feed.FeedKey;

import java.util.ArrayList;
import java.util.List;

public class FileImportPresenterImpl implements
        FileImportPresenter,
        SharedPreferences.OnSharedPreferenceChangeListener,
        BinderApi2.BinderEventListener {
    private static final String TAG = FileImportPresenterImpl.class.getSimpleName();

    /**
     * The list of shown entries, passed to the view by reference; the fragment sorts it in place.
     */
    private final List<FeedKey> items;
    private final List<FeedKey> visibleItems;
    private final SharedPreferences prefs;
    private final AddMenuHelper.ChatTypeFilter pageConfig;
    private final String binderId;
    private FileImportView view;
    private BinderApi2 binderDataSource;

    /**
     * Starts from options built with a null group and is replaced in reloadOrgConfig. Any refresh
     * before that filters against these initial options.
     */
    private AddMenuHelper.AddFileOptions orgConfig = new AddMenuHelper.AddFileOptions(null);
    private final AddMenuHelper.AclConfig aclConfig;

    public FileImportPresenterImpl(Context context, String binderId, String requestFrom) {
        items = new ArrayList<>();
        visibleItems = new ArrayList<>(20);
        this.binderId = binderId;
        this.pageConfig = new AddMenuHelper.ChatTypeFilter(requestFrom);
        prefs = context.getSharedPreferences("apps", Context.MODE_PRIVATE);
        aclConfig = new AddMenuHelper.AclConfig(requestFrom);
    }

    /**
     * Checks the rules in order and rejects at the first failure, logging which rule failed. The
     * binder rule is skipped while there is no repository, which happens when there is no binder
     * id or after cleanup.
     */
    private boolean isEntrySupported(final int key) {
        if (!pageConfig.isAllowed(key)) {
            Log.d(TAG, "entry(id={}) is not supported by PageConfig", key);
            return false;
        }
        if (!orgConfig.isOptionEnabled(key)) {
            Log.d(TAG, "entry(id={}) is not supported by OrgConfig", key);
            return false;
        }
        if (!aclConfig.canShow(key)) {
            Log.d(TAG, "entry(id={}) is not supported by ACLConfig", key);
            return false;
        }
        if (!AddMenuHelper.FeatureFlagRule.isEnabled(key)) {
            Log.d(TAG, "entry(id={}) is not supported by ProductConfig", key);
            return false;
        }
        if (!AddMenuHelper.AndroidVersionRule.isSupported(key)) {
            Log.d(TAG, "entry(id={}) is not supported by DeviceConfig", key);
            return false;
        }
        // BinderEntryRule depends on BinderApi
        if (binderDataSource != null &&
                !AddMenuHelper.BinderEntryRule.isAllowedFor(binderDataSource.getCurrentBinder(), key)) {
            Log.d(TAG, "entry(id={}) is not supported by BinderConfig", key);
            return false;
        }
        if (!AddMenuHelper.MepMenuRule.isAllowed(key)) {
            Log.d(TAG, "entry(id={}) is not supported by OthersConfig", key);
            return false;
        }
        return true;
    }

    private void reloadOrgConfig() {
        // Reads the group from the current session info on each call, then rebuilds with the new
        // options.
        orgConfig = new AddMenuHelper.AddFileOptions(SessionManager.getInstance().getSessionInfo().getGroup());
        refreshItems();
    }

    private void refreshItems() {
        // Flags are read once per rebuild. Both lists are cleared, so earlier FeedKey objects are
        // dropped, not updated.
        final SparseBooleanArray flags = AddMenuHelper.MenuIdMapper.loadIdFlags(prefs);
        items.clear();
        visibleItems.clear();
        // Kind 10 is added first whenever it is supported, whatever the stored flags say, and it
        // never enters visibleItems.
        if (isEntrySupported(10)) {
            items.add(new FeedKey(10, false));
        }
        for (int i = 0, s = AddMenuHelper.MenuIdMapper.idMap.size(); i < s; i++) {
            final int id = AddMenuHelper.MenuIdMapper.idMap.keyAt(i);
            if (isEntrySupported(id)) {
                // Every supported mapped id enters visibleItems, and only the enabled ones also
                // enter items. Example: a supported id whose flag is off appears only in
                // visibleItems.
                final boolean visible = AddMenuHelper.MenuIdMapper.isIdEnabled(id, flags);
                final FeedKey item = new FeedKey(id, visible);
                visibleItems.add(item);

                if (visible) {
                    // A cloud-source id stays in items but has its flag cleared. Because the same
                    // object also sits in visibleItems, that list sees it as not visible too.
                    if (AddMenuHelper.isCloudSource(id)) {
                        item.setVisible(false);
                    }
                    items.add(item);
                }
            }
        }
        // The oversized key is appended last when kind 500 passes the filters.
        if (isEntrySupported(500)) {
            items.add(FeedKey.OVERSIZED);
        }

        // With no view attached, the rebuilt lists are kept but not pushed.
        if (view != null) {
            view.setListItems(items);
        }
    }

    /**
     * With a binder id, the binder fetch is only started. reloadOrgConfig refreshes right away
     * without waiting for it, and the list is rebuilt when the binder sync completes. Without a binder id
     * the list is built twice, first with empty org options.
     */
    @Override
    public void attachView(FileImportView view) {
        this.view = view;
        items.clear();
        if (TextUtils.isEmpty(binderId)) {
            refreshItems();
        } else {
            binderDataSource = new BinderRepository();
            // The listener is registered before the fetch starts, so the completed sync triggers a
            // rebuild.
            binderDataSource.addEventListener(this);
            binderDataSource.fetchBinderInfo(binderId, null);
        }
        reloadOrgConfig();
    }

    @Override
    public void cleanup() {
        // Nulling the repository also switches off the binder rule in later rebuilds.
        if (binderDataSource != null) {
            binderDataSource.cleanup();
            binderDataSource = null;
        }

        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void setData(String data) {
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.d(TAG, "onSharedPreferenceChanged(), key={}", key);
        // Only changes to "ids-v2" trigger a rebuild; other keys in the same preference file are
        // ignored.
        if ("ids-v2".equals(key)) {
            refreshItems();
        }
    }

    @Override
    public List<FeedKey> getItems() {
        // Returns the live list, which the next rebuild clears and refills.
        return visibleItems;
    }

    @Override
    public void onSyncStarted() {

    }

    @Override
    public void onEntitiesAddedEvent(List<BoardUser> list) {

    }

    @Override
    public void onEntitiesRemovedEvent(List<BoardUser> list) {

    }

    @Override
    public void onEntitiesUpdatedEvent(List<BoardUser> list) {

    }

    /**
     * Rebuilds so the binder rule is checked again against the binder after the sync.
     */
    @Override
    public void onSyncCompleted() {
        refreshItems();
    }

    @Override
    public void onProgress(int curPage) {

    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onFailure(int errCode, String errMessage) {

    }

    @Override
    public void onRequestError(int errCode, String errMessage) {

    }

    @Override
    public void onEntityChanged(BoardUser boardUser, long avatarLength) {

    }

    @Override
    public void onBinderLoadSuccess(boolean upToDate) {

    }

    @Override
    public void onRefreshed() {

    }

    @Override
    public void onError2(int errorCode, String message) {

    }

    @Override
    public void onCleared() {

    }

    @Override
    public void onRecordChanged(BinderApi2.BinderRecord binderRecord) {

    }
}
