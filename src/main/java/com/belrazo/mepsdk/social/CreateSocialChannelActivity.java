/*
 * Creates a conversation with a client in one of two modes. With no client extras it shows a
 * contact picker, and picking a contact adds SelectChannelFragment for that user. With client
 * extras, from client_user or a new client's email or phone, it opens SelectChannelFragment
 * directly under "Confirm Details". Each back stack change rebuilds the toolbar menu for the
 * fragment on top: a search item for the contact picker, or a Create/Invite item for the channel
 * fragment. Create calls ChannelSelector.submit, and the fragment reports back through setLoading,
 * onSelectionChanged and setCreateEnabled.
 */
package com.belrazo.mepsdk.social;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.board.SessionManager;
import util.StringUtils;
import app.util.BinderUtil2;

import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BaseActivity2;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import contacts.invite.ContactSelectCallbacks;
import contacts.invite.ContactSelectFragment;

import org.parceler.Parcels;

public class CreateSocialChannelActivity extends BaseActivity2 implements ContactSelectCallbacks.Listener, ChannelSelector.ChannelListener {

    private Toolbar toolbar;
    private Fragment contactFragment;
    private Fragment channelFragment;
    private ContactSelectCallbacks contactSelector;
    private ChannelSelector channelSelector;
    private boolean inviteMode;
    private boolean newClientMode;
    private MenuItem createMenuItem;
    private MenuItem searchMenuItem;
    private View createActionView;

    private Drawable navigationIcon;

    ///////////////////////////////////////////////////////////////////////////
    //
    //              Helper
    //
    ///////////////////////////////////////////////////////////////////////////
    public static Intent createNewClientIntent(Context context,
                                               String firstName,
                                               String lastName,
                                               String email,
                                               String phoneNum,
                                               String formatPhoneNum,
                                               boolean openProfile) {
        Intent intent = new Intent(context, CreateSocialChannelActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("is_new_client", true);
        intent.putExtra("is_new_client_first_name", firstName);
        intent.putExtra("is_new_client_last_name", lastName);
        intent.putExtra("is_new_client_email", email);
        intent.putExtra("is_new_client_phone_num", phoneNum);
        intent.putExtra("is_new_client_format_phone_num", formatPhoneNum);
        intent.putExtra("open_profile", openProfile);
        return intent;
    }

    /**
     * With a null client no extras are set, so onCreate falls back to the contact picker mode.
     */
    public static Intent createClientIntent(Context context, UserBase client, boolean isNewClient) {
        Intent intent = new Intent(context, CreateSocialChannelActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (client != null) {
            intent.putExtra("is_new_client", isNewClient);
            UserObjectVO vo = new UserObjectVO();
            vo.copyFrom(client);
            intent.putExtra("client_user", Parcels.wrap(vo));
        }
        return intent;
    }

    /**
     * Pops a fragment only when at least two back stack entries exist; with one or none the whole
     * activity finishes. For example, the contact picker is never added to the back stack, so the
     * picker plus one channel fragment counts as one entry and back finishes.
     */
    private void goBack() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            onBackPressed();
        } else {
            finish();
        }
    }

    /**
     * Swaps the Create item for a progress view before submitting. The fragment later clears it
     * through setLoading(false).
     */
    private void showCreateProgress() {
        if (createMenuItem != null) {
            createMenuItem.setActionView(R.layout.toolbar_item_progress);
        }
        if (channelSelector != null) {
            channelSelector.submit();
        }
    }

    /**
     * An existing fragment found by tag (as after recreation) is reused instead of added again.
     * Either way the listener is set again, because it points at this activity instance.
     */
    private void showChannelFragment(Bundle args) {
        channelFragment = getSupportFragmentManager().findFragmentByTag("SelectChannelFragment");
        if (channelFragment == null) {
            channelFragment = SelectChannelFragment.newInstance(args, true);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.layout_fragment, channelFragment, "SelectChannelFragment")
                    .addToBackStack("SelectChannelFragment")
                    .commit();
        }
        channelSelector = (ChannelSelector) channelFragment;
        channelSelector.setListener(this);
    }

    /**
     * The cast below requires SelectChannelFragment to implement ChannelSelector; user must be
     * non-null when showProfile is true.
     */
    private void showChannelFor(UserBase user, boolean showProfile) {
        channelFragment = getSupportFragmentManager().findFragmentByTag("SelectChannelFragment");
        if (channelFragment == null) {
            if (showProfile) {
                // The profile request is re-evaluated only for a user already in contacts: it
                // stays true if no chat with the user exists, or if that chat has no schedule and
                // a channel also exists. Because && binds before ||, a chat without a schedule but
                // with no channel gives false.
                UserBase existedClient = SessionManager.getInstance().getPageManager().findContact(user.getUserId());
                if (existedClient != null) {
                    UserBinder existedBinder = SessionManager.getInstance().getSyncManager().findBinderWithUser(existedClient.getUserId());
                    UserBinder existedChannel = SessionManager.getInstance().getSyncManager().findChannelWithUser(existedClient.getUserId());
                    showProfile = existedBinder == null || BinderUtil2.hasNoSchedule(existedBinder) && existedChannel != null;
                }
            }
            channelFragment = SelectChannelFragment.newInstanceForClient(user, showProfile);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.layout_fragment, channelFragment, "SelectChannelFragment")
                    .addToBackStack("SelectChannelFragment")
                    .commit();
        }
        channelSelector = (ChannelSelector) channelFragment;
        channelSelector.setListener(this);
    }

    private void showContactFragment() {
        contactFragment = getSupportFragmentManager().findFragmentByTag(ContactSelectFragment.TAG);
        if (contactFragment == null) {
            Bundle data = new Bundle();
            // Contacts without email are left out of the picker. Unlike the channel fragment, this
            // one is added without a back stack entry.
            data.putBoolean("contact_exclude_noemail", true);
            data.putString("arg_open_from", "open_from_social");
            contactFragment = ContactSelectFragment.newInstanceWithBundle(data, 0, 2);
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.add(R.id.layout_fragment, contactFragment, ContactSelectFragment.TAG);
            trans.commit();
        }
        contactSelector = (ContactSelectCallbacks) contactFragment;
        contactSelector.setListener(this);
    }


    /**
     * The label reads Invite in invite mode and Create otherwise, coloured primary when enabled
     * and disabled otherwise.
     */
    @Override
    public void setCreateEnabled(boolean enable) {
        if (createMenuItem != null) {
            createMenuItem.setEnabled(enable);

            SpannableString s = new SpannableString(getString(inviteMode ? R.string.Invite : R.string.Create));
            s.setSpan(new ForegroundColorSpan(MaterialColors.getColor(this, enable ? R.attr.colorPrimary : R.attr.colorOnDisabled, 0)), 0, s.length(), 0);
            createMenuItem.setTitle(s);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    //              Channel Listener
    //
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void setLoading(boolean loading) {
        // Ending a load removes the progress view and always re-enables Create, whatever the
        // current selection.
        if (loading) {
            if (createMenuItem != null) {
                createMenuItem.setActionView(R.layout.toolbar_item_progress);
            }
        } else {
            if (createMenuItem != null) {
                createMenuItem.setActionView(null);
                setCreateEnabled(true);
            }
        }
    }

    @Override
    public void onSelectAllChanged(boolean checked) {

    }

    /**
     * Create is enabled only for a non-null selection whose isComplete returns true.
     */
    @Override
    public void onSelectionChanged(ItemAdapter.Item selected) {
        setCreateEnabled(selected != null && selected.isComplete());
    }


    ///////////////////////////////////////////////////////////////////////////
    //
    //              Select Listener
    //
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void onContactAdded(ContactInfo contact) {
        // Search is collapsed first so the search view does not stay open over the channel
        // fragment.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        if (contact == null) {
            Log.w("CreateSocialChannelActivity", "onContactItemClick: invalid contact!");
            return;
        }
        Object tag = contact.getItem();
        if (tag instanceof UserBase) {
            showChannelFor((UserBase) tag, false);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    //              Activity Override
    //
    ///////////////////////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Navigation clicks are routed to goBack below, the same path as the system back button.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_social_channel);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener((view) -> {
            onNavigationClick(view);
        });
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        // Any of three extras selects new-client mode: a client_user parcel, a non-empty
        // new-client email, or a non-empty new-client phone. For example, createNewClientIntent
        // with only a first name gives false and opens the contact picker.
        newClientMode = intent != null && intent.getParcelableExtra("client_user") != null
                || (intent != null && !StringUtils.isEmpty(intent.getStringExtra("is_new_client_email")))
                || (intent != null && !StringUtils.isEmpty(intent.getStringExtra("is_new_client_phone_num")));
        // Reads is_new_client, which both intent builders can set; it switches the action label to
        // Invite and keeps the original navigation icon.
        inviteMode = intent != null && intent.getBooleanExtra("is_new_client", false);
        if (newClientMode) {
            this.setTitle(R.string.Confirm_Details);
            // Without a client parcel, the new-client extras are copied into fragment arguments
            // under the same keys.
            UserObjectVO clientUserVO = Parcels.unwrap(intent.getParcelableExtra("client_user"));
            if (clientUserVO == null) {
                Bundle args = new Bundle();
                args.putString("is_new_client_first_name", intent.getStringExtra("is_new_client_first_name"));
                args.putString("is_new_client_last_name", intent.getStringExtra("is_new_client_last_name"));
                args.putString("is_new_client_email", intent.getStringExtra("is_new_client_email"));
                args.putString("is_new_client_phone_num", intent.getStringExtra("is_new_client_phone_num"));
                args.putString("is_new_client_format_phone_num", intent.getStringExtra("is_new_client_format_phone_num"));
                args.putBoolean("open_profile", intent.getBooleanExtra("open_profile", false));
                showChannelFragment(args);
            } else {
                showChannelFor(clientUserVO.toUserObject(), true);
            }
        } else {
            this.setTitle(R.string.Select_Client);
            showContactFragment();
        }
        // Every back stack change invalidates the menu, so onCreateOptionsMenu rebuilds it for the
        // fragment now on top.
        getSupportFragmentManager().addOnBackStackChangedListener(this::invalidateOptionsMenu);
    }

    /**
     * findFragmentById returns the most recently added fragment in the container, which decides
     * the menu set built here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The toolbar's original navigation icon is cached once so it can be restored after being
        // replaced by ic_close.
        if (navigationIcon == null) {
            navigationIcon = toolbar.getNavigationIcon();
        }
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.layout_fragment);
        // The contact picker gets a close icon and a search item that forwards every text change
        // and expand/collapse to the fragment.
        if (fragment instanceof ContactSelectFragment) {
            toolbar.setNavigationIcon(R.drawable.ic_close);
            this.setTitle(R.string.Select_Client);
            this.getMenuInflater().inflate(R.menu.menu_search, menu);
            searchMenuItem = menu.findItem(R.id.menu_item_search);
            SearchView searchView = (SearchView) MenuItemCompat
                    .getActionView(searchMenuItem);
            View platView = searchView.findViewById(androidx.appcompat.R.id.search_plate);
            if (platView != null) {
                platView.setBackground(null);
            }
            searchView.setQueryHint(getString(R.string.Search));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    if (contactFragment != null) {
                        ((ContactSelectFragment) contactFragment).filterContacts(newText);
                    }
                    return true;
                }
            });

            searchMenuItem.setChecked(true);
            searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    if (contactFragment != null) {
                        ((ContactSelectFragment) contactFragment).setSearchExpanded(true);
                    }
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    if (contactFragment != null) {
                        ((ContactSelectFragment) contactFragment).setSearchExpanded(false);
                    }
                    return true;
                }
            });
        } else if (fragment instanceof SelectChannelFragment) {
            // New-client mode shows the original icon when inviting and ic_close otherwise; a
            // channel opened from the contact picker always restores the original icon.
            if (newClientMode) {
                toolbar.setTitle(R.string.Confirm_Details);
                if (inviteMode) {
                    toolbar.setNavigationIcon(navigationIcon);
                } else {
                    toolbar.setNavigationIcon(R.drawable.ic_close);
                }
            } else {
                toolbar.setTitle(R.string.Select_Conversation);
                toolbar.setNavigationIcon(navigationIcon);
            }
            this.getMenuInflater().inflate(R.menu.menu_create_channel, menu);
            createMenuItem = menu.findItem(R.id.menu_item_create);
            createActionView = createMenuItem.getActionView();

            // Create stays disabled until the fragment reports a complete selection through
            // onSelectionChanged.
            setCreateEnabled(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home goes straight to the framework back handling rather than the goBack override, and
        // is consumed here.
        if (id == android.R.id.home) {
            super.onBackPressed();
            return true;
        }
        if (id == R.id.menu_item_create) {
            showCreateProgress();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Same path as the system back button, so both follow goBack's back stack count rule.
     */
    private void onNavigationClick(View view) {
        goBack();
    }

    /**
     * Routes system back through goBack's back stack count rule instead of the default fragment
     * pop.
     */
    @Override
    public void onBackPressed() {
        goBack();
    }

}
