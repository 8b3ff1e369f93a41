package app.callback;

import java.util.List;

/**
 * The signed-in user's profile interactor under the name some callers use: getInstance hands out
 * ProfileInteractorImpl's one instance.
 */
public final class SessionManager2 {

    private SessionManager2() {
    }

    public static ProfileInteractorImpl getInstance() {
        return (ProfileInteractorImpl) ProfileInteractorImpl.getInstance();
    }

    public static void clearUserboardUnreadBadges(List<String> boardIds, Callback<Void> callback) {
        ProfileInteractorImpl.clearUserboardUnreadBadges(boardIds, callback);
    }
}
