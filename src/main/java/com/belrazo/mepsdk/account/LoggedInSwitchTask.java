package com.belrazo.mepsdk.account;

import com.belrazo.util.AppExecutors;

import java.util.concurrent.atomic.AtomicBoolean;

import app.binder.model.AccountEntity;

import app.callback.BinderController;
import app.callback.Callback;

/**
 * Waits for the loading profile and finishes the switch on onRenamed. Any further onRenamed that
 * arrives before the posted removal runs on the main thread is ignored.
 */
final class LoggedInSwitchTask extends BinderController.NoOpEventListener {

    final AccountManager manager;
    final AccountEntity account;
    final String baseDomain;
    final Callback callback;
    final BinderController controller;
    private final AtomicBoolean finished = new AtomicBoolean(false);

    @Override
    public void onRenamed() {
        if (!finished.compareAndSet(false, true)) {
            return;
        }
        manager.finishSwitchAccount(account, baseDomain, true, callback);
        AppExecutors.mainHandler().post(() -> registerCallback(controller));
    }

    LoggedInSwitchTask(AccountManager manager, AccountEntity account, String baseDomain, Callback callback,
                       BinderController controller) {
        this.manager = manager;
        this.account = account;
        this.baseDomain = baseDomain;
        this.callback = callback;
        this.controller = controller;
    }

    private void registerCallback(BinderController controller) {
        controller.removeEventListener(this);
    }
}
