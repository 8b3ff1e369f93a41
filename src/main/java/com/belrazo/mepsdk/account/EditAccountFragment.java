/*
 * Screen that lists accounts in edit mode so the user can log one out. onStart attaches four
 * observers to MultiAccountViewModel LiveData and requests the account list, and onStop detaches
 * them, so updates arrive only while the screen is started. A logout runs from the options button
 * to the popup, then onLogoutRequested, a confirm dialog and logoutAccount3. The logout result
 * toggles progress and removes the account from the adapter. Account events show a logged-out
 * snackbar and are then reset to IDLE.
 */
package com.belrazo.mepsdk.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.R;

import resource.Resource;

import app.binder.model.AccountEntity;

import app.util.ActivityTask;
import app.util.TaskQueue;

import core.AppContext;

import java.util.List;

/**
 * Edit accounts.
 */

public class EditAccountFragment extends BaseFragment {
    /**
     * Scoped to this fragment in onCreate; every observer and the dialog depend on it.
     */
    private MultiAccountViewModel viewModel;
    private RecyclerView recyclerView;
    /**
     * Built in onViewCreated, which runs before onStart registers the observers that use it.
     */
    private AccountAdapter adapter;

    /**
     * Replaces the whole list on every update; null data leaves the adapter empty.
     */
    private final Observer<Resource<List<AccountEntity>>> accountsObserver = new Observer<Resource<List<AccountEntity>>>() {
        @Override
        public void onChanged(@Nullable Resource<List<AccountEntity>> res) {
            if (res != null) {
                List<AccountEntity> accounts = res.getData();
                adapter.setAccounts(accounts);
                adapter.notifyDataSetChanged();
            }
        }
    };

    private final Observer<Resource<AccountEntity>> progressObserver = new Observer<Resource<AccountEntity>>() {
        @Override
        public void onChanged(@Nullable Resource<AccountEntity> res) {
            if (res != null) {
                Resource.Status status = res.getStatus();
                if (status == Resource.Status.REQUESTING) {
                    showProgress();
                } else if (status == Resource.Status.COMPLETED) {
                    hideProgress();
                    // The adapter does not notify on removal, so the next line redraws the rows.
                    adapter.removeAccount(res.getData());
                    adapter.notifyDataSetChanged();
                } else if (status == Resource.Status.FAILED) {
                    // A failed logout only hides progress and leaves the list unchanged.
                    hideProgress();

                }
            }
        }
    };

    private final Observer<Resource<AccountEntity>> selectionObserver = new Observer<Resource<AccountEntity>>() {
        @Override
        public void onChanged(@Nullable Resource<AccountEntity> res) {
            if (res != null) {
                Resource.Status status = res.getStatus();
                if (status == Resource.Status.REQUESTING) {
                    showProgress();
                } else if (status == Resource.Status.COMPLETED) {
                    // A finished switch marks the new account, redraws, and then opens the MEP
                    // window for the host activity.
                    adapter.setSelectedAccount(res.getData());
                    adapter.notifyDataSetChanged();
                    hideProgress();
                    MepClientInternal.showMEPWindow(getHostActivity());
                } else if (status == Resource.Status.FAILED) {
                    hideProgress();
                }
            }
        }
    };

    private final Observer<AccountEvent> eventObserver = new Observer<AccountEvent>() {
        @Override
        public void onChanged(@Nullable final AccountEvent event) {
            if (event != null) {
                AccountEvent.EventType type = event.getType();
                if (type == AccountEvent.EventType.SWITCHED ||
                        type == AccountEvent.EventType.LOGGEDOUT) {
                    // Run once an activity is available from the queue.
                    TaskQueue.getInstance().enqueue(new ActivityTask() {
                        @Override
                        public void run(Activity activity) {
                            // show message to user;
                            AccountManager.getInstance().showLoggedOutSnackbar(activity, event.getAccount());
                        }
                    });
                    // Reset, so re-observing in the next onStart does not replay the event.
                    viewModel.getAccountEvent().setValue(new AccountEvent(event.getAccount(), AccountEvent.EventType.IDLE));
                } else if (type == AccountEvent.EventType.DELETED) {
                    // A deletion shows the snackbar at once on the current host activity instead
                    // of queuing it, then resets the event in the same way.
                    AccountManager.getInstance().showLoggedOutSnackbar(getHostActivity(), event.getAccount());
                    viewModel.getAccountEvent().setValue(new AccountEvent(event.getAccount(), AccountEvent.EventType.IDLE));
                }
            }
        }
    };

    public static EditAccountFragment newInstance() {
        return new EditAccountFragment();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_account, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ViewModelProviders.of(this) keys the view model to this fragment, so it outlives
        // configuration changes of the fragment.
        viewModel = ViewModelProviders.of(this).get(MultiAccountViewModel.class);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home item triggers a back press but still falls through to the superclass handler.
        if (id == android.R.id.home) {
            if (getHostActivity() != null) {
                getHostActivity().onBackPressed();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // LiveData sends its current value to a newly added observer, which is why the event
        // observer resets the event to IDLE after handling it.
        viewModel.getAccountList().observe(this, accountsObserver);
        viewModel.getLogoutResult().observe(this, progressObserver);
        viewModel.getSwitchResult().observe(this, selectionObserver);
        viewModel.getAccountEvent().observe(this, eventObserver);
        // Reloads the account list on every start.
        viewModel.retrieveAccountList2();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with the registrations in onStart, so a new start/stop cycle never stacks
        // duplicate observers.
        viewModel.getAccountList().removeObservers(this);
        viewModel.getLogoutResult().removeObservers(this);
        viewModel.getSwitchResult().removeObservers(this);
        viewModel.getAccountEvent().removeObservers(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Toolbar navigation is wired only when a host activity is present.
        AppCompatActivity activity = (AppCompatActivity) getHostActivity();
        if (activity != null) {
            Toolbar toolbar = view.findViewById(R.id.toolbar_edit_account);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getHostActivity() != null) {
                        getHostActivity().onBackPressed();
                    }
                }
            });
        }
        recyclerView = view.findViewById(R.id.recyclerview_edit_account_account_list);
        // Starts with no accounts until accountsObserver delivers a list. Selecting an account
        // does nothing on this screen.
        adapter = new AccountAdapter(getContext(), null, new AccountAdapter.AccountActionListener() {
            @Override
            public void onLogoutRequested(AccountEntity account, int position) {
                showLogoutConfirm(account);
            }

            @Override
            public void onAccountSelected(AccountEntity account, int position) {

            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(adapter);
        // Switches the adapter out of its default normal mode, which also triggers a rebind.
        adapter.setEditMode(true);
    }


    /**
     * Asks for confirmation. Only the positive button starts the logout; the negative button has a
     * null listener and just dismisses.
     */
    private void showLogoutConfirm(AccountEntity account) {
        ColoredAlertDialogBuilder builder = new ColoredAlertDialogBuilder(getContext());
        builder.setMessage(R.string.Are_you_sure_you_want_to_log_out)
                .setPositiveButton(R.string.Log_Out, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        viewModel.logoutAccount3(account);
                    }
                })
                .setNegativeButton(R.string.Cancel, null);
        // The dialog's buttons exist only after show(), so the colors are applied afterwards.
        AlertDialog dialog = builder.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(AppContext.getColor(R.color.mxColorDanger));

        // Uses 0 as the color if the theme has no colorPrimary attribute.
        int textColor = MaterialColors.getColor(requireContext(), R.attr.colorPrimary, 0);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(textColor);
        // setForceDarkAllowed exists from API 29; turning it off keeps the system's force-dark
        // rendering from changing the cancel color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setForceDarkAllowed(false);
        }
    }
}
