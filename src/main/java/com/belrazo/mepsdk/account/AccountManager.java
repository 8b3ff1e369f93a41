/*
 * Keeps the list of accounts supplied by an AccountListInteractor and drives adding, deleting,
 * logging out of and switching between them, reporting each outcome through Callback and listener
 * interfaces. Per-domain state lives in shared preferences under "<domain>.last_active_ts" and
 * "<domain>.session_timeout"; adding, deleting and finishing a switch clear the flag and refresh
 * or remove the timestamp. A switch runs switchAccount2, then doSwitchAccount, which sets up the
 * domain and waits on a profile listener or a ConnectionObserver before finishSwitchAccount stores
 * the base domain and recomputes lastAccount. Logging out deletes the account and, when it was
 * lastAccount, finds the next logged-in account through queryLoggedInAccount2 and switches to it.
 * Multi-step operations are chained through nested callbacks rather than return values.
 */
package com.belrazo.mepsdk.account;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.mepsdk.MepClient;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

import app.binder.model.AccountEntity;
import app.callback.AccountListInteractor;
import app.callback.BinderController;
import app.callback.BinderManager;
import app.callback.Callback;
import app.callback.ProfileInteractorImpl;
import app.util.ConnectionObserver;
import app.util.SharedPrefsUtils;
import app.util.SnackbarUtil;
import config.AppConfig;
import startup.StartupAction;
import core.AppContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Singleton reached through getInstance, so fields such as lastAccount, dialog, syncListener and
 * pendingConnection are shared by every caller in the process.
 */
public class AccountManager {

    private static final String TAG = "AccountManager";

    /**
     * Fallback session length in seconds, used by getSessionExpiredInterval when an account's
     * getPrimaryId() is 0. It stays 0 until something assigns it, and a 0 interval makes any
     * stored last-active timestamp count as expired in isSessionExpired.
     */
    public static long defaultSessionTimeout;

    /**
     * Called from onAccountDeleted with the removed account's domain after each successful
     * deletion, whichever listener outcome that deletion produced.
     */
    public interface DomainRemovedListener {
        void onDomainRemoved(String domain);
    }

    /**
     * Outcome of deleting or logging out an account: onLastAccountRemoved when no accounts remain
     * or no other logged-in account can be switched to, onAccountReplaced after switching to the
     * next account, onOtherAccountRemoved when the removed account was not lastAccount, and
     * onError for a failed delete or switch.
     */
    public interface AccountOperationListener {
        void onLastAccountRemoved(AccountEntity removed);

        void onAccountReplaced(AccountEntity removed, AccountEntity newAcct);

        void onOtherAccountRemoved(AccountEntity removed);

        void onError(int errorCode, String message);
    }

    /**
     * Outcomes of handleAllAccountState2. Every callback hands back the processed list, which the
     * caller passes to the next handleAllAccountState2 call so that accounts already checked are
     * skipped.
     */
    public interface AccountListSyncListener {
        void onLastAccountHandled(AccountEntity lastHandledAccount, List<AccountEntity> processedAccountList);

        void onOtherAccountHandled(AccountEntity otherHandledAccount, List<AccountEntity> processedAccountList);

        void onAccountReplacedHandled(AccountEntity removed, AccountEntity newAcct, List<AccountEntity> processedAccountList);

        void onError(int errorCode, String message);
    }

    /**
     * loggingOut is set by logoutAccount2, and nothing in this class sets it back; switching
     * changes only through setSwitching. Both are atomic, so reads on other threads see the latest
     * write.
     */
    private final AtomicBoolean loggingOut = new AtomicBoolean(false);
    private final AtomicBoolean switching = new AtomicBoolean(false);
    /**
     * Last dialog from showAccountLoggedOutDialog2, kept so that a new call can dismiss one that
     * is still showing; showAccountDeletedDialog does not store its dialog here.
     */
    private AlertDialog dialog;
    private DomainRemovedListener removalListener;
    /**
     * Listener for the handleAllAccountState2 chain. It is replaced whenever a call passes a
     * non-null listener, reused by the recursive calls that pass null, and cleared when no
     * unprocessed account remains.
     */
    private AccountListSyncListener syncListener;

    /**
     * Observer created by the non-manual path of doSwitchAccount. It is package-private because
     * ConnectionChangeListener unregisters it through the manager; cancelPendingConnection also
     * drops it.
     */
    ConnectionObserver pendingConnection;

    /**
     * Account whose domain matched the chat client's base domain at the last
     * updateCurrentAccount2. onAccountDeleted compares against it to tell whether the removed
     * account was the current one, and doSwitchAccount refreshes its timestamp before switching
     * away.
     */
    private AccountEntity lastAccount;

    /**
     * Source of the account list; every lookup here calls getBinders() again instead of caching
     * the result.
     */
    private final BinderManager interactor;

    /**
     * Holder idiom: the JVM creates the instance when getInstance first touches this class, and
     * class initialisation runs once, so concurrent first calls get the same object.
     */
    private static class InstanceHolder {
        public static final AccountManager instance = new AccountManager();
    }

    private AccountManager() {
        interactor = new AccountListInteractor();
    }

    public static AccountManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Creates the binder, then clears the new account's session-timeout flag, stamps it active now
     * and loads its group object before reporting. If that load fails, callback receives the error
     * even though the binder was already created.
     */
    public void addAccount2(AccountEntity.AccountInfo account, Callback<AccountEntity> callback) {
        Log.d(TAG, "addAccount()");
        interactor.createBinder(account, new Callback<AccountEntity>() {
            @Override
            public void onCompleted(AccountEntity acct) {
                Log.d(TAG, "addAccount() onCompleted");
                removeSessionTimeout(acct.getDomain());
                setLastActiveTimestamp(acct.getDomain(), System.currentTimeMillis());
                acct.readGroupObject(new Callback<Void>() {
                    @Override
                    public void onCompleted(Void aVoid) {
                        if (callback != null) {
                            callback.onCompleted(acct);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        if (callback != null) {
                            callback.onError(errorCode, errorMessage);
                        }
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "addAccount() onError, errorCode={}, message={}", errorCode, errorMessage);
                if (callback != null) {
                    callback.onError(errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * A null account only logs and returns, so callback is never called. The group object is read
     * first, but deletion goes ahead whether that read succeeds or fails.
     */
    public void deleteAccount2(AccountEntity account, final Callback<Void> callback) {
        Log.d(TAG, "deleteAccount(), account={}", account);
        if (account == null) {
            Log.w(TAG, "deleteAccount() account is invalid.");
            return;
        }
        account.readGroupObject(new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                doDeleteAccount2(account, callback);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                doDeleteAccount2(account, callback);
            }
        });
    }

    /**
     * Runs interactor.updateBinder for the account. The "<domain>.session_timeout" and
     * "<domain>.last_active_ts" entries are removed only on success, so a failure leaves them in
     * place.
     */
    private void doDeleteAccount2(AccountEntity account, final Callback<Void> callback) {
        Log.v(TAG, "doDeleteAccount()");
        interactor.updateBinder(account, new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.d(TAG, "deleteAccount() onCompleted");
                removeSessionTimeout(account.getDomain());
                SharedPrefsUtils.remove(AppContext.getContext(), String.format("%s.last_active_ts", account.getDomain()));
                if (callback != null) {
                    callback.onCompleted(aVoid);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "deleteAccount() onError, errorCode={}, message={}", errorCode, errorMessage);
                if (callback != null) {
                    callback.onError(errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * Dismisses any dialog still showing from an earlier call, then shows a non-cancelable dialog.
     * The user must pick Log In, Contact Support or Dismiss, and each button is routed to its own
     * listener.
     */
    public void showAccountLoggedOutDialog2(Context context, AccountEntity account, DialogInterface.OnClickListener okListener,
                                           DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener dismissListener,
                                           DialogInterface.OnDismissListener listener) {
        Log.d(TAG, "showAccountLoggedOutDialog(), context={}", context);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        final String accountName = account.getAccountName();
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context)
                .setTitle(context.getString(R.string.Brand_Name_Account_Logged_Out, accountName))
                .setMessage(R.string.Please_log_in_to_continue_Contact_Support_if_you_feel_this_is_in_error)
                .setPositiveButton(R.string.Log_In, okListener)
                .setNegativeButton(R.string.Contact_Support, cancelListener)
                .setNeutralButton(R.string.Dismiss, dismissListener)
                .setCancelable(false);
        dialog = builder.show();
        // The dismiss listener is attached to the shown AlertDialog, so it runs after any of the
        // three buttons closes it.
        dialog.setOnDismissListener(listener);
    }

    /**
     * Returns null when activity is null. Otherwise it shows the switching snackbar in the
     * activity's snackbar_holder view, or in the content root when the layout has none, and
     * returns it so the caller can dismiss it.
     */
    public Snackbar showSwitchingSnackbar(Activity activity) {
        if (activity == null) {
            return null;
        }

        View container = activity.findViewById(R.id.snackbar_holder);
        if (container == null) {
            container = activity.findViewById(android.R.id.content);
        }
        Snackbar snackbar = SnackbarUtil.createSnackbar(container.getContext(), container,
                AppContext.getString(R.string.switching), 0, true);
        snackbar.show();
        return snackbar;
    }

    /**
     * Checks accounts one at a time in list order, starting each check only after the previous one
     * completes. It returns the first account with no session-timeout flag and status LOGGED_IN,
     * skipping the own account when excludeMe is true. It reports null when the list is empty or
     * none qualifies. Example: with A (logged out), B (myself) and C (logged in) and excludeMe
     * true, A and B are skipped and C is returned.
     */
    public void queryLoggedInAccount2(final Callback<AccountEntity> callback, final boolean excludeMe) {
        final List<AccountEntity> accountList = interactor.getBinders();
        final ListIterator<AccountEntity> iterator = accountList.listIterator();
        Log.d(TAG, "queryLoggedInAccount(), account list size = {}, excludeMe={}", accountList.size(), excludeMe);
        if (iterator.hasNext()) {
            AccountEntity acct = iterator.next();
            iterator.remove();
            checkAccountStatus(acct, new Callback<AccountEntity>() {
                @Override
                public void onCompleted(AccountEntity accountEntity) {
                    // An account flagged as timed out arrives here unqueried from
                    // checkAccountStatus and fails this check.
                    boolean sessionTimeout = isSessionTimedOut(accountEntity.getDomain());
                    Log.v(TAG, "queryLoggedInAccount() omCompleted, account={}, state={}, isSessionTimeout={}",
                            accountEntity, accountEntity.getStatus(), sessionTimeout);
                    if (!sessionTimeout && accountEntity.getStatus() == AccountEntity.AccountStatus.LOGGED_IN) {
                        if (!(excludeMe && accountEntity.isMyself())) {
                            if (callback != null) {
                                callback.onCompleted(accountEntity);
                            }
                            return;
                        }
                    }
                    if (iterator.hasNext()) {
                        AccountEntity acct = iterator.next();
                        iterator.remove();
                        // Passing this same callback for the next account is what carries the loop
                        // across asynchronous completions.
                        checkAccountStatus(acct, this);
                    } else {
                        // no more accounts available, call onCompleted()
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    }
                }

                // checkAccountStatus and queryAccountStatus2 report every outcome through
                // onCompleted, so this path is not reached from them.
                @Override
                public void onError(int errorCode, String errorMessage) {
                }
            });
        } else {
            // no more accounts available, call onCompleted
            if (callback != null) {
                callback.onCompleted(null);
            }
        }
    }

    /**
     * An account flagged as timed out is reported straight back with the status it already holds,
     * with no server query; any other account goes through queryAccountStatus2.
     */
    private void checkAccountStatus(AccountEntity account, Callback<AccountEntity> callback) {
        if (isSessionTimedOut(account.getDomain())) {
            if (callback != null) {
                callback.onCompleted(account);
            }
        } else {
            queryAccountStatus2(account, callback);
        }
    }

    /**
     * Returns the expiry interval in milliseconds. getPrimaryId() is read as seconds, and 0 falls
     * back to defaultSessionTimeout. Example: 1800 gives 1,800,000; a null account gives 0.
     */
    private static long getSessionExpiredInterval(AccountEntity account) {
        long timeout;
        if (account == null) {
            Log.w(TAG, "readSessionExpiredConfig: invalid account!");
            return 0L;
        }
        timeout = account.getPrimaryId();
        if (timeout == 0) {
            // Use default config value instead.
            timeout = defaultSessionTimeout;
        }
        Log.v(TAG, "readSessionExpiredConfig: interval is {} seconds on {}", timeout, account.getDomain());
        return (timeout * 1000);
    }

    /**
     * Time-based expiry, separate from the stored flag read by isSessionTimedOut. It is true only
     * when a last-active timestamp exists (is not 0) and at least the interval has passed.
     * Example: stored 1,000,000, now 2,900,000, interval 1,800,000 gives an elapsed 1,900,000, so
     * the account has expired. Logged-out and null accounts read 0 and never count as expired.
     */
    public static boolean isSessionExpired(final AccountEntity account) {
        long interval = getSessionExpiredInterval(account);
        long lastActiveTs = getLastActiveTimestamp(account);
        return (lastActiveTs != 0L) && ((System.currentTimeMillis() - lastActiveTs) >= interval);
    }

    /**
     * Reads "<domain>.last_active_ts", defaulting to 0. Logged-out and null accounts return 0
     * without reading it.
     */
    public static long getLastActiveTimestamp(AccountEntity account) {
        long lastActiveTs;
        if (account == null) {
            Log.w(TAG, "getLastActiveTimestamp: invalid account!");
            return 0L;
        }
        if (account.getStatus() == AccountEntity.AccountStatus.LOGGED_OUT) {
            Log.d(TAG, "getLastActiveTimestamp: user logged out");
            return 0L;
        }

        // The current account is in use once the app is ready, so refresh its timestamp to now.
        final String binderId = ChatClientDelegateImpl.getInstance().getBaseDomain();
        // Because of this refresh, isSessionExpired can report the base-domain account as expired
        // only while the app is not ready, or when the interval is 0.
        if (TextUtils.equals(account.getDomain(), binderId) && AppContext.getInstance().isReady()) {
            setLastActiveTimestamp(account.getDomain(), System.currentTimeMillis());
        }

        // The cast expects a Long; in this class the key is written only by
        // setLastActiveTimestamp.
        lastActiveTs = (Long) SharedPrefsUtils.get(AppContext.getContext(),
                String.format("%s.last_active_ts", account.getDomain()), 0L);
        Log.d(TAG, "getLastActiveTimestamp: account={}, lastActiveTs={}", account.getDomain(), lastActiveTs);
        return lastActiveTs;
    }

    /**
     * Null or empty domains are ignored, so nothing is written for them.
     */
    public static void setLastActiveTimestamp(String domain, long lastActiveTs) {
        if (TextUtils.isEmpty(domain)) {
            Log.w(TAG, "setLastActiveTimestamp: invalid domain");
            return;
        }
        Log.d(TAG, "setLastActiveTimestamp: account={}, lastActiveTs={}", domain, lastActiveTs);
        SharedPrefsUtils.put(AppContext.getContext(), String.format("%s.last_active_ts", domain), lastActiveTs);
    }

    public AccountEntity getLastAccount() {
        return lastAccount;
    }

    /**
     * Starts a group-object read with no callback for each account and sets lastAccount to the one
     * matching the chat client's base domain. If none matches, lastAccount keeps its previous
     * value.
     */
    public void updateCurrentAccount2() {
        Log.d(TAG, "updateCurrentAccount()");
        for (AccountEntity entity : interactor.getBinders()) {
            entity.readGroupObject(null);
            if (TextUtils.equals(ChatClientDelegateImpl.getInstance().getBaseDomain(), entity.getDomain())) {
                lastAccount = entity;
            }
        }
    }

    public List<AccountEntity> getAccountList() {
        return interactor.getBinders();
    }

    /**
     * Looks up by MepClientInternal.getBaseDomain2(), while isBaseDomainAccount and
     * updateCurrentAccount2 compare against ChatClientDelegateImpl's base domain.
     */
    public AccountEntity getCurrentAccount() {
        return getAccountByDomain(MepClientInternal.getBaseDomain2());
    }

    /**
     * Returns the first account in list order whose domain equals domain; a null domain or no
     * match gives null.
     */
    public AccountEntity getAccountByDomain(String domain) {
        AccountEntity accountEntity;
        List<AccountEntity> accountList = interactor.getBinders();

        if (domain != null) {
            Iterator<AccountEntity> iterator = accountList.iterator();
            while (iterator.hasNext()) {
                accountEntity = iterator.next();
                if (Objects.equals(accountEntity.getDomain(), domain)) {
                    return accountEntity;
                }
            }
        }
        return null;
    }

    /**
     * Tries each account first for an exact domain match. Only when a secondary domain is
     * configured does it also try an alias: the two fixed hosts map to each other, and otherwise
     * the primary and secondary domains are swapped. Example: with primary "corp.example" and
     * secondary "corp-alt.example", "eu.corp.example" becomes "eu.corp-alt.example". Returns the
     * first account that matches either way.
     */
    public AccountEntity findAccountByDomainOrAlias(String domain) {
        AccountEntity accountEntity;
        List<AccountEntity> accountList = interactor.getBinders();

        String primary = AppConfig.getPrimaryDomain(AppContext.getContext());
        String secondary = AppConfig.getSecondaryDomain(AppContext.getContext());

        Iterator<AccountEntity> iterator = accountList.iterator();
        while (iterator.hasNext()) {
            accountEntity = iterator.next();
            String d = accountEntity.getDomain();
            if (Objects.equals(d, domain)) {
                return accountEntity;
            } else if (!TextUtils.isEmpty(secondary)) {
                final String aliasDomain;
                if (Objects.equals(domain, "host-one.example")) {
                    aliasDomain = "host-two.example";
                } else if (Objects.equals(domain, "host-two.example")) {
                    aliasDomain = "host-one.example";
                } else {
                    // The primary domain is tested first, and String.replace swaps every
                    // occurrence, not only the ending.
                    if (domain.endsWith(primary)) {
                        aliasDomain = domain.replace(primary, secondary);
                    } else if (domain.endsWith(secondary)) {
                        aliasDomain = domain.replace(secondary, primary);
                    } else {
                        aliasDomain = null;
                    }
                }
                if (Objects.equals(d, aliasDomain)) {
                    return accountEntity;
                }
            }
        }

        return null;
    }

    /**
     * Refreshes the account's status. Both success and failure call onCompleted with the same
     * account, so callers never receive onError and cannot tell a failed query from a successful
     * one.
     */
    public void queryAccountStatus2(AccountEntity account, Callback<AccountEntity> callback) {
        Log.d(TAG, "queryAccountStatus(), account={}", account);
        account.queryStatus(new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.d(TAG, "queryAccountStatus() onCompleted");
                if (callback != null) {
                    callback.onCompleted(account);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.w(TAG, "queryAccountStatus() onError, errorCode={}, message={}", errorCode, errorMessage);
                if (callback != null) {
                    callback.onCompleted(account);
                }
            }
        });
    }

    /**
     * Works like queryAccountStatus2 but finds the account by domain; an unknown domain completes
     * with null instead of failing.
     */
    public void queryAccountStatusByDomain(String domain, Callback<AccountEntity> callback) {
        Log.d(TAG, "queryAccountStatus(), domain={}", domain);
        final AccountEntity acct = getAccountByDomain(domain);
        if (acct != null) {
            acct.queryStatus(new Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.d(TAG, "queryAccountStatus() onCompleted");
                    if (callback != null) {
                        callback.onCompleted(acct);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.w(TAG, "queryAccountStatus() onError, errorCode={}, message={}", errorCode, errorMessage);
                    if (callback != null) {
                        callback.onCompleted(acct);
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.onCompleted(null);
            }
        }
    }

    /**
     * May call back twice: first at once with the cached sum from computeTotalBadgeNumber, then
     * with a total from fresh queries. The latch counts every account, and the own account counts
     * down immediately; failed queries add nothing. Example: with 3 accounts, one of them the own
     * account, the latch starts at 3 and drops to 2 in the loop, and the second query to finish
     * reports the sum of both remote badges.
     */
    public void queryTotalInactiveBadgeNumber2(Callback<Integer> callback) {
        final List<AccountEntity> accountList = getAccountList();
        if (callback != null) {
            int cacheTotal = computeTotalBadgeNumber(accountList);
            Log.v(TAG, "queryTotalInactiveBadgeNumber(), cacheTotal={}", cacheTotal);
            callback.onCompleted(cacheTotal);
        }
        if (accountList != null) {
            final AtomicInteger total = new AtomicInteger(0);
            // Only query the remote account's badge number
            final int accountListSize = accountList.size();
            Log.v(TAG, "queryTotalInactiveBadgeNumber(), accountListSize={}", accountListSize);
            if (accountListSize > 1) {
                final CountDownLatch latch = new CountDownLatch(accountListSize);
                for (final AccountEntity account : accountList) {
                    if (!account.isMyself()) {
                        account.queryStatus(new Callback<Void>() {
                            @Override
                            public void onCompleted(Void aVoid) {
                                total.addAndGet(account.getBadgeNum());
                                latch.countDown();
                                Log.v(TAG, "queryTotalInactiveBadgeNumber(), total={}", total.get());
                                // This callback cannot guarantee the sequence the queryStatus() to be done.
                                // After it finished all the sub-tasks, it will return the total number.
                                if (callback != null && latch.getCount() == 0) {
                                    callback.onCompleted(total.get());
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                Log.w(TAG, "queryTotalInactiveBadgeNumber() onError, errorCode={}, message={}", errorCode, errorMessage);
                                latch.countDown();
                                if (callback != null && latch.getCount() == 0) {
                                    callback.onCompleted(total.get());
                                }
                            }
                        });
                    } else {
                        // skip myself.
                        latch.countDown();
                    }
                }
            } else {
                // Complete it immediately if there is no other account.
                if (callback != null) {
                    // With one account or none, the second call reports 0.
                    callback.onCompleted(total.get());
                }
            }
        }
    }

    /**
     * Sums the badge numbers of accounts other than the own one, and only when there are at least
     * two accounts. Example: own 4 and others 2 and 5 give 7; a single account or a null list
     * gives 0.
     */
    public int computeTotalBadgeNumber(List<AccountEntity> accountList) {
        int total = 0;
        // Only query the remote account's badge number
        if (accountList != null && accountList.size() > 1) {
            for (AccountEntity account : accountList) {
                if (!account.isMyself()) {
                    total += account.getBadgeNum();
                }
            }
        }
        return total;
    }

    /**
     * @param processedAccountList should be null for the first calling.
     */
    public void handleAllAccountState2(AccountListSyncListener accountListSyncListener, List<AccountEntity> processedAccountList) {
        // Each call checks one account not yet in processedAccountList, preferring the current
        // account and otherwise taking the first in list order. A flagged or not-logged-out
        // account is added to the processed list and the method recurses. A logged-out account
        // stops the chain and is reported through syncListener; the caller resumes by calling
        // again with the list it received.
        final List<AccountEntity> bindersInMEP = interactor.getBinders();
        if (processedAccountList == null) {
            processedAccountList = new ArrayList<>();
        }
        final List<AccountEntity> mepUnprocessAccountList = new ArrayList<>(bindersInMEP);
        // removeAll matches by AccountEntity.equals, so processed entries must equal the objects
        // that getBinders() returns.
        mepUnprocessAccountList.removeAll(processedAccountList);

        Log.d(TAG, "handleAllAccountState(), accountSize={}, processedListSize={}, unprocessListSize={}",
                bindersInMEP.size(), processedAccountList.size(), mepUnprocessAccountList.size());
        if (accountListSyncListener != null) {
            // reset the sync listener
            syncListener = accountListSyncListener;
        }
        if (mepUnprocessAccountList.size() > 0 && syncListener != null) {
            AccountEntity handleAccount;
            AccountEntity currentAccount = AccountManager.getInstance().getCurrentAccount();
            if (currentAccount != null && mepUnprocessAccountList.contains(currentAccount)) {
                handleAccount = currentAccount;
            } else {
                // handle the first item on list
                handleAccount = mepUnprocessAccountList.get(0);
            }
            // A copy, so the caller's list is never modified and each callback receives a list
            // that includes this account.
            final List<AccountEntity> processedList = new ArrayList<>(processedAccountList);
            checkAccountStatus(handleAccount, new Callback<AccountEntity>() {
                @Override
                public void onCompleted(AccountEntity accountEntity) {
                    Log.d(TAG, "handleAllAccountState() queryStatus onCompleted, account={}, state={}", accountEntity, accountEntity.getStatus());
                    // add to processed list
                    processedList.add(accountEntity);
                    if (!isSessionTimedOut(accountEntity.getDomain())
                            && accountEntity.getStatus() == AccountEntity.AccountStatus.LOGGED_OUT) {
                        // For the base-domain account, switchToNextAccount2 picks a replacement
                        // and its outcome is forwarded together with processedList; any other
                        // logged-out account is reported as it is.
                        if (isBaseDomainAccount(accountEntity)) {
                            switchToNextAccount2(accountEntity, new AccountOperationListener() {
                                @Override
                                public void onLastAccountRemoved(AccountEntity removed) {
                                    syncListener.onLastAccountHandled(removed, processedList);
                                }

                                @Override
                                public void onAccountReplaced(AccountEntity removed, AccountEntity newAcct) {
                                    syncListener.onAccountReplacedHandled(removed, newAcct, processedList);
                                }

                                @Override
                                public void onOtherAccountRemoved(AccountEntity removed) {
                                    syncListener.onOtherAccountHandled(removed, processedList);
                                }

                                @Override
                                public void onError(int errorCode, String errorMessage) {
                                    syncListener.onError(errorCode, errorMessage);
                                }
                            });
                        } else {
                            syncListener.onOtherAccountHandled(accountEntity, processedList);
                        }
                    } else {
                        // continue to handle other accounts if the session timed out or the account is not logged out.
                        handleAllAccountState2(null, processedList);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                }
            });
        } else {
            // Reached when nothing is left to check or no listener was ever set. No callback
            // fires, and the stored listener is dropped, so a later run needs a non-null listener
            // to report anything.
            syncListener = null;
        }
    }

    /**
     * Finds the first logged-in account other than the own one. SwitchToNextCallback switches to
     * it, or reports onLastAccountRemoved for account when there is none.
     */
    public void switchToNextAccount2(AccountEntity account, final AccountOperationListener listener) {
        if (interactor == null) {
            Log.w(TAG, "switchToNextAccount: invalid interactor instance!");
            return;
        }
        Log.d(TAG, "switchToNextAccount()");
        queryLoggedInAccount2(new SwitchToNextCallback(this, listener, account), true);
    }

    public boolean isBaseDomainAccount(AccountEntity account) {
        if (account != null) {
            final String baseDomain = ChatClientDelegateImpl.getInstance().getBaseDomain();
            return TextUtils.equals(baseDomain, account.getDomain());
        }
        return false;
    }

    /**
     * Unregisters and forgets the observer created by doSwitchAccount; does nothing when none
     * exists.
     */
    public void cancelPendingConnection() {
        if (pendingConnection != null) {
            pendingConnection.unregisterListener();
            pendingConnection = null;
        }
    }

    /**
     * Final step of the switch paths in doSwitchAccount, ConnectionChangeListener and
     * LoggedInSwitchTask. It clears the account's timeout flag, stamps it active, stores
     * baseDomain under "key_pref_app_base_domain", recomputes lastAccount and hands callback to
     * getMultiAccountTermReplacement.
     */
    final void finishSwitchAccount(@NonNull AccountEntity account, String baseDomain, boolean manuallyDisconnect, final Callback<Void> callback) {
        removeSessionTimeout(account.getDomain());
        setLastActiveTimestamp(account.getDomain(), System.currentTimeMillis());

        SharedPrefsUtils.put(AppContext.getContext(), "key_pref_app_base_domain", baseDomain);
        AccountManager.getInstance().updateCurrentAccount2();
        InteractorFactory.getInstance().getMultiAccountTermReplacement(manuallyDisconnect, callback);
    }

    /**
     * For a domain that already has an account, queries its status first. AddAccountStatusCallback
     * deletes a logged-out entry and then re-adds it, and for any other status adds directly, so
     * every path ends in internalAddAccount2.
     */
    public void addOrReuseAccount(final String domain, @NonNull final String avatarUrl, final Callback<AccountEntity> callback) {
        AccountEntity acct = AccountManager.getInstance().getAccountByDomain(domain);
        Log.d(TAG, "addAccount: acct={}", acct);
        if (acct != null) {
            AccountManager.getInstance().queryAccountStatusByDomain(domain,
                    new AddAccountStatusCallback(this, domain, avatarUrl, callback));
        } else {
            internalAddAccount2(domain, avatarUrl, callback);
        }
    }

    /**
     * Builds the AccountInfo from domain and avatarUrl and adds it. On success, the startup
     * listener, if one is registered, receives the new object id before callback completes.
     */
    final void internalAddAccount2(String domain, @NonNull String avatarUrl, final Callback<AccountEntity> callback) {
        Log.d(TAG, "internalAddAccount(), domain={}", domain);
        AccountEntity.AccountInfo account = new AccountEntity.AccountInfo();
        account.domain = domain;
        account.avatarUrl = avatarUrl;
        AccountManager.getInstance().addAccount2(account, new Callback<AccountEntity>() {
            @Override
            public void onCompleted(AccountEntity accountEntity) {
                StartupAction action = MepClientInternal.getMeetEventListener();
                if (action != null) {
                    action.handleAccountAdded(accountEntity.getObjectId());
                }
                if (callback != null) {
                    callback.onCompleted(accountEntity);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "internalAddAccount() onError, errorCode={}, message={}", errorCode, errorMessage);
                if (callback != null) {
                    callback.onError(errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * isMyself is taken before deleting, by comparing with lastAccount. After a successful delete,
     * an empty list gives onLastAccountRemoved, a non-current account gives onOtherAccountRemoved,
     * and the current account triggers switchToNextAccount2. removalListener then fires in every
     * success case without waiting for the switch; a failed delete reports only onError.
     */
    private void onAccountDeleted(final AccountEntity account, final AccountOperationListener listener) {
        final boolean isMyself = account.equals(lastAccount);
        AccountManager.getInstance().deleteAccount2(account, new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                final List<AccountEntity> accountList = AccountManager.getInstance().getAccountList();
                Log.v(TAG, "deleteAccount: current account list size={}, isMyself={}", accountList.size(), isMyself);
                if (accountList.size() == 0) {
                    if (null != listener) {
                        listener.onLastAccountRemoved(account);
                    }
                } else if (!isMyself) {
                    if (null != listener) {
                        listener.onOtherAccountRemoved(account);
                    }
                } else {
                    switchToNextAccount2(account, listener);
                }

                if (removalListener != null) {
                    removalListener.onDomainRemoved(account.getDomain());
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "deleteAccount: errorCode={}, message={}", errorCode, errorMessage);
                if (null != listener) {
                      listener.onError(errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * Archives the account's binder with the flag true through the interactor instead of deleting
     * it; the result goes straight to callback.
     */
    public void logoutAccountWithNotification(AccountEntity account, Callback<Void> callback) {
        if ( interactor!=null ) {
            interactor.setBinderArchived(account, true, callback);
        }else {
            Log.w(TAG,"logoutAccountWithNotificationEnabled: invalid interactor instance!");
        }
    }

    /**
     * Sets the logging-out flag, reads the group object, and deletes the account whether that read
     * succeeds or not. The outcome arrives through listener, as decided in onAccountDeleted.
     */
    public void logoutAccount2(final AccountEntity account, final AccountOperationListener listener) {
        Log.d(TAG, "logoutAccount(), account={}, isMyself={}", account, account.isMyself());
        setLoggingOut(true);
        account.readGroupObject(new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                onAccountDeleted(account, listener);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                onAccountDeleted(account, listener);
            }
        });
    }

    /**
     * With no current account nothing happens, and listener is never called.
     */
    public void logoutCurrentAccount(final AccountOperationListener listener) {
        final AccountEntity account = getCurrentAccount();
        if (account != null) {
            logoutAccount2(account, listener);
        }
    }

    /**
     * Switches to the account from the given screen: the switching snackbar shows meanwhile, and
     * home opens for the account once it is current.
     */
    public void switchAccount2(Activity activity, @NonNull AccountEntity account) {
        final Snackbar snackbar = showSwitchingSnackbar(activity);
        switchAccount2(account, false, new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                if (snackbar != null) {
                    snackbar.dismiss();
                }
                // The snackbar is dismissed on both outcomes, but the window opens only on
                // success.
                MepClientInternal.showMEPWindow(activity);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (snackbar != null) {
                    snackbar.dismiss();
                }
            }
        });
    }

    /**
     * Fails with 500 when account is the own one, and with 408 when its domain is flagged as timed
     * out. With manuallyDisconnect true the switch runs at once on the status the account already
     * holds. Otherwise the status is refreshed first, and the switch runs whether that refresh
     * succeeds or fails.
     */
    public void switchAccount2(@NonNull AccountEntity account, final boolean manuallyDisconnect, final Callback<Void> callback) {
        Log.d(TAG, "switchAccount(), account={}, offline={}", account, manuallyDisconnect);
        if (account.isMyself()) {
            Log.w(TAG, "switchAccount: cannot switch to self!");
            if (callback != null) {
                callback.onError(500, "cannot switch to self");
            }
            return;
        }
        if (isSessionTimedOut(account.getDomain())) {
            Log.w(TAG, "switchAccount: session timeout!");
            if (callback != null) {
                callback.onError(408, "session timeout");
            }
            return;
        }
        final Runnable switchTask = () -> doSwitchAccount(account, callback, manuallyDisconnect);
        if (manuallyDisconnect) {
            switchTask.run();
        } else {
            account.queryStatus(new Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.d(TAG, "queryStatus: success");
                    switchTask.run();
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "queryStatus: errorCode={}, message={}", errorCode, errorMessage);
                    switchTask.run();
                }
            });
        }
    }

    /**
     * Fails with 2085 for a logged-out account and with 3000 and a null message for an empty
     * domain. Otherwise it stamps the outgoing lastAccount unless that account is flagged, sets up
     * the new domain, and reaches finishSwitchAccount in one of three ways: at once for
     * manuallyDisconnect, after the profile's onRenamed if it is still loading, or, without
     * manuallyDisconnect, once the connection observer reports state 1.
     */
    private void doSwitchAccount(AccountEntity account, final Callback<Void> callback, boolean manuallyDisconnect) {
        Log.d(TAG, "account state = {}", account.getStatus());
        if (account.getStatus() == AccountEntity.AccountStatus.LOGGED_OUT) {
            if (callback != null) {
                callback.onError(2085, "this account has been logged out");
            }
            return;
        }
        final String baseDomain = account.getDomain();

        Log.d(TAG, "switchAccount: baseDomain={}", baseDomain);
        if (!TextUtils.isEmpty(baseDomain)) {
            Log.d(TAG, "switchAccount: mLastAccount={}", lastAccount);
            // Only update the timestamp on the active account.
            if (lastAccount != null && !isSessionTimedOut(lastAccount.getDomain())) {
                Log.d(TAG, "switchAccount: not timed out");
                setLastActiveTimestamp(lastAccount.getDomain(), System.currentTimeMillis());
            }
            Log.v(TAG, "setupDomain(), domain={}", baseDomain);
            MepClient.setupDomain2(baseDomain, null);
            if (manuallyDisconnect) {
                BinderController pii = ProfileInteractorImpl.getInstance();
                if (pii.getLoadState() == BinderController.LoadState.LOADING) {
                    pii.addEventListener(new LoggedInSwitchTask(this, account, baseDomain, callback, pii));
                } else {
                    finishSwitchAccount(account, baseDomain, true, callback);
                }
            } else {
                // Stored in the field so that cancelPendingConnection and ConnectionChangeListener
                // act on this observer.
                pendingConnection = new ConnectionObserver();
                pendingConnection.observeStatus(new ConnectionChangeListener(this, account, baseDomain, callback));
            }
        } else {
            if (callback != null) {
                callback.onError(3000, null);
            }
        }
    }

    /**
     * Passes true as manuallyDisconnect, so there is no status refresh and no connection wait;
     * SwitchToNextCallback switches through here.
     */
    public void switchAccountOnline(@NonNull AccountEntity account, final Callback<Void> callback) {
        switchAccount2(account, true, callback);
    }

    public boolean isSwitching() {
        return switching.get();
    }

    public void setSwitching(boolean switching) {
        this.switching.set(switching);
    }

    public boolean isLoggingOut() {
        return loggingOut.get();
    }

    public void setLoggingOut(boolean logoutFlag) {
        loggingOut.set(logoutFlag);
    }

    /**
     * The dialog is not stored in the dialog field, so showAccountLoggedOutDialog2 will not
     * dismiss it; it closes only through Dismiss.
     */
    public void showAccountDeletedDialog(Context context, AccountEntity account) {
        final String accountName = account.getAccountName();
        ColoredAlertDialogBuilder builder = new ColoredAlertDialogBuilder(context);
        builder.setTitle(R.string.Account_Deleted)
                .setMessage(context.getString(R.string.Your_account_has_been_successfully_deleted_for_x, accountName))
                .setPositiveButton(R.string.Dismiss, null)
                .setCancelable(false);
        builder.show();
    }

    /**
     * Ignores a null activity or account, and places the snackbar the same way
     * showSwitchingSnackbar does.
     */
    public void showLoggedOutSnackbar(Activity activity, AccountEntity acct) {
        if (activity == null || acct == null) {
            return;
        }

        final String accountName = acct.getAccountName();
        View holder = activity.findViewById(R.id.snackbar_holder);
        if (holder == null) {
            holder = activity.findViewById(android.R.id.content);
        }
        SnackbarUtil.showSnackbar(holder, AppContext.getString(R.string.You_have_logged_out_of_brand_name, accountName), 0);
    }

    /**
     * Reads the stored flag "<domain>.session_timeout", which is false when absent. Unlike
     * isSessionExpired, no time is compared: the flag stays set from saveSessionTimeout until
     * removeSessionTimeout, which adding, deleting and finishing a switch all call.
     */
    public static boolean isSessionTimedOut(@NonNull String domain) {
        Log.d(TAG, "isSessionTimedOut: domain={}", domain);
        boolean ret = (boolean) SharedPrefsUtils.get(AppContext.getContext(),
                String.format("%s.session_timeout", domain), false);
        Log.d(TAG, "isSessionTimedOut: ret={}", ret);
        return ret;
    }

    /**
     * Null or empty domains are skipped here and in removeSessionTimeout.
     */
    public static void saveSessionTimeout(@NonNull String domain) {
        Log.d(TAG, "saveSessionTimeout: domain={}", domain);
        if (!TextUtils.isEmpty(domain)) {
            SharedPrefsUtils.put(AppContext.getContext(), String.format("%s.session_timeout", domain), true);
        }
    }

    public static void removeSessionTimeout(@NonNull String domain) {
        Log.d(TAG, "removeSessionTimeout: domain={}", domain);
        if (!TextUtils.isEmpty(domain)) {
            SharedPrefsUtils.remove(AppContext.getContext(), String.format("%s.session_timeout", domain));
        }
    }

    /**
     * Only one listener is kept: a new call replaces the old one, and null turns notifications
     * off.
     */
    public void setRemovalListener(DomainRemovedListener listener) {
        this.removalListener = listener;
    }
}
