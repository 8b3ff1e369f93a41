/*
 * Lets the user pick one chat from a filtered list and returns it to the caller as the activity
 * result. The presenter delivers chats through showBinders, which keeps only selectable ones and
 * fills the adapter. Row taps set selectedBinder and enable Send. Typing in the search view is
 * debounced through searchHandler before the adapter filter runs, and each finished filter pass
 * scrolls back to the selection. Send wraps the selection in a UserBinderVO under the "data" extra
 * with RESULT_OK; with no selection it returns RESULT_CANCELED.
 */
package com.belrazo.mepsdk.share;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import app.config2.ConfigManager;
import app.deeplink.SessionUtils;
import app.forward.BinderListAdapter;
import app.forward.SelectBinderPresenter;
import app.forward.SelectBinderPresenterImpl;
import app.forward.SelectBinderView;
import app.util.BinderUtil2;
import app.util.ImageRecycler;

import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BaseActivity2;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.CoverHelper;

import java.util.Collection;
import java.util.Iterator;

import org.parceler.Parcels;

/**
 * Acts as the presenter's view (SelectBinderView) and as the list's click listener, so both data
 * delivery and selection land in this class.
 */
public class SelectChatActivity extends BaseActivity2 implements SelectBinderView, AdapterView.OnItemClickListener {

    /**
     * Created in onCreate and set to null in onDestroy, so the null checks in the lifecycle
     * callbacks keep cleanup from running twice.
     */
    private SelectBinderPresenter presenter;
    private Toolbar toolbar;
    private ListView listView;
    private BinderListAdapter adapter;
    private MenuItem searchMenuItem;
    private MenuItem sendMenuItem;
    /**
     * Read by showBinders when the enable_current_on_binder_select flag is off; an empty or null
     * value makes that pass remove nothing.
     */
    private String searchQuery;

    /**
     * Shared by bindView for the checkmark, scrollToSelected for the scroll position and
     * sendSelection for the result; it changes only through onItemClick and only to a selectable
     * chat.
     */
    private UserBinder selectedBinder;

    /**
     * Debounces filtering: each keystroke cancels the pending search, so only the last query typed
     * within SEARCH_DELAY_MS runs. For example, typing "a" at 0 ms and "ab" at 200 ms cancels the
     * first message, and "ab" is filtered once at 1000 ms.
     */
    private void scheduleSearch(String query) {
        searchHandler.removeMessages(MSG_SEARCH_BINDER);
        Message msg = Message.obtain();
        msg.what = MSG_SEARCH_BINDER;
        msg.obj = query;
        searchHandler.sendMessageDelayed(msg, SEARCH_DELAY_MS);
    }


    private void sendSelection() {
        if (selectedBinder != null) {
            // The caller sets this flag through createIntent, and it is handed on to
            // UiUtils.confirmSaveFiles unchanged.
            boolean show = this.getIntent().getBooleanExtra("show_share_file_warning", false);
            // The result is set only inside the click listener passed here, so the activity stays
            // open until confirmSaveFiles invokes it.
            UiUtils.confirmSaveFiles(this, show, selectedBinder, null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            UserBinderVO binderVO = new UserBinderVO();
                            binderVO.copyFrom(selectedBinder);
                            Intent data = new Intent();
                            data.putExtra("data", Parcels.wrap(binderVO));
                            setResult(RESULT_OK, data);
                            finish();
                        }
                    });
        } else {
            // Send with nothing selected closes the screen as a cancel, not as an empty result.
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * A null query is also passed through to the adapter; the expand and collapse handlers use
     * performSearch(null) to reset the filter.
     */
    private void performSearch(String query) {

        if (adapter != null) {
            adapter.setFilterText(query);
            adapter.applyFilter();
        }
    }

    /**
     * The enabled state is also shown through the title colour. A span is needed because menu item
     * titles have no text colour setter: colorPrimary when enabled, colorOnDisabled otherwise, and
     * 0 if the theme lacks the attribute.
     */
    private void updateSendButton(boolean enabled) {
        if (sendMenuItem != null) {
            sendMenuItem.setEnabled(enabled);

            SpannableString s = new SpannableString(getString(R.string.Send));
            s.setSpan(new ForegroundColorSpan(MaterialColors.getColor(this, enabled ? R.attr.colorPrimary : R.attr.colorOnDisabled, 0)), 0, s.length(), 0);
            sendMenuItem.setTitle(s);
        }
    }


    /**
     * The caller reads the chosen chat from the "data" extra of the result Intent as a
     * Parcels-wrapped UserBinderVO.
     */
    public static Intent createIntent(Context context, boolean showSaveFileWarning) {
        Intent intent = new Intent(context, SelectChatActivity.class);
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-Activity
        // context such as the Application.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("show_share_file_warning", showSaveFileWarning);
        return intent;
    }

    /**
     * Runs after every filter pass. If the selected chat was filtered out, indexOfBinder gives -1
     * and the list position is left alone.
     */
    private void scrollToSelected() {
        if (selectedBinder != null && adapter != null) {
            int idx = adapter.indexOfBinder(selectedBinder);
            if (idx != -1) {
                listView.setSelection(idx);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    //              Activity Override
    //
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mep_activity_select_chat);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_close);
        setTitle(R.string.Share_with);

        // Rows are built by an anonymous subclass so bindView can read selectedBinder and
        // isSelectable from this activity.
        adapter = new BinderListAdapter(SelectChatActivity.this) {

            @Override
            protected View newView(Context context, int cursor, ViewGroup parent, int position) {
                LayoutInflater inflater = LayoutInflater.from(context);
                // The ViewHolder stored as the tag lets bindView reuse the looked-up child views
                // without calling findViewById again.
                View view = inflater.inflate(R.layout.item_select_chat, null);
                ViewHolder holder = new ViewHolder();
                holder.coverView = view.findViewById(R.id.layout_cover);
                holder.titleView = view.findViewById(R.id.title);
                holder.statusIcon = view.findViewById(R.id.accessory);
                holder.badgeIcon = view.findViewById(R.id.external_indicator);
                view.setTag(holder);
                ImageRecycler.registerView(this, view);
                return view;
            }

            // A null item leaves the recycled row as it was bound before.
            @Override
            protected void bindView(View view, Context context, int position) {
                UserBinder binder = getItem(position);
                if (binder == null)
                    return;

                ViewHolder holder = (ViewHolder)view.getTag();

                String text = BinderUtil2.getBinderDisplayName(binder);
                // Replaces a null display name with an empty string, so the TextView never
                // receives null.
                if (TextUtils.isEmpty(text)) {
                    text = "";
                }
                holder.titleView.setText(text);
                // Chats that cannot be selected are drawn in the disabled colour. showBinders
                // already removes them, so this only matters for items added to the adapter some
                // other way.
                holder.titleView.setTextColor(MaterialColors.getColor(SelectChatActivity.this, isSelectable(binder) ? R.attr.colorOnSurface : R.attr.colorOnDisabled, 0));

                CoverHelper.showBinderAvatar(holder.coverView, binder);
                // The accessory slot is shown only for selectable chats, and the checkmark image
                // below decides whether it is visibly ticked.
                holder.statusIcon.setVisibility(isSelectable(binder) ? View.VISIBLE : View.GONE);
                holder.badgeIcon.setVisibility(SessionUtils.canManageBinderAsAdmin(binder) ? View.VISIBLE : View.GONE);

                // Compared with equals, not identity, so a selected chat still gets the tick after
                // the list is rebuilt with new objects.
                if (selectedBinder != null && selectedBinder.equals(binder)) {
                    holder.statusIcon.setImageResource(R.drawable.mep_ic_checkmark);
                } else {
                    holder.statusIcon.setImageDrawable(null);
                }
            }
        };

        // The adapter calls this once a filter has been applied, keeping the selected row in view
        // while the user types.
        adapter.setSelectionListener(new BinderListAdapter.FilterListener() {
            @Override
            public void onFiltered() {
                scrollToSelected();
            }
        });
        listView = findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);

        // setData(null) runs before attachView, so the presenter has its data set before this
        // activity starts receiving results through showBinders.
        presenter = new SelectBinderPresenterImpl();
        presenter.setData(null);
        presenter.attachView(this);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first keeps items from being duplicated when the menu is built again.
        menu.clear();

        getMenuInflater().inflate(R.menu.menu_select_chat, menu);
        sendMenuItem = menu.findItem(R.id.menu_item_send);
        searchMenuItem = menu.findItem(R.id.menu_item_search);
        // Send starts disabled; onItemClick enables it once a chat is chosen.
        updateSendButton(false);

        SearchView searchView = (SearchView)
                MenuItemCompat.getActionView(searchMenuItem);
        searchView.setQueryHint(getString(R.string.Filter_));
        // Removing the search plate background drops the default underline of the AppCompat search
        // field.
        View platView = searchView.findViewById(androidx.appcompat.R.id.search_plate);
        if (platView != null) {
            platView.setBackground(null);
        }
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting is consumed and does nothing, because filtering already follows every
                // text change.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                scheduleSearch(newText);
                return true;
            }
        });
        // While search is expanded, Send is hidden and setShowAllWhenEmpty(false) is set;
        // collapsing restores both. In each case performSearch(null) clears the filter so the list
        // matches the new mode at once.
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                sendMenuItem.setVisible(false);
                if (adapter != null) {
                    adapter.setShowAllWhenEmpty(false);
                }
                performSearch(null);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                sendMenuItem.setVisible(true);
                if (adapter != null) {
                    adapter.setShowAllWhenEmpty(true);
                }
                performSearch(null);
                return true;
            }
        });
        return true;
    }

    /**
     * cleanup runs before super.onDestroy, while the activity is still valid.
     */
    @Override
    protected void onDestroy() {
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        super.onDestroy();
    }


    /**
     * Only detaches the view; the presenter itself is released in onDestroy.
     */
    @Override
    public void onDetachedFromWindow() {
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDetachedFromWindow();
    }

    ////////////////// END Activity Override ////////////////////////////////

    ///////////////////////////////////////////////////////////////////////////
    //
    //              Menu Option Listener
    //
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home runs back handling and records a cancel. Send builds the result through
        // sendSelection. Both branches still reach super.
        if (id == android.R.id.home) {
            onBackPressed();
            setResult(RESULT_CANCELED);
        } else if (id == R.id.menu_item_send) {
            sendSelection();
        }
        return super.onOptionsItemSelected(item);
    }


    ///////////////////////////////////////////////////////////////////////////
    //
    //              Parse Binder Listener
    //
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void showBinders(Collection<UserBinder> userBinders) {
        // Each delivery replaces the whole list rather than merging with the previous one.
        adapter.clear();

        // This pass runs only when the enable_current_on_binder_select flag is off. It removes at
        // most one chat from the collection it was given, through the iterator.
        if (!isCurrentEnabled() && userBinders != null) {
            // drop only the first binder whose board id matches
            Iterator<UserBinder> it = userBinders.iterator();
            while (it.hasNext()) {
                UserBinder b = it.next();
                if (!TextUtils.isEmpty(searchQuery) && TextUtils.equals(b.getBoardId(), searchQuery)) {
                    it.remove();
                    break;
                }
            }
        }
        // Removes, in place, every chat that isSelectable rejects, so the passed collection must
        // support Iterator.remove.
        if (userBinders != null && userBinders.size() > 0) {
            Iterator<UserBinder> it = userBinders.iterator();
            while (it.hasNext()) {
                UserBinder b = it.next();
                if (!isSelectable(b)) {
                    it.remove();
                }
            }
        }

        if (userBinders != null) {
            adapter.addAll(userBinders);
        }
        // The adapter is sorted after filling and before the redraw, so rows never appear in
        // arrival order.
        adapter.sortItems();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBinderCreated(UserBinder binder) {

    }

    @Override
    public void onCreateBinderError(int errCode, String errMsg) {

    }

    /**
     * A chat is selectable only if it is non-null, editable and not a channel binder. The same
     * test drives row colour, the accessory icon, list filtering and tap handling.
     */
    private boolean isSelectable(UserBinder binder) {
        return binder != null && binder.isEditable()
                 && !BinderUtil2.isChannelBinder(binder);
    }

    /**
     * Returns the value of the enable_current_on_binder_select config flag.
     */
    private boolean isCurrentEnabled() {
        if (!ConfigManager.getInstance().isEnabled(R.bool.enable_current_on_binder_select)) {
            return false;
        }
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    //              List View Listener
    //
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap on an unselectable row keeps the previous selection, so the Send state below
        // follows whatever is already selected.
        UserBinder binder = adapter.getItem(position);
        // Redrawing every row moves the checkmark from the old selection to the new one.
        if (isSelectable(binder)) {
            selectedBinder = binder;
            adapter.notifyDataSetChanged();
        }
        updateSendButton(selectedBinder != null);
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    //              Handler
    //
    ///////////////////////////////////////////////////////////////////////////

    private static final long SEARCH_DELAY_MS = 800;
    /**
     * The message code checked in handleMessage and cleared by scheduleSearch.
     */
    private static final int MSG_SEARCH_BINDER                  = 200;

    /**
     * Uses the main looper so the delayed performSearch touches the adapter on the UI thread.
     */
    private Handler searchHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SEARCH_BINDER:
                    performSearch((String)msg.obj);
                    break;
            }
            super.handleMessage(msg);
        }
    };

}
