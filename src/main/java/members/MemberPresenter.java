/*
 * Keeps a PinList for one binder and passes its contents and later changes to an attached PinView.
 * setData must be called before attachView, which uses the interactor without a null check.
 * attachView registers this presenter as the list's change listener, then shows the current items.
 * Created, updated and deleted batches are forwarded to the view as add, show and remove calls
 * while a view is attached. cleanup resets and drops the list; after that, setData is needed
 * again.
 */
package members;

import app.binder.client.LoggerProvider;
import app.binder.model.PinItem;
import app.board.ChangeListener;
import app.board.PinList;
import app.callback.Callback;

import com.belrazo.util.Log;

import java.util.Collection;
import java.util.List;

class MemberPresenter implements PinPresenter, ChangeListener<PinItem> {
    private static final String TAG = "e";
    private String binderId;
    private PinList interactor;
    private PinView view;
    /**
     * Remembers which PinList already has this listener, so reattaching a view to the same list
     * does not register it twice.
     */
    private PinList listenedTo;

    @Override
    public void setData(String binderId) {
        this.binderId = binderId;
        // Each call builds a new PinList, so the next attachView registers the listener on it.
        this.interactor = new PinList(LoggerProvider.getInstance(), this.binderId);
    }

    @Override
    public void attachView(PinView view) {
        this.view = view;
        view.showProgress();
        // Example: attach, detach, attach on one list calls addListener once. A setData between
        // the attaches makes listenedTo differ, so the new list is registered.
        if (this.listenedTo != this.interactor) {
            this.interactor.addListener(this);
            this.listenedTo = this.interactor;
        }
        // Reads the current items straight away, so the view is filled without waiting for a
        // change event.
        List<PinItem> items = this.interactor.retrieve();
        if (this.view != null) {
            this.view.showPinnedItems(items);
            this.view.hideProgress();
        }
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void unpinItem(String binderId, String postId) {
        if (this.interactor != null) {
            // A successful delete only tells the view; the removed rows themselves arrive through
            // onDeleted2 if the list reports them.
            this.interactor.deletePin2(binderId, postId, new Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    if (MemberPresenter.this.view != null) {
                        MemberPresenter.this.view.showItemRemoved();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(MemberPresenter.TAG, "errorCode=" + errorCode + " ,message=" + errorMessage);
                }
            });
        }
    }

    @Override
    public void onCreated2(Collection<PinItem> list) {
        if (this.view != null) {
            this.view.addItems(list);
        }
    }

    @Override
    public void onUpdated2(Collection<PinItem> list) {
        if (this.view != null) {
            this.view.showItems(list);
        }
    }

    @Override
    public void onDeleted2(Collection<PinItem> list) {
        if (this.view != null) {
            this.view.removeItems(list);
        }
    }

    @Override
    public void cleanup() {
        if (interactor != null) {
            interactor.reset();
            interactor = null;
        }
        view = null;
    }
}
