/*
 * Handles the group member lookup for a group join link and chooses which screen the link's view
 * shows. This lookup runs after UserLookupCallback has loaded the group. Every path first hides
 * the progress indicator. A missing member or a lookup error leads to the invite screen, the
 * unsupported-link screen or the signup/login decision in routeLink, depending on whether the
 * link's URI is a remove-invite action.
 */
package app.deeplink;

import app.binder.model.Group2;
import app.binder.model.GroupMember;
import app.callback.Callback;
import config.AppConfig;

import com.belrazo.mepsdk.MepClient;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.util.Log;

class GroupMemberLookupCallback implements Callback<GroupMember> {

    final UserLookupCallback userLookup;
    final Group2 group;

    GroupMemberLookupCallback(UserLookupCallback l, Group2 g2) {
        this.userLookup = l;
        this.group = g2;
    }

    @Override
    public void onCompleted(GroupMember groupMember) {
        userLookup.convertedFile.view.hideProgress();

        if (groupMember == null) {
            if (GroupJoinLinkHandler.isRemoveInviteAction(userLookup.convertedFile.getUri())) {
                userLookup.convertedFile.view.showJoinInvite(userLookup.host, userLookup.token);
            } else {
                this.routeLink();
            }
        } else {
            // Client members are turned away before any join screen is offered.
            if (groupMember.isClient()) {
                Log.d(GroupJoinLinkHandler.TAG, "handleLink failed, client link/QR code is NOT supported!");
                userLookup.convertedFile.view.showUnsupportedLink();
                return;
            }

            userLookup.convertedFile.view.showJoinWithMember(userLookup.host, userLookup.token, groupMember);
        }
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        Log.i(GroupJoinLinkHandler.TAG, "handleLink failed, retrieve group member error[code={}, msg={}]", errorCode, errorMsg);
        if (GroupJoinLinkHandler.isRemoveInviteAction(userLookup.convertedFile.getUri())) {
            userLookup.convertedFile.view.hideProgress();
            userLookup.convertedFile.view.showUnsupportedLink();
        } else {
            userLookup.convertedFile.view.hideProgress();
            this.routeLink();
        }
    }

    private void routeLink() {
        boolean signupDisabled = !group.isClientSelfSignupEnabled();
        boolean ssrc = AppConfig.isMultiAccountMode();
        // Because && binds tighter than ||, login is needed in multi-account mode when an account
        // already matches the link's host, or in single-account mode when the client is already
        // linked.
        boolean needLogin = ssrc && AccountManager.getInstance().findAccountByDomainOrAlias(userLookup.convertedFile.getUri().getHost()) != null
            || (!ssrc && MepClient.isLinked());
        // Joining is offered, with no token and no member, only when no login is needed and
        // self-signup is enabled; otherwise login is required.
        if (!needLogin && !signupDisabled) {
            userLookup.convertedFile.view.showJoinWithMember(userLookup.host, null, null);
        } else {
            userLookup.convertedFile.view.showLoginRequired();
        }
    }
}
