/*
 * Presenter that keeps a PresenceView showing one user's presence, using the session's
 * PresenceManager. attachView runs a one-off query and registers for pushed updates, and both
 * detachView and cleanup unregister and drop the view. Results that arrive while no view is
 * attached are discarded, and query errors are only logged.
 */
package app.core;

import androidx.annotation.NonNull;

import app.board.PresenceManager;
import app.board.SessionManager;
import app.callback.Callback;
import app.callback.PresenceInteractor;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.util.Log;

import java.util.Collection;

public class PresencePresenterImpl implements PresencePresenter {
    private static final String TAG = "l0";

    private PresenceView view;
    private final PresenceManager presenceManager;
    private final UserBase user;

    private final Callback<PresenceInteractor.PresenceData> presenceCallback = new Callback<PresenceInteractor.PresenceData>() {
        @Override
        public void onCompleted(PresenceInteractor.PresenceData data) {
            if (view != null) {
                view.showPresence(data);
            }
        }

        // A failed query only logs and leaves the shown presence as it was.
        @Override
        public void onError(int errCode, String errMsg) {
            Log.d(TAG, "query user(id={}) presence status failed, code={}, msg={}", user, errCode, errMsg);
        }

    };

    /**
     * A pushed batch may cover many users. Only the first entry whose userId equals this user's id
     * is shown, and a batch without such an entry changes nothing.
     */
    private final PresenceManager.PresenceUpdateListener presenceListener = new PresenceManager.PresenceUpdateListener() {
        @Override
        public void onPresenceChanged(@NonNull Collection<PresenceInteractor.PresenceData> list) {
            if (view == null) {
                return;
            }
            PresenceInteractor.PresenceData data = null;
            for (PresenceInteractor.PresenceData presenceData : list) {
                if (user.getUserId().equals(presenceData.userId)) {
                    data = presenceData;
                    break;
                }
            }
            if (data != null) {
                view.showPresence(data);
            }
        }
    };

    public void onSaved(Void aVoid) {
    }

    public PresencePresenterImpl(UserBase user) {
        this.user = user;
        this.presenceManager = SessionManager.getInstance().getPresenceManager();
    }

    @Override
    public void refreshPresence() {
        // Queries again without touching the listener; the answer is shown only if a view is
        // attached.
        this.presenceManager.queryUserPresence(this.user, this.presenceCallback);
    }

    @Override
    public void attachView(PresenceView view) {
        this.view = view;
        // The query supplies the current state and the listener supplies later changes, so the
        // view receives both.
        this.presenceManager.queryUserPresence(this.user, this.presenceCallback);
        this.presenceManager.addPresenceUpdateListener(this.presenceListener);
    }

    @Override
    public void detachView() {
        this.presenceManager.removePresenceUpdateListener(this.presenceListener);
        this.view = null;
    }

    @Override
    public void cleanup() {
        // Takes the same steps as detachView, so calling either one or both leaves the listener
        // removed and the view cleared.
        this.presenceManager.removePresenceUpdateListener(this.presenceListener);
        this.view = null;
    }


    /**
     * This presenter takes no input data.
     */
    @Override
    public void setData(Void data) {
    }

    /** attachView under the name some callers use. */
    public void attach(PresenceView view) {
        attachView(view);
    }
}
