/*
 * Exposes multi-account operations to observers through LiveData: adding, logging out, switching,
 * listing accounts and querying their status. Each operation posts a REQUESTING state where it has
 * one, calls either the AccountManager singleton or the AccountListInteractor, and posts COMPLETED
 * or FAILED from the asynchronous callback. addAccountWithStatusCheck may first query, and for a
 * logged-out account delete, the stored account for the domain through StatusCheckCallback and
 * RetryAddCallback; both paths end in addAccountInternal. A logout fans out to the logout, switch
 * and event streams depending on which listener method fires. onCleared cancels any pending
 * connection.
 */
package com.belrazo.mepsdk.account;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import app.account.AccountState;
import app.binder.model.AccountEntity;
import app.callback.AccountListInteractor;
import app.callback.BinderManager;
import app.callback.Callback;

import com.belrazo.mepsdk.MepClientInternal;
import resource.Resource;
import com.belrazo.util.Log;

import startup.StartupAction;

import java.util.List;

public class MultiAccountViewModel extends AndroidViewModel {
    /**
     * Every LiveData below is written with setValue, which LiveData requires on the main thread.
     * An observer receives the latest value, including one set before it attached.
     */
    private final MutableLiveData<Resource<List<AccountEntity>>> accountListData = new MutableLiveData<>();
    private final MutableLiveData<Resource<AccountEntity>> accountStatusData = new MutableLiveData<>();
    private final MutableLiveData<AccountState> addAccountResultData = new MutableLiveData<>();
    private final MutableLiveData<Resource<AccountEntity>> logoutResultData = new MutableLiveData<>();
    private final MutableLiveData<Resource<AccountEntity>> switchResultData = new MutableLiveData<>();

    /**
     * Only logoutAccount3 writes here, with a LOGGEDOUT, SWITCHED or DELETED event.
     */
    private final MutableLiveData<AccountEvent> accountEventData = new MutableLiveData<>();

    /**
     * Supplies the account list for listing, status queries and the domain check. It is separate
     * from the AccountManager singleton, which is used for add, logout and switch.
     */
    private final BinderManager accountManager = new AccountListInteractor();

    public MultiAccountViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * Publishes REQUESTING first. It then publishes FAILED with code 1 when a listed account
     * already has the same domain, or otherwise the outcome of AccountManager.addAccount2. The
     * status-check path calls it once any logged-out account for the domain has been handled.
     */
    final void addAccountInternal(String domain, String acct, String password, boolean isPhoneNumber, String countryCode, boolean verified, String token, String token2) {
        Log.d("MultiAccountViewModel", "internalAddAccount(), domain={}, account={}, isPhoneNumber={}", domain, acct, isPhoneNumber);

        addAccountResultData.setValue(new AccountState(Resource.ResourceStatus.REQUESTING));

        if (!isDomainAvailable(domain)) {
            // 不可用
            addAccountResultData.setValue(new AccountState(Resource.ResourceStatus.FAILED, 1));
            return;
        }

        AccountEntity.AccountInfo accountInfo = new AccountEntity.AccountInfo();
        accountInfo.domain = domain;
        // Exactly one of email and phoneNumber receives acct and the other is null. For example,
        // isPhoneNumber true puts acct in phoneNumber.
        accountInfo.email = isPhoneNumber ? null : acct;
        accountInfo.phoneNumber = isPhoneNumber ? acct : null;
        accountInfo.fullName = password;
        accountInfo.timezone = countryCode;
        accountInfo.verified = verified;
        accountInfo.orgId = token;
        accountInfo.userId = token2;

        AccountManager.getInstance().addAccount2(accountInfo, new Callback<AccountEntity>() {
            @Override
            public void onCompleted(AccountEntity account) {
                StartupAction ui;
                // The meet event listener can be null, and then only observers learn of the new
                // account. When a listener is present, it is told before the COMPLETED state is
                // published.
                if ((ui = MepClientInternal.getMeetEventListener()) != null) {
                    ui.handleAccountAdded(account.getId());
                }
                addAccountResultData.setValue(new AccountState(account, Resource.ResourceStatus.COMPLETED));
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e("MultiAccountViewModel", "addAccount() onError, errorCode={}, message={}", errorCode, errorMessage);
                AccountState state = new AccountState(Resource.ResourceStatus.FAILED, errorCode, errorMessage);
                // The failure state carries the inputs back. The account string goes into
                // phoneNumber for a phone number and into email otherwise.
                state.setDomain(domain);
                if (isPhoneNumber) {
                    state.setPhoneNumber(acct);
                } else {
                    state.setEmail(acct);
                }
                state.setAccessToken(password);
                state.setUserId(token2);
                addAccountResultData.setValue(state);
            }
        });
    }

    public void addAccount3(String domain, String userName, String userToken) {

        // The token argument is not written to the log.
        Log.d("MultiAccountViewModel", "addAccount() domain={}, token={}", domain, "xxxxx");

        addAccountResultData.setValue(new AccountState(Resource.ResourceStatus.REQUESTING));

        if (!isDomainAvailable(domain)) {
            // 不可用
            addAccountResultData.setValue(new AccountState(Resource.ResourceStatus.FAILED, 1));
            return;
        }

        // No AccountInfo is built here; only domain and userToken go to the manager. On success,
        // the state also carries userName and userToken back to the observer.
        AccountManager.getInstance().addOrReuseAccount(domain, userToken, new Callback<AccountEntity>() {
            @Override
            public void onCompleted(AccountEntity account) {
                addAccountResultData.setValue(new AccountState(account, Resource.ResourceStatus.COMPLETED, true, userName, userToken));
            }

            @Override
            public void onError(int errCode, String errMsg) {
                addAccountResultData.setValue(new AccountState(Resource.ResourceStatus.FAILED, errCode, errMsg));
            }
        });
    }

    /**
     * Adds the account for the domain, checking the status of an existing account for that domain first.
     */
    public void addAccountWithStatusCheck(String domain, String acct, String password, boolean isPhoneNumber, String countryCode, boolean verified, String orgId, String userId) {
        // A null result means nothing is stored for the domain, so the add runs at once without a
        // status query.
        AccountEntity acct2 = AccountManager.getInstance().getAccountByDomain(domain);
        Log.d("MultiAccountViewModel", "addAccount: acct={}", acct2);

        if (acct2 != null) {
            // Check the status before adding an existing account
            AccountManager.getInstance().queryAccountStatusByDomain(domain, new StatusCheckCallback(this,domain, acct, password, isPhoneNumber, countryCode, verified, orgId, userId));
        } else {
            addAccountInternal(domain, acct, password, isPhoneNumber, countryCode, verified, orgId, userId);
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();

        // Cancels any connection the AccountManager singleton still has pending when this
        // ViewModel is cleared.
        AccountManager.getInstance().cancelPendingConnection();
    }

    public void logoutAccount3(AccountEntity account) {
        Log.d("MultiAccountViewModel", "logoutAccount() account={}", account);

        // The REQUESTING state carries the account, so observers know which logout is pending.
        logoutResultData.setValue(new Resource<>(account, Resource.ResourceStatus.REQUESTING));
        // Every success path posts the removed account to logoutResultData as COMPLETED. The paths
        // differ in the event type, and the replaced case also posts the new current account to
        // the switch result.
        AccountManager.getInstance().logoutAccount2(account, new AccountManager.AccountOperationListener() {
            @Override
            public void onLastAccountRemoved(AccountEntity removedAccount) {
                logoutResultData.setValue(new Resource<>(removedAccount, Resource.ResourceStatus.COMPLETED));

                accountEventData.setValue(new AccountEvent(removedAccount, AccountEvent.EventType.LOGGEDOUT));
            }

            @Override
            public void onAccountReplaced(AccountEntity removedAccount, AccountEntity currentAccount) {
                logoutResultData.setValue(new Resource<>(removedAccount, Resource.ResourceStatus.COMPLETED));
                switchResultData.setValue(new Resource<>(currentAccount, Resource.ResourceStatus.COMPLETED));

                accountEventData.setValue(new AccountEvent(removedAccount, currentAccount, AccountEvent.EventType.SWITCHED));
            }

            @Override
            public void onOtherAccountRemoved(AccountEntity removedAccount) {
                logoutResultData.setValue(new Resource<>(removedAccount, Resource.ResourceStatus.COMPLETED));

                accountEventData.setValue(new AccountEvent(removedAccount, AccountEvent.EventType.DELETED));
            }

            @Override
            public void onError(int errorCode, String message) {
                // The listener supplies no entity here, so failure reuses the requested account;
                // the error code and message are not published.
                logoutResultData.setValue(new Resource<>(account, Resource.ResourceStatus.FAILED));
            }
        });
    }

    /**
     * Queries every listed account independently. Each success posts that account to
     * accountStatusData, so observers see one update per account in completion order; a failed
     * query posts nothing.
     */
    public void queryAccountStatus3(boolean retrieveGroup) {
        Log.d("MultiAccountViewModel", "queryAccountStatus()");

        final List<? extends AccountEntity> accounts = accountManager.getBinders();
        for (final AccountEntity account : accounts) {

            account.queryStatus(new Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {

                    accountStatusData.setValue(new Resource<>(account, Resource.ResourceStatus.COMPLETED));
                }

                @Override
                public void onError(int i, String s) {
                }
            });
        }
    }

    public void retrieveAccountList2() {
        Log.d("MultiAccountViewModel", "retrieveAccountList()");

        final List<? extends AccountEntity> accounts = accountManager.getBinders();
        Log.d("MultiAccountViewModel", "retrieveAccountList(), {}", accounts);

        // With a null list nothing is published, not even an empty list.
        if (accounts != null) {
            for (final AccountEntity account : accounts) {
                account.readGroupObject(new Callback<Void>() {
                    @Override
                    public void onCompleted(Void aVoid) {
                        accountStatusData.setValue(new Resource<>(account, Resource.ResourceStatus.COMPLETED));
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e("MultiAccountViewModel", "readGroupObject() onError, errorCode={}, message={}", errorCode, errorMessage);
                    }
                });
            }

            // The list is published right away, before any group read completes. Later reads post
            // their per-account updates to accountStatusData.
            accountListData.setValue(new Resource<>((List<AccountEntity>) accounts));
        }
    }

    public void switchAccount3(AccountEntity account, boolean validate) {

        Log.d("MultiAccountViewModel", "switchAccount() account={}", account);

        // REQUESTING and FAILED carry no account; only COMPLETED carries the account that was
        // requested.
        switchResultData.setValue(new Resource<>(Resource.ResourceStatus.REQUESTING));

        AccountManager.getInstance().switchAccount2(account, validate, new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                switchResultData.setValue(new Resource<>(account, Resource.ResourceStatus.COMPLETED));
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                switchResultData.setValue(new Resource<>(Resource.ResourceStatus.FAILED, errorCode, errorMessage));
            }
        });
    }

    /**
     * Scans the listed accounts and stops at the first one with an equal domain. With domains a
     * and b listed, b gives false and c gives true; an empty list gives true.
     */
    public boolean isDomainAvailable(String domain) {
        boolean res = true;
        for (AccountEntity acct : accountManager.getBinders()) {
            if (acct.getDomain().equals(domain)) {
                res = false;
                break;
            }
        }

        return res;
    }

    public MutableLiveData<Resource<List<AccountEntity>>> getAccountList() {
        return accountListData;
    }

    public MutableLiveData<AccountEvent> getAccountEvent() {
        return accountEventData;
    }

    public MutableLiveData<AccountState> getAddAccountResult() {
        return addAccountResultData;
    }

    public MutableLiveData<Resource<AccountEntity>> getLogoutResult() {
        return logoutResultData;
    }

    public MutableLiveData<Resource<AccountEntity>> getSwitchResult() {
        return switchResultData;
    }

    public MutableLiveData<Resource<AccountEntity>> getAccountStatus() {
        return accountStatusData;
    }

    /**
     * Replaces the last add result with a default AccountState, so an observer attaching later
     * receives that instead of the previous outcome.
     */
    public void resetAddAccountResult() {
        addAccountResultData.setValue(new AccountState());
    }
}
