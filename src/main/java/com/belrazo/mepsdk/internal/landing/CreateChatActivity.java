/*
 * Runs the screen for starting a new conversation: one fragment at a time sits in layout_fragment,
 * either a contact list for a one-to-one chat or a group form that collects a name and members.
 * The toolbar menu is rebuilt for whichever fragment is on top, and a back-stack listener either
 * refreshes it or finishes the activity. Picking a contact goes through createPrivateChat to
 * PrivateChatCreator. The group form's Create item goes through the presenter, which answers
 * through onChatCreated or onChatCreateFailed. The shared field currentText mirrors the group
 * form's text and decides whether Create is enabled, and a local broadcast can close the screen at
 * any time.
 */
package com.belrazo.mepsdk.internal.landing;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.ViewKt;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BaseActivity2;
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.mepsdk.MepClient;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.provision.SendInvitationActivity;
import com.belrazo.mepsdk.social.CreateSocialChannelActivity;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;

import app.callback.ProfileInteractorImpl;
import app.chat.PrivateChatCreator;
import app.contacts.AddMemberFragment;
import app.contacts.ContactSearchPanel;
import app.contacts.ContactsView;
import app.contacts.CreateProjectFragment;
import app.contacts.Dismissible;
import app.contacts.NewConversationFragment;
import app.deeplink.EdgeToEdgeKt;
import app.deeplink.ViewMarginUtils;
import app.landing.CreateChatPresenter;
import app.landing.CreateChatPresenterImpl;
import app.landing.CreateChatView;
import app.util.UserCapUtil;
import core.AppContext;

import java.util.ArrayList;
import java.util.List;

public class CreateChatActivity extends BaseActivity2 implements CreateChatView, Dismissible, ContactSearchPanel.ContactSelectionListener {
    private static final String TAG = CreateChatActivity.class.getSimpleName();

    private Toolbar toolbar;
    private TextView titleView;
    /**
     * Holds the toolbar's navigation icon as it was before the close icon first replaced it; it is
     * captured only once.
     */
    private Drawable originalNavigationIcon;
    /**
     * Last group-name text read from selectionFragment. Blank after trimming means Create is
     * disabled. It is reset to empty on returning to the contact list and after Create is tapped.
     */
    private String currentText = "";
    private CreateChatPresenter presenter;
    private MenuItem searchMenuItem;
    private MenuItem startMenuItem;
    /**
     * Set only when onCreate adds NewConversationFragment itself, so every search callback
     * null-checks it.
     */
    private ContactSearchPanel contactListFragment;
    /**
     * Set each time a CreateProjectFragment is added, either in onCreate or in
     * onCreateProjectClick.
     */
    private ContactsView selectionFragment;

    /**
     * Applies the first inset from the edge-to-edge callback as the toolbar's top margin and the
     * second as the content view's bottom margin, leaving the other margins as they are.
     */
    private void adjustMargins(View view, int leftInset, int rightInset) {
        ViewMarginUtils.setMargins(toolbar, ViewKt.getMarginLeft(toolbar), leftInset, ViewKt.getMarginRight(toolbar), ViewKt.getMarginBottom(toolbar));
        ViewMarginUtils.setMargins(view, ViewKt.getMarginLeft(view), ViewKt.getMarginTop(view), ViewKt.getMarginRight(view), rightInset);
    }

    /**
     * Finishes the activity when an "action_close_activity" local broadcast arrives. It is
     * registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_close_activity".equals(intent.getAction())) {
                Log.i(TAG, "onReceive: ACTION_CLOSE_ACTIVITY");
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.wl_activity_create_chat);
        IntentFilter filter = new IntentFilter("action_close_activity");
        LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, filter);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        titleView = toolbar.findViewById(R.id.toolbar_title);
        titleView.setText(R.string.new_conversation);
        // Edge-to-edge margins are applied only on Lollipop or later; older devices keep the
        // layout's own margins.
        if (UiUtils.isLollipopOrLater()) {
            final View layout = findViewById(R.id.layout_fragment);
            EdgeToEdgeKt.enableEdgeToEdge(this, (leftInset2, rightInset2) -> adjustMargins(layout, leftInset2, rightInset2));
        }
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.layout_fragment);
        // newIntent always sets this key, even for a null list, so intents built by it open
        // straight to the group form rather than the contact list.
        if (getIntent() != null && getIntent().hasExtra("extra_arg_invited_members")) {
            fragment = CreateProjectFragment.newInstance(getIntent().getParcelableArrayListExtra("extra_arg_invited_members"));
            // Seeds the form's "data" argument with currentText, which is still empty at this
            // point in onCreate.
            fragment.getArguments().putString("data", currentText);
            // The entry uses NewConversationFragment.TAG as its name even here. Popping it empties
            // the container, and the back-stack listener then finishes the activity.
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.layout_fragment, fragment, CreateProjectFragment.FRAGMENT_CLASS_NAME)
                    .addToBackStack(NewConversationFragment.TAG)
                    .commit();
            selectionFragment = (CreateProjectFragment) fragment;
            // Whenever the fragment fires this callback, its text is copied into currentText and
            // the Create item is recoloured and enabled or disabled to match.
            selectionFragment.setSelectionListener(new ContactsView.VisibilityListener() {
                @Override
                public void onVisibilityChanged(boolean visible) {
                    currentText = selectionFragment.getSearchText();
                    updateStartButton();
                }
            });
        } else if (fragment == null) {
            NewConversationFragment conversationFragment = new NewConversationFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.layout_fragment, conversationFragment);
            transaction.addToBackStack(NewConversationFragment.TAG);
            transaction.commit();
            conversationFragment.setListener(this);
            contactListFragment = conversationFragment;
        }
        // Runs after every back-stack change. A known fragment on top triggers a menu rebuild;
        // returning to the contact list also clears currentText. An empty container or any other
        // fragment finishes the activity. For example, pressing back on a form opened directly
        // from an intent pops its only entry, current is null, and the activity closes.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Fragment current = getSupportFragmentManager().findFragmentById(R.id.layout_fragment);
                if (current instanceof NewConversationFragment) {
                    invalidateOptionsMenu();
                    currentText = "";
                } else if (current instanceof AddMemberFragment) {
                    invalidateOptionsMenu();
                } else if (current instanceof CreateProjectFragment) {
                    invalidateOptionsMenu();
                } else {
                    finish();
                }
            }
        });
        // The presenter starts with null data and this activity as its view. It is detached in
        // onDetachedFromWindow and cleaned up in onDestroy.
        presenter = new CreateChatPresenterImpl();
        presenter.setData(null);
        presenter.attachView(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // invalidateOptionsMenu calls this again on each back-stack change, so the old items are
        // cleared before the menu for the current fragment is inflated.
        menu.clear();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.layout_fragment);
        if (fragment instanceof NewConversationFragment) {
            if (originalNavigationIcon == null) {
                originalNavigationIcon = toolbar.getNavigationIcon();
            }
            toolbar.setNavigationIcon(R.drawable.ic_close);
            titleView.setText(R.string.new_conversation);
            getMenuInflater().inflate(R.menu.menu_search, menu);
            searchMenuItem = menu.findItem(R.id.menu_item_search);
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
            // Removes the background of appcompat's search plate view, when that view exists.
            View v = searchView.findViewById(androidx.appcompat.R.id.search_plate);
            if (v != null) {
                v.setBackground(null);
            }
            searchView.setQueryHint(getString(R.string.Search_));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Each change to the query is passed to the contact list at once; submitting
                    // is consumed and does nothing extra.
                    if (contactListFragment != null) {
                        contactListFragment.setSearchText(newText);
                    }
                    return true;
                }
            });
            searchMenuItem.setChecked(true);
            // Expanding search shows the list's progress state and disables its create-group
            // entry; collapsing reverses both.
            searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    if (contactListFragment != null) {
                        contactListFragment.setProgressVisible(true);
                    }
                    if (contactListFragment != null) {
                        contactListFragment.setCreateProjectEnabled(false);
                    }
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    if (contactListFragment != null) {
                        contactListFragment.setProgressVisible(false);
                    }
                    if (contactListFragment != null) {
                        contactListFragment.setCreateProjectEnabled(true);
                    }
                    return true;
                }
            });
        } else if (fragment instanceof CreateProjectFragment) {
            // The title depends on the binder info's getReminderInterval flag: true gives
            // New_group, false gives New_group_conversation.
            titleView.setText(ProfileInteractorImpl.getInstance().getBinderInfo().getReminderInterval() ? R.string.New_group : R.string.New_group_conversation);
            toolbar.setNavigationIcon(R.drawable.ic_close);
            getMenuInflater().inflate(R.menu.menu_create_project, menu);
            // The item is looked up again on every rebuild, so updateStartButton always styles the
            // item now shown.
            startMenuItem = menu.findItem(R.id.menu_item_start);
            updateStartButton();
        }
        return true;
    }

    @Override
    public void dismiss() {

    }

    /**
     * Pushes the group form on top of the contact list with the current text as its seed, wired
     * like the form added in onCreate. Popping it goes back to the contact list, and the listener
     * clears currentText.
     */
    @Override
    public void onCreateProjectClick(View view) {
        Fragment fragment = CreateProjectFragment.newInstance(null);
        fragment.getArguments().putString("data", currentText);
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.layout_fragment, fragment, CreateProjectFragment.FRAGMENT_CLASS_NAME)
                .addToBackStack(NewConversationFragment.TAG)
                .commit();
        selectionFragment = (CreateProjectFragment) fragment;
        selectionFragment.setSelectionListener(new ContactsView.VisibilityListener() {
            @Override
            public void onVisibilityChanged(boolean visible) {
                currentText = selectionFragment.getSearchText();
                updateStartButton();
            }
        });
    }

    @Override
    public void onContactSelected(ContactInfo contactInfo) {
        createPrivateChat(contactInfo);
    }

    @Override
    protected void onDestroy() {
        // Cleanup runs first and the field is nulled, so onDetachedFromWindow's null check skips
        // detachView if it runs later.
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
        // Dismisses any progress HUD still bound to this context, such as one left open by
        // createPrivateChat.
        ProgressHudManager.dismissForContext(this);
        super.onDestroy();
    }

    @Override
    public void onDetachedFromWindow() {
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDetachedFromWindow();
    }

    public void onInviteClientClick(View view) {
        Intent intent = SendInvitationActivity.newOpenRelationChatIntent(this);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up behaves like back: it pops the stack, and the back-stack listener decides whether
            // to stay or finish.
            onBackPressed();
        } else if (id == R.id.menu_item_start) {
            if (selectionFragment != null) {
                String groupName = selectionFragment.getSearchText();
                // The name is trimmed before it is checked and sent, so "  Team " creates "Team".
                // A name of only spaces sends nothing but still resets currentText.
                if (!TextUtils.isEmpty(groupName.trim())) {
                    // Swaps the Create item for a progress spinner and turns searching off in the
                    // form. Both are restored by onChatCreateFailed for status 120, or by
                    // onRetryClick when an error dialog's button is tapped.
                    startMenuItem.setActionView(R.layout.toolbar_item_progress);
                    selectionFragment.setSearching(false);
                    List<ContactInfo> participants = selectionFragment.getContacts();
                    presenter.createGroupChat(groupName.trim(), participants);
                }
                currentText = "";
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Clearing the bundle after super discards everything the framework saved, fragment state
        // included, so a recreated activity rebuilds its screen from the intent.
        outState.clear();
    }

    public void onSocialClick(View view) {
        Intent intent = CreateSocialChannelActivity.createClientIntent(this, null, false);
        startActivity(intent);
    }

    @Override
    public void onChatCreateFailed(int status, String errorMessage) {
        // Statuses 408 and 3000 both show the no-connection dialog. Status 120 shows the
        // participant-limit dialog and restores the Create item and searching at once. Any other
        // status shows the generic dialog.
        switch (status) {
            case 408:
            case 3000:
                showErrorDialog(R.string.No_Internet_Connection, R.string.Please_try_again_once_you_have_a_network_connection, R.string.OK);
                break;
            case 120:
                UserCapUtil.showMaxParticipantsDialog(this);
                startMenuItem.setActionView(null);
                selectionFragment.setSearching(true);
                break;
            default:
                showErrorDialog(R.string.Something_went_wrong, R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue, R.string.OK);
                break;
        }
    }

    @Override
    public void collapseActionView() {
        // searchMenuItem is null until the contact-list menu has been built, and collapsing
        // happens only when the item is expanded.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
    }

    @Override
    public void onChatCreated(UserBinder chat) {
        // The new chat is opened before this screen finishes, so the user lands in the chat rather
        // than back on the contact list.
        new OpenChat(this, null).open(chat);
        finish();
    }

    private void showErrorDialog(int title, int msg, int ok) {
        ColoredAlertDialogBuilder builder = new ColoredAlertDialogBuilder(this);
        builder.setTitle(title)
                .setMessage(msg)
                .setPositiveButton(ok, (dialog, which) -> onRetryClick(dialog, which));
        builder.show();
    }

    /**
     * Assumes a group creation started from the Create item, since both startMenuItem and
     * selectionFragment are used without null checks.
     */
    private void onRetryClick(final DialogInterface dialog, int which) {
        startMenuItem.setActionView(null);
        selectionFragment.setSearching(true);
    }

    /**
     * Does nothing before the group menu has been inflated. Colour and enabled state come from the
     * same trimmed test: "  " trims to empty and gives colorOnDisabled and disabled, while "Team"
     * gives colorPrimary and enabled. If the attribute cannot be resolved, MaterialColors falls
     * back to 0.
     */
    private void updateStartButton() {
        if (startMenuItem != null) {
            SpannableString spanString = new SpannableString(AppContext.getString(R.string.Create));
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(MaterialColors.getColor(this, TextUtils.isEmpty(currentText.trim()) ? R.attr.colorOnDisabled : R.attr.colorPrimary, 0));
            spanString.setSpan(foregroundColorSpan, 0, spanString.length(), 0);
            startMenuItem.setTitle(spanString);
            startMenuItem.setEnabled(!TextUtils.isEmpty(currentText.trim()));
        }
    }

    /**
     * A null contact is ignored. Otherwise a progress HUD is shown while PrivateChatCreator runs
     * on the contact's user object. On success the HUD is dismissed, this screen finishes, and the
     * chat is opened by the returned binder id. On error the failure is only logged and the HUD
     * dismissed.
     */
    private void createPrivateChat(ContactInfo contactInfo) {
        if (contactInfo != null) {
            ProgressHudManager.showProgress(this);
            new PrivateChatCreator(new ApiCallback<String>() {
                @Override
                public void onCompleted(String binderId) {
                    Log.e(TAG, "CreatePrivateChat: success");
                    ProgressHudManager.dismiss2();
                    finish();
                    MepClient.openChat(binderId, 0, null);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "CreatePrivateChat: errorCode={}, errorMsg={}", errorCode, errorMsg);
                    ProgressHudManager.dismiss2();
                    // Don't show any error message here.
                }
            }).execute(contactInfo.getUserObject());
        }
    }

    public static Intent newIntent(Context context, List<ContactInfo> selectedMembers) {
        Intent intent = new Intent(context, CreateChatActivity.class);
        // Starting an activity from an application context needs FLAG_ACTIVITY_NEW_TASK, so the
        // flag is added only in that case.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The list must be an ArrayList or null, because it is cast before being stored.
        intent.putParcelableArrayListExtra("extra_arg_invited_members", (ArrayList<ContactInfo>) selectedMembers);
        return intent;
    }

}
