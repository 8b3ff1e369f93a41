/*
 * Handles the group fetched for the link's domain in prepareAndJoin. When a custom domain is set
 * up, the client is linked and the link's domain is not current, it looks for a saved account
 * matching the domain. If one matches, it switches to it through AccountCallback; if none matches,
 * it opens the pre-join screen and closes the host. In every other case it hides progress and
 * completes the original callback. A failed fetch shows the page-not-found dialog.
 */
package com.belrazo.mepwl.meet;

import com.belrazo.mepsdk.MepClient;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepwl.anonymous.PreJoinMeetingActivity;
import com.belrazo.util.Log;

import app.binder.model.AccountEntity;
import app.binder.model.Group2;
import app.callback.Callback;

import config.AppConfig;

class JoinCallback implements Callback<Group2> {
    final HandleJoinMeetActivity host;
    final boolean configured;
    /**
     * Completed with null here, in AccountCallback and in SnackbarCallback alike.
     */
    final Callback callback;

    @Override
    public void onCompleted(Group2 group) {
        // 再次找到正确的账号，完成设置及登录
        if (configured && MepClient.isLinked() && !AppConfig.isCurrentDomain(host.domain)) {
            AccountEntity account =
                    AccountManager.getInstance().findAccountByDomainOrAlias(host.domain);
            Log.d("HandleJoinMeeting", "Query domain[{}], account={}", host.domain, account);
            if (account != null) {
                MepClientInternal.safeSwitchAccount(
                        host, account, new AccountCallback(this, account));
                // Returns without hiding progress, because AccountCallback hides it once the
                // switch resolves.
                return;
            } else {
                host.hideProgress();
                PreJoinMeetingActivity.startWithoutBinder(host, host.domain, host.uri);
                host.finish();
                return;
            }
        }
        host.hideProgress();
        callback.onCompleted(null);
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        host.hideProgress();
        host.showPageNotFoundDialog();
    }

    JoinCallback(HandleJoinMeetActivity host, boolean configured, Callback callback) {
        this.host = host;
        this.configured = configured;
        this.callback = callback;
    }
}
