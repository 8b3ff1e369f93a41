package com.belrazo.mepsdk.account;

import com.belrazo.util.AppExecutors;

import app.binder.model.AccountEntity;

import app.callback.BinderController;
import app.callback.Callback;

/**
 * Waits for the loading profile and finishes the switch on onRenamed. Until the posted removal
 * runs on the main thread, another onRenamed would finish the switch again.
 */
final class LoggedInSwitchTask extends BinderController.NoOpEventListener {

    final AccountManager manager;
    final AccountEntity account;
    final String baseDomain;
    final Callback callback;
    final BinderController controller;

    @Override
    public void onRenamed() {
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
