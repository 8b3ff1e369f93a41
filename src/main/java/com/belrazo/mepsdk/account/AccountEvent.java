/*
 * Carries one account, an optional second account, and the event type, from the view model's event
 * LiveData to its observer. IDLE marks an event that has already been handled.
 */
package com.belrazo.mepsdk.account;

import app.binder.model.AccountEntity;

class AccountEvent {
    public enum EventType {
        IDLE,
        DELETED,
        SWITCHED,
        LOGGEDOUT,
        FAILED
    }

    private AccountEntity account;
    /**
     * Set only by the three-argument constructor; this class offers no getter for it.
     */
    private AccountEntity otherAccount;
    private EventType type = EventType.IDLE;

    public AccountEvent(AccountEntity account, EventType type) {
        this.account = account;
        this.type = type;
    }

    public AccountEvent(AccountEntity account, AccountEntity otherAccount, EventType type) {
        this.account = account;
        this.otherAccount = otherAccount;
        this.type = type;
    }

    public AccountEntity getAccount() {
        return account;
    }

    public EventType getType() {
        return type;
    }
}
