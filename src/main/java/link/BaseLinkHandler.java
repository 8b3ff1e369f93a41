package link;

import android.net.Uri;

import androidx.annotation.NonNull;

import app.binder.model.Group2;
import app.board.SessionManager;

/**
 * Base of the app-link handlers: a handler is made for one link, checked with isValid() and run
 * with handle(). Subclasses check the link in canHandle() and act in handleLink(); they report
 * back through their own LinkCallback.
 */
public abstract class BaseLinkHandler {
    protected final Uri mUri;

    public BaseLinkHandler(@NonNull Uri uri) {
        this.mUri = uri;
    }

    public Uri getUri() {
        return mUri;
    }

    /**
     * Whether the link carries what the handler needs.
     */
    public boolean canHandle() {
        return true;
    }

    public boolean isValid() {
        return canHandle();
    }

    public void handleLink() {
    }

    public void handle() {
        handleLink();
    }

    /**
     * A deferred handler runs on the next loop turn instead of at once.
     */
    public boolean isDeferred() {
        return false;
    }

    /**
     * Whether the link may be opened without a signed-in account.
     */
    public boolean isLoginOptional() {
        return false;
    }

    /**
     * A connect link (connect as client) names the member to connect with in "rm".
     */
    public boolean isConnectFlow() {
        return !android.text.TextUtils.isEmpty(mUri.getQueryParameter("rm"));
    }

    /**
     * Whether the fallback for a link opened outside the app is its in-app form (else its web form).
     */
    public boolean isSecondaryUriEnabled() {
        return false;
    }

    /**
     * Looks up the org of the link's host.
     */
    public static void resolve(@NonNull Uri uri, app.callback.Callback<Group2> callback) {
        SessionManager.getInstance().getSessionInfo().loadGroupByDomain(uri.getHost(), callback);
    }

    /**
     * What a handler reports to its host screen.
     */
    public interface LinkCallback {
        void onInvalidLink();

        void showProgress();

        void hideProgress();

        void onFinish();

        void onSessionExpired();

        default void finish() {
            onFinish();
        }

        default void showInvalidLink() {
            onInvalidLink();
        }

        default void showInvalid() {
            onInvalidLink();
        }

        default void showError() {
            onInvalidLink();
        }

        default void fail() {
            onInvalidLink();
        }

        /** The linked object is not there (any more). */
        default void onNotFound() {
            onInvalidLink();
        }

        default void onOpenFailed() {
            onInvalidLink();
        }

        /** The linked object was opened; the link's screen is done. */
        default void onOpenSucceeded() {
            onFinish();
        }
    }
}
