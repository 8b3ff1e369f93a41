/*
 * Starts resolving a group join link. On success, it calls TeamManager.createBinder with the
 * link's host and token and passes the group to GroupMemberLookupCallback. On failure, it hides
 * progress and shows a load error.
 */
package app.deeplink;

import app.binder.model.Group2;
import app.callback.Callback;
import app.callback.TeamManager;

class UserLookupCallback implements Callback<Group2> {

    final GroupJoinLinkHandler convertedFile;
    final String host;
    final String token;

    @Override
    public void onCompleted(Group2 group2) {
        new TeamManager().createBinder(host, token, new GroupMemberLookupCallback(this, group2));
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        convertedFile.view.hideProgress();
        convertedFile.view.showLoadError();
    }

    UserLookupCallback(GroupJoinLinkHandler file, String host, String token) {
        this.convertedFile = file;
        this.host = host;
        this.token = token;
    }
}
