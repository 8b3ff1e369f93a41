/*
 * Keeps the entry list for the selection screen and writes each entry's flag, keyed by its type,
 * into the private "apps" shared preferences. The list given at construction is pushed to
 * whichever view attaches. saveEntries replaces that list with the saved one, so a later attach
 * shows the saved state.
 */
package app.addfile;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseBooleanArray;

import java.util.List;

import chat.feed.FeedKey;

/**
 * Application preference storage based on shared preferences - all values are (de)serialized
 * from single xml file.
 */
class SharedPrefsAppPresenter implements AppSelectionPresenter {

    private final Context context;
    private AppListView listView;
    /**
     * Replaced on each save; this same list object is what setListItems receives on attach.
     */
    private List<FeedKey> entries;

    /**
     * @param available entries to show in the list
     */
    public SharedPrefsAppPresenter(Context context, List<FeedKey> available) {
        this.context = context;
        this.entries = available;
    }

    @Override
    public void saveEntries(List<FeedKey> entries) {
        SharedPreferences prefs = context.getSharedPreferences("apps", Context.MODE_PRIVATE);
        // Stored flags are loaded first, so types that are missing from the list keep their saved
        // values. When two entries share a type, the later one wins.
        SparseBooleanArray flags = AddMenuHelper.MenuIdMapper.loadIdFlags(prefs);
        for(FeedKey entry : entries){
            flags.put(entry.getType(), entry.isFlagged());
        }
        AddMenuHelper.MenuIdMapper.saveIdFlags(prefs, flags);
        this.entries = entries;
    }

    @Override
    public void attachView(AppListView view) {
        this.listView = view;
        // attachView(null) only clears the link and pushes no items.
        if (listView != null) {
            listView.setListItems(entries);
        }
    }

    @Override
    public void detachView() {
        listView = null;
    }

    @Override
    public void cleanup() {

    }
}
