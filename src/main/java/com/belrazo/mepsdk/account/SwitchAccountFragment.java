/*
 * Shows the user's accounts in a list and lets them switch to one, log one out, log back in to one
 * or add a new one. A view model shared with the host activity holds the data; `onStart` attaches
 * observers for the account list, status updates, logout and switch results and session events,
 * requests the list and starts a status refresh every 10 seconds, and `onStop` undoes each of
 * these. The adapter is built in `onViewCreated`, before `onStart`, so every observer and the
 * unread-count receiver can use it. Tapping a row picks an action from the account's status:
 * switch, show a session-expired dialog, or show a logged-out prompt.
 */
package com.belrazo.mepsdk.account;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.binder.model.AccountEntity;
import app.callback.Callback;
import app.account.Refreshable;
import app.deeplink.LoginNavigator;
import app.util.ActivityTask;
import app.util.TaskQueue;
import app.util.UrlOpener;
import resource.Resource;

import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;
import com.blankj.utilcode.util.ThreadUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

import core.AppContext;

/**
 * Fragment holding the account list, its dialogs and its menus; all account data comes through the
 * observers attached in `onStart`.
 */
public class SwitchAccountFragment extends BaseFragment {

    /**
     * Scoped to the host activity in `onCreate`, so other fragments of that activity see the same
     * LiveData and results.
     */
    private MultiAccountViewModel viewModel;
    private RecyclerView accountRecyclerView;
    /**
     * Created in `onViewCreated`; the observers and the receiver use it without a null check.
     */
    private AccountAdapter adapter;

    /**
     * Kept so `onDestroy` can close the dialog if it is still on screen when the fragment goes
     * away.
     */
    private AlertDialog sessionExpiredDialog;
    /**
     * Handle to the periodic refresh; each `onStart` replaces it and `onStop` passes it to
     * `ThreadUtils.cancel`.
     */
    private ThreadUtils.Task<Void> refreshTask;

    /**
     * Opens the login screen for a result, using the caller's context to build the intent.
     */
    private static void startAddAccount(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(LoginNavigator.createLoginIntent(fragment.getContext()), requestCode);
    }

    /**
     * Returns the first account whose `isMyself` is true, or null when the list is null, empty or
     * has no such entry; the adapter uses the result as its selected row.
     */
    private AccountEntity findMyself(List<AccountEntity> accounts) {
        if (accounts != null) {
            for (AccountEntity accountEntity : accounts) {
                if (accountEntity.isMyself()) {
                    return accountEntity;
                }
            }
        }
        return null;
    }

    /**
     * Closes the dialog first, then starts login for the expired account's domain with the flag
     * set to true.
     */
    private static void onLogInAgainClicked(Context context, AccountEntity account,
                                            DialogInterface dialog, int which) {
        Log.d("SwitchAccountFragment", "showSessionExpiredDialog: click positive button");
        dialog.dismiss();
        LoginNavigator.startLoginWithDomain(context, account.getDomain(), true);
    }

    private static void onDismissSessionClicked(DialogInterface dialog, int which) {
        Log.d("SwitchAccountFragment", "showSessionExpiredDialog: click negative button");
        dialog.dismiss();
    }

    /**
     * The dialog is not cancelable, so it only goes away through Log In, Dismiss or `onDestroy`;
     * the title includes the account name.
     */
    private void showSessionExpiredDialog(Context context, AccountEntity account) {
        final ColoredAlertDialogBuilder dialogBuilder = new ColoredAlertDialogBuilder(context);
        dialogBuilder.setTitle(AppContext.formatString(R.string.Brand_name_Session_expired,
                account.getAccountName()))
                .setMessage(AppContext.getString(R.string.To_continue_please_log_in_again))
                .setPositiveButton(AppContext.getString(R.string.Log_In), (dialog, which) -> onLogInAgainClicked(context, account, dialog,
                        which))
                .setNegativeButton(AppContext.getString(R.string.Dismiss), (dialog, which) -> onDismissSessionClicked(dialog,
                        which))
                .setCancelable(false);
        sessionExpiredDialog = dialogBuilder.show();
        sessionExpiredDialog.setOnDismissListener(dialog -> onDialogDismissed(dialog));
        Log.d("SwitchAccountFragment", "showSessionExpiredDialog: expired for {}...",
                account.getDomain());
    }

    private static void onDialogDismissed(DialogInterface dialog) {

    }

    /**
     * Host and domain are read before the dialog is built, and the lambdas capture them. The three
     * handlers start login for the domain, open the host URL, or log the account out through the
     * view model.
     */
    private void promptLogin(AccountEntity account) {
        String url = account.getHost();
        String domain = account.getDomain();
        AccountManager.getInstance().showAccountLoggedOutDialog2(getContext(), account,
                (dialog, which) -> openAccountSession(domain, dialog, which),
                (dialog, which) -> openAccountUrl(url, dialog, which),
                (dialog, which) -> logOutAccount(account, dialog, which),
                null);
    }

    private void openAccountSession(String domain, DialogInterface dialog, int which) {
        LoginNavigator.startLoginWithDomain(getContext(), domain, true);
    }

    private void openAccountUrl(String url, DialogInterface dialog, int which) {
        UrlOpener.open(getContext(), url, null, null);
    }

    private void logOutAccount(AccountEntity account, DialogInterface dialog, int which) {
        viewModel.logoutAccount3(account);
    }

    /**
     * Replaces the whole list, recomputes the selected row from the `isMyself` entry and rebinds
     * every row; a null resource is ignored.
     */
    private final Observer<Resource<List<AccountEntity>>> accountsObserver = resource -> {
        if (resource != null) {
            List<AccountEntity> data = resource.getData();
            adapter.setAccounts(data);
            adapter.setSelectedAccount(findMyself(data));
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Only the positive button logs the account out; Cancel just closes the dialog.
     */
    private void showLogOutConfirm(final AccountEntity account) {
        final ColoredAlertDialogBuilder dialogBuilder = new ColoredAlertDialogBuilder(getContext());
        dialogBuilder.setMessage(R.string.Are_you_sure_you_want_to_log_out)
                .setPositiveButton(R.string.Log_Out, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        viewModel.logoutAccount3(account);
                    }
                })
                .setNegativeButton(R.string.Cancel, null);
        final AlertDialog dialog = dialogBuilder.show();
        // Buttons are colored after `show()`, because `AlertDialog.getButton` returns them only
        // once the dialog has been created.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(AppContext.getColor(R.color.mxColorDanger));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(MaterialColors.getColor(requireContext(), R.attr.colorPrimary, 0));
        // From Android Q on, force-dark is turned off for the negative button so the primary color
        // set above is kept in dark mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setForceDarkAllowed(false);
        }
    }

    /**
     * Reacts only to COMPLETED updates and rebinds just the one row; a negative position from
     * `getPosition` means the account is not listed, so nothing is redrawn.
     */
    private final Observer<Resource<AccountEntity>> accountUpdateObserver = new Observer<Resource<AccountEntity>>() {
        @Override
        public void onChanged(@Nullable Resource<AccountEntity> resource) {
            if (resource != null) {
                if (resource.getStatus() == Resource.ResourceStatus.COMPLETED) {
                    AccountEntity account = resource.getData();
                    int position = adapter.getPosition(account);
                    Log.v("SwitchAccountFragment", "Update account: {}, position: {}", account, position);
                    if (position >= 0) {
                        adapter.notifyItemChanged(position);
                    }
                }
            }
        }
    };

    /**
     * Tracks the logout request: progress shows while REQUESTING, and on COMPLETED the logged-out
     * account is removed and the whole list rebound. FAILED only hides the progress.
     */
    private final Observer<Resource<AccountEntity>> accountLoadObserver = new Observer<Resource<AccountEntity>>() {
        @Override
        public void onChanged(@Nullable final Resource<AccountEntity> resource) {
            if (resource != null) {
                Resource.ResourceStatus status = resource.getStatus();
                if (status == Resource.ResourceStatus.REQUESTING) {
                    showProgress();
                } else if (status == Resource.ResourceStatus.COMPLETED) {
                    hideProgress();
                    adapter.removeAccount(resource.getData());
                    adapter.notifyDataSetChanged();
                } else if (status == Resource.ResourceStatus.FAILED) {
                    hideProgress();
                }
            }
        }
    };

    /**
     * On COMPLETED only the rows whose selection changed are redrawn. For example, if the
     * selection moves from index 0 to index 2, rows 0 and 2 are rebound and the rest stay as they
     * are. Afterwards the MEP window is shown on the host activity.
     */
    private final Observer<Resource<AccountEntity>> accountSwitchObserver = new Observer<Resource<AccountEntity>>() {
        @Override
        public void onChanged(@Nullable Resource<AccountEntity> resource) {
            if (resource != null) {
                Resource.ResourceStatus status = resource.getStatus();
                if (status == Resource.ResourceStatus.REQUESTING) {
                    AccountManager.getInstance().showSwitchingSnackbar(getHostActivity());
                } else if (status == Resource.ResourceStatus.COMPLETED) {

                    int oldIdx = adapter.getSelectedPosition();
                    adapter.setSelectedAccount(resource.getData());
                    int newIdx = adapter.getSelectedPosition();

                    // Update UI for the previous and the new current account.
                    if (oldIdx != -1) {
                        adapter.notifyItemChanged(oldIdx);
                    }
                    if (newIdx != -1) {
                        adapter.notifyItemChanged(newIdx);
                    }

                    hideProgress();
                    MepClientInternal.showMEPWindow(getHostActivity());
                } else if (status == Resource.ResourceStatus.FAILED) {
                    hideProgress();
                }
            }
        }
    };

    /**
     * SWITCHED and LOGGEDOUT post the snackbar through the task queue, which supplies an activity
     * when it runs; DELETED shows it on the host activity at once. In each case the event is then
     * replaced with IDLE. LiveData hands its last value to each new observer, so without the reset
     * the snackbar would appear again on every `onStart`.
     */
    private final Observer<AccountEvent> sessionEventObserver = new Observer<AccountEvent>() {
        @Override
        public void onChanged(@Nullable final AccountEvent event) {
            if (event != null) {
                AccountEvent.EventType type = event.getType();
                if (type == AccountEvent.EventType.SWITCHED ||
                        type == AccountEvent.EventType.LOGGEDOUT) {
                    TaskQueue.getInstance().post(new ActivityTask() {
                        @Override
                        public void run(Activity activity) {
                            AccountManager.getInstance().showLoggedOutSnackbar(activity, event.getAccount());
                        }
                    });

                    if (viewModel != null) {
                        viewModel.getAccountEvent().setValue(new AccountEvent(event.getAccount(), AccountEvent.EventType.IDLE));
                    }
                } else if (type == AccountEvent.EventType.DELETED) {
                    AccountManager.getInstance().showLoggedOutSnackbar(getHostActivity(), event.getAccount());

                    if (viewModel != null) {
                        viewModel.getAccountEvent().setValue(new AccountEvent(event.getAccount(), AccountEvent.EventType.IDLE));
                    }
                }
            }
        }
    };

    /**
     * An unread-count broadcast rebinds only the selected row; nothing happens when no row is
     * selected (-1).
     */
    private final BroadcastReceiver unreadCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.belrazo.ACTION_UNREAD_COUNT_UPDATED".equals(intent.getAction())) {
                int oldIdx = adapter.getSelectedPosition();
                if (oldIdx != -1) {
                    adapter.notifyItemChanged(oldIdx);
                }
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_switch_account, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Getting the view model here, before any view exists, means it is ready for `onStart` and
        // for the click handlers made in `onViewCreated`.
        viewModel = ViewModelProviders.of(getHostActivity()).get(MultiAccountViewModel.class);
    }

    public static SwitchAccountFragment newInstance() {
        return new SwitchAccountFragment();
    }

    /**
     * Does nothing when the context or account is null. Otherwise it reads the account's group
     * object first and shows the session-expired dialog whether that read succeeds or fails; an
     * error is only logged.
     */
    private void checkSessionExpired(Context context, final AccountEntity account) {
        Log.d("SwitchAccountFragment", "showSessionExpiredDialog: a={}", account);
        if (context == null) {
            Log.w("SwitchAccountFragment", "showSessionExpiredDialog: invalid context!");
            return;
        }
        if (account != null) {
            final Runnable showDialog = () -> showSessionExpiredDialog(context, account);
            account.readGroupObject(new Callback<Void>() {
                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e("SwitchAccountFragment", "readGroupObject: errorCode={}, message={}",
                            errorCode, errorMessage);
                    showDialog.run();
                }

                @Override
                public void onCompleted(Void data) {
                    showDialog.run();
                }
            });
        } else {
            Log.w("SwitchAccountFragment", "showSessionExpiredDialog: invalid account!");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Cast to the adapter-view menu info type; its `position` picks the account in the
        // adapter.
        AdapterView.AdapterContextMenuInfo contextMenuInfo =
                (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (id == MENU_LOGOUT) {
            showLogOutConfirm(adapter.getAccount(contextMenuInfo.position));
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Resources rs = getResources();
        // The Edit label is upper-cased and colored in the theme's primary color over its full
        // length, then shown in the action bar.
        final SpannableString s = new SpannableString(rs.getString(R.string.Edit).toUpperCase());
        s.setSpan(new ForegroundColorSpan(MaterialColors.getColor(requireContext(), R.attr.colorPrimary, 0)), 0, s.length(), 0);
        menu.add(0, MENU_EDIT, 0, s).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Menu item ids: Edit in the options menu and Log Out in the row context menu;
     * `onContextItemSelected` and `onOptionsItemSelected` compare against them.
     */
    private final static int MENU_EDIT = 1;
    private final static int MENU_LOGOUT = 2;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog from outliving the fragment, and clearing the field
        // drops the reference.
        if (sessionExpiredDialog != null && sessionExpiredDialog.isShowing()) {
            sessionExpiredDialog.dismiss();
            sessionExpiredDialog = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up arrow acts like Back; Edit asks the host to refresh, and only does so when the
        // host implements `Refreshable`.
        if (id == android.R.id.home) {
            if (getHostActivity() != null) {
                getHostActivity().onBackPressed();
            }
        } else if (id == MENU_EDIT) {
            if ((getHostActivity() instanceof Refreshable)) {
                ((Refreshable) getHostActivity()).refresh();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Every observer uses the fragment as its lifecycle owner and is also removed in `onStop`,
        // so updates reach it only between start and stop.
        viewModel.getAccountList().observe(this, accountsObserver);
        viewModel.getAccountStatus().observe(this, accountUpdateObserver);
        viewModel.getLogoutResult().observe(this, accountLoadObserver);
        viewModel.getSwitchResult().observe(this, accountSwitchObserver);
        viewModel.getAccountEvent().observe(this, sessionEventObserver);

        // Starts the list load whose result reaches `accountsObserver`.
        viewModel.retrieveAccountList2();

        // Local broadcast only; the same action string is checked again in `onReceive`.
        IntentFilter unreadCountFilter = new IntentFilter("com.belrazo.ACTION_UNREAD_COUNT_UPDATED");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(unreadCountReceiver,
                unreadCountFilter);

        // Periodically re-query the account status while visible.
        ThreadUtils.executeByCpuAtFixRate(refreshTask = new ThreadUtils.Task<Void>() {
            @Override
            public Void doInBackground() throws Throwable {
                return null;
            }

            @Override
            public void onSuccess(Void v) {
                viewModel.queryAccountStatus3(true);
            }

            @Override
            public void onFail(Throwable error) {
            }

            @Override
            public void onCancel() {
            }
        }, 10, TimeUnit.SECONDS);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Matches the registration in `onStart`, so the receiver is active only while the fragment
        // is started.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(unreadCountReceiver);
        viewModel.getAccountList().removeObservers(this);
        viewModel.getAccountStatus().removeObservers(this);
        viewModel.getLogoutResult().removeObservers(this);
        viewModel.getSwitchResult().removeObservers(this);
        viewModel.getAccountEvent().removeObservers(this);

        // Stops further status queries once the fragment is no longer visible.
        ThreadUtils.cancel(refreshTask);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host is cast to `AppCompatActivity` so the fragment's toolbar can become the action
        // bar. The options menu is enabled only when an action bar results.
        AppCompatActivity activity = ((AppCompatActivity)getHostActivity());
        if(null !=activity){
            activity.setSupportActionBar((Toolbar) view.findViewById(R.id.toolbar_switch_account));
            ActionBar actionBar = activity.getSupportActionBar();
            if(null != actionBar) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }

        accountRecyclerView = view.findViewById(R.id.recyclerview_switch_account_account_list);

        adapter = new AccountAdapter(getContext(), null, new AccountAdapter.AccountActionListener() {
            @Override
            public void onAccountSelected(final AccountEntity account, int position) {
                // Taps are ignored while a switch is still REQUESTING, which keeps two switches
                // from overlapping.
                Resource<AccountEntity> res = viewModel.getSwitchResult().getValue();
                if (res != null && res.getStatus() == Resource.ResourceStatus.REQUESTING) {
                    return;
                }

                AccountEntity.AccountStatus status = account.getStatus();
                if (status == AccountEntity.AccountStatus.LOGGED_IN) {
                    // Tapping the account that is already selected does nothing. For any other
                    // logged-in account, `safeSwitchAccount` runs first, and only its ready
                    // callback tells the view model to switch; the result then arrives at
                    // `accountSwitchObserver`.
                    if (!account.equals(adapter.getSelectedAccount())) {
                        MepClientInternal.safeSwitchAccount(SwitchAccountFragment.this.getContext(), account, new MepClientInternal.AccountSwitchListener() {
                            @Override
                            public void onAccountReady(AccountEntity account) {
                                viewModel.switchAccount3(account, true);
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                    }
                } else if (status == AccountEntity.AccountStatus.LOGGED_OUT) {
                    // A logged-out account whose domain session timed out gets the session-expired
                    // dialog; any other logged-out account, and any other status, gets the
                    // logged-out prompt.
                    if (AccountManager.isSessionTimedOut(account.getDomain())) {
                        checkSessionExpired(getContext(), account);
                    } else {
                        promptLogin(account);
                    }
                } else {
                    promptLogin(account);
                }
            }

            @Override
            public void onLogoutRequested(AccountEntity account, int position) {
                showLogOutConfirm(account);
            }
        });

        accountRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        accountRecyclerView.setNestedScrollingEnabled(false);
        // A long press on the list adds a red Log Out item; choosing it is handled in
        // `onContextItemSelected`.
        accountRecyclerView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                Resources rs = getResources();
                final SpannableString s = new SpannableString(rs.getString(R.string.Log_Out));
                s.setSpan(new ForegroundColorSpan(rs.getColor(R.color.mxColorDanger)), 0, s.length(), 0);
                menu.add(0, MENU_LOGOUT, 0, s);
            }
        });
        ((SimpleItemAnimator) accountRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        accountRecyclerView.setAdapter(adapter);
        View newView = view.findViewById(R.id.layout_switch_account_add_account);
        newView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add-account row opens login with request code 0.
                startAddAccount(SwitchAccountFragment.this, 0);
            }
        });
    }
}
