/*
 * Drives the comment screen's server work through one PageController bound to the comment's page,
 * and keeps the shown comment in baseObject. initWithView chooses that page: the page from
 * setNewCommentPosition while the comment is new, otherwise the page of baseObject, taken from the
 * current flow if baseObject is unset. setNewCommentPosition therefore has to be called before
 * initWithView. sendTextMessage creates the comment on the first send of a new one and stores the
 * result in baseObject, after which sends become replies. Each request is skipped while the
 * controller is null, and detachView releases it.
 */
package app.position;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderMessage;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.util.Log;

import app.binder.files.BinderObjectPresenter;
import app.binder.model.BinderElement;
import app.binder.model.CommentPosition;
import app.callback.BinderRequests;
import app.callback.Callback;
import app.callback.PageController;

import java.util.List;

public class PositionCommentPresenter extends BinderObjectPresenter<PositionCommentView, CommentPosition> {
    private static final String TAG = "b";
    /**
     * Created once in initCommentService and released in detachView; each request method below
     * does nothing while it is null.
     */
    private BinderRequests commentService;
    /** Set for a new comment (no base object yet): the page and the point it is made at. */
    private BinderPage newCommentPage;
    /**
     * Whole-number coordinates; the fragment cuts the float arguments before passing them in.
     */
    private int newCommentX;
    private int newCommentY;

    public void setNewCommentPosition(BinderPage page, int x, int y) {
        newCommentPage = page;
        newCommentX = x;
        newCommentY = y;
    }

    /**
     * A comment is new when a page was given and no comment with an id exists yet. Once
     * sendTextMessage stores the created comment, later sends post replies.
     */
    private boolean isNewComment() {
        return newCommentPage != null && (baseObject == null || TextUtils.isEmpty(baseObject.getId()));
    }

    private void initCommentService(BinderPage page) {
        // Prevents binding twice while attached; after detachView clears the field, the next
        // attach binds a fresh controller.
        if (commentService != null || page == null) {
            return;
        }
        commentService = new PageController();
        commentService.bindListener(page, new BinderRequests.RosterListener() {
            @Override
            public void onElementsUpdated(List<BinderElement> members) {
            }

            @Override
            public void onElementsAdded(List<BinderElement> members) {
            }

            @Override
            public void onElementsRemoved(List<BinderElement> members) {
            }

            // Only page additions and closing reach the view; the other roster and page events are
            // ignored.
            @Override
            public void onPagesAdded(List<CommentPosition> activities) {
                if (view != null) {
                    view.refresh();
                }
            }

            @Override
            public void onPagesUpdated(List<CommentPosition> activities) {
            }

            @Override
            public void onPagesRemoved(List<CommentPosition> activities) {
            }

            @Override
            public void onStarted() {

            }

            @Override
            public void onStopped() {

            }

            @Override
            public void onClosed() {
                if (view != null) {
                    view.onClose();
                }
            }
        });
        // Loading starts after the listener is bound, so its results reach the callbacks above.
        commentService.loadPages(null);
    }

    /**
     * Edits a reply. A null feed, or a feed without a comment message, is ignored. Mentions pass
     * through, and the outcome is only logged, with no view update.
     */
    public void updateComment(BinderFeed feed, String comment, List<String> mentions) {
        if (feed == null) {
            return;
        }
        BinderMessage commentPosition = feed.getPageComment();
        if (commentPosition == null) {
            return;
        }
        if (commentService != null) {
            commentService.renameBinder(commentPosition, comment, mentions, new Callback<Void>() {
                @Override
                public void onCompleted(Void o) {
                    Log.i(TAG, "PAGE updateComment(), completed.");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "PAGE updateComment(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * Passes the reply's comment message to updateBinder, with the same null checks as
     * updateComment; the outcome is only logged.
     */
    public void deleteComment(BinderFeed feed) {
        if (feed == null) {
            return;
        }
        BinderMessage commentPosition = feed.getPageComment();
        if (commentPosition == null) {
            return;
        }
        if (commentService != null) {
            commentService.updateBinder(commentPosition, new Callback<Void>() {
                @Override
                public void onCompleted(Void o) {
                    Log.i(TAG, "PAGE deleteComment(), completed.");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "PAGE deleteComment(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void sendTextMessage(String textMessage, List<String> mentions) {
        // With a controller present, a new comment takes the creation path and an existing one
        // gets a reply attached to baseObject.
        if (commentService != null && isNewComment()) {
            // The first text of a new comment creates the position comment, shown once made.
            commentService.fetchPages(newCommentX, newCommentY, textMessage, null, 0L, mentions, new Callback<CommentPosition>() {
                @Override
                public void onCompleted(CommentPosition position) {
                    // A null result leaves baseObject unset, so the comment stays new and the next
                    // send tries creation again.
                    if (position != null) {
                        baseObject = position;
                    }
                    if (view != null && position != null) {
                        view.showSummary(position);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "PAGE createPositionComment(), errorCode={}, message={}", errorCode, message);
                }
            });
        } else if (commentService != null) {
            // Posted against baseObject; the outcome is only logged.
            commentService.createBinderFromTemplate(textMessage, mentions, null, 0L, baseObject, new Callback<BinderMessage>() {
                @Override
                public void onCompleted(BinderMessage comment) {
                    Log.i(TAG, "PAGE createComment(), completed.");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "PAGE createComment(), errorCode={}, message={}", errorCode, message);
                }
            });
            // showMembers runs right after the request is issued, without waiting for it to
            // finish.
            if (view != null) {
                view.showMembers(mentions, members);
            }
        }
    }

    @Override
    public void detachView() {
        super.detachView();
        if (commentService != null) {
            // The field is cleared after cleanup, so a later initWithView builds a new controller.
            commentService.cleanup();
            commentService = null;
        }
    }

    @Override
    public void onProgress(int progress) {

    }

    /**
     * Edits the header comment text without mentions; with no base object it logs a warning and
     * stops.
     */
    public void updatePositionComment(String comment) {
        if (baseObject == null) {
            Log.w(TAG, "updatePositionComment: no base object!");
            return;
        }
        if (commentService != null) {
            // baseObject is sent as a BinderMessage. On success the view gets showUpdates
            // with null.
            commentService.renameBinder((BinderMessage) baseObject, comment, null, new Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    if (view != null) {
                        view.showUpdates(null);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "updateComment - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                }
            });
        }
    }

    /**
     * On success the view closes; a failure is only logged, so the screen stays open.
     */
    public void deletePositionComment() {
        if (baseObject == null) {
            Log.w(TAG, "deletePositionComment: no base object!");
            return;
        }
        if (commentService != null) {
            commentService.updateBinder((BinderMessage) baseObject, new Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    if (view != null) {
                        view.onClose();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                }
            });
        }
    }

    // The flow screens attach their presenter through initWithView (AbsFlowDetailsFragment).
    @Override
    public void initWithView(PositionCommentView view) {
        super.initWithView(view);
        this.view = view;
        // The flow supplies the comment only when none is set, so a comment created by
        // sendTextMessage is kept.
        if (baseObject == null && currentFlow != null) {
            // an existing comment opened by its thread (flow type 30)
            baseObject = (CommentPosition) currentFlow.getBaseObject();
        }
        // A new comment binds to the page from the arguments. Otherwise baseObject has to be set
        // by this point, since its page is read directly.
        initCommentService(isNewComment() ? newCommentPage : baseObject.getPage());
    }
}
