/*
 * Presenter for the message detail screen. It keeps the feed given by setBinder and compares its
 * id in binder update and removal callbacks to tell the view. Message actions go through
 * messageInteractor, and their callbacks report back to the view. The forward payload of type 179
 * is also handled here, and its text is sent to the chosen binder. cleanup clears the kept feed,
 * so later update and removal callbacks return early.
 */
package app.textmessage;

import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderMessage;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.chat.BotPostbackTask;
import com.belrazo.util.Log;

import app.binder.files.BinderObjectPresenter;
import app.callback.BinderApi2;
import app.callback.BinderRepository;
import app.callback.BinderService;
import app.callback.Callback;
import app.callback.FeedServiceImpl;

import app.payload.ItemPayload;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class TextMessageDetailPresenter extends BinderObjectPresenter<MessageDetailView, BinderMessage> {

    static final String TAG3 = "b";
    /**
     * Feed of the shown message, set by setBinder and cleared by cleanup. The binder callbacks
     * return early while it is null.
     */
    private BinderFeed binder3;

    @Override
    public void onSynced() {
        // Only logs. A sync triggers no view update.
        Log.d(TAG3, "onBinderTooManyFeeds()");
    }

    @Override
    public void onBindersAdded(List<BinderFeed> binders) {

    }

    @Override
    public void onProgress(int percentage) {

    }

    @Override
    public void onBindersUpdated(List<BinderFeed> binders) {
        if (binders == null || binder3 == null) return;
        // A list that holds the same id twice makes showSnackbar run once for each match.
        for (BinderFeed binder : binders) {
            if (TextUtils.equals(binder.getId(), binder3.getId())) {
                if (view != null) {
                    view.showSnackbar();
                }
            }
        }
    }

    @Override
    public void onBindersRemoved(List<BinderFeed> binders) {
        // Returns early for a null list or before setBinder has run.
        if (binders == null || binder3 == null) return;
        for (BinderFeed binder : binders) {
            if (TextUtils.equals(binder.getId(), binder3.getId())) {
                if (view != null) {
                    // Removal of the message's binder notifies the update and rebuilds the menu.
                    view.notifyEntityUpdated();
                    view.refreshMenu();
                }
            }

        }
    }

    @Override
    public void cleanup() {
        super.cleanup();
        // Cleared after the base cleanup, so later binder callbacks do nothing.
        binder3 = null;
    }

    public void sendBotPostback(BinderFeed binder, String callback_id, String callback_data, String chat_binder_id, String callback_url) {
        showProgress();
        // The task receives the view directly, together with the callback id, button text, chat
        // binder id and server URL.
        new BotPostbackTask(binder, callback_id, callback_data, chat_binder_id, callback_url, view).execute();
    }


    public void removeLinkPreview(BinderFeed binder) {
        showProgress();
        if (messageInteractor != null) {
            // Asks the interactor for the feed's binder link, and on success shows the returned
            // string as the view title.
            messageInteractor.getBinderLink(binder, new Callback<String>() {
                @Override
                public void onCompleted(String s) {
                    hideProgress();
                    if (view != null) {
                        view.showTitle(s);
                    }
                }

                @Override
                public void onError(int i, String s) {
                    // Errors only hide progress. The view gets no message.
                    hideProgress();
                }
            });
        }
    }

    public void deleteComment() {
        // Does nothing until a base object is loaded.
        if (baseObject == null) {
            return;
        }

        if (messageInteractor != null) {
            // The outcome is only logged, and the view is not notified from here.
            messageInteractor.removeItem(baseObject, new Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.i(TAG3, "deleteComment: success");
                }

                @Override
                public void onError(int i, String s) {
                    Log.e(TAG3, "deleteComment: errorCode = {}, message = {}", i, s);
                }
            });
        }
    }

    public void deleteLinkPreview() {
        if (baseObject == null) {
            return;
        }

        if (messageInteractor != null) {
            // Success and failure go to the view's two link preview callbacks. The failure
            // callback offers a retry that calls this method again.
            messageInteractor.uploadEntry(baseObject, new Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    if (view != null) {
                        view.onLinkPreviewRemoved();
                    }
                    Log.i(TAG3, "deleteURLPreview: success");
                }

                @Override
                public void onError(int i, String s) {
                    if (view != null) {
                        view.onLinkPreviewRemoveFailed();
                    }
                    Log.e(TAG3, "deleteURLPreview: errorCode = {}, message = {}", i, s);
                }
            });
        }
    }

    public void subscribeFeeds() {
        if (messageInteractor != null) {
            // Passes no callback, so the results arrive through the binder listener methods above.
            messageInteractor.loadAllBinders(null);
        } else {
            Log.w(TAG3, "subscribeFeeds: no base object!");
        }
    }

    @Override
    @Subscribe
    public void onSubscribeEvent(ItemPayload payload) {
        // Type 179 is the forward action the detail fragment puts in its bundle.
        if (payload.getType() == 179) {
            // The payload tag is the target binder picked by the user.
            UserBinder binder = (UserBinder) payload.getTag();
            String text = null;
            String linkPreview = "";
            Bundle bundle = (Bundle) payload.getData();
            if (bundle != null) {
                text = bundle.getString("data");
                // Bundle.getString returns null for a missing key, so linkPreview can be null
                // here.
                linkPreview = bundle.getString("url_preview");
            }
            // Forwarding empty text returns before super.onSubscribeEvent, so the base class never
            // sees that payload.
            if (TextUtils.isEmpty(text)) {
                return;
            }
            Log.d(TAG3, "chat copy \"{}\" to binder {}:", text, binder.getName());
            // A Binder2 with only the target board id, registered on the service below so the text
            // goes to that board.
            Binder2 b = new Binder2();
            b.setObjectId(binder.getBoardId());
            BinderApi2 callback = new BinderRepository();
            callback.addEventListener(null);
            callback.fetchBinderInfo(binder.getBoardId(), null);

            BinderService messageService = new FeedServiceImpl();
            messageService.registerListener(b, null);
            showProgress();
            // Sends the text and preview. Both outcomes hide progress, and errors are also logged.
            messageService.leaveBinder(text, null, linkPreview, new Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    hideProgress();
                }

                @Override
                public void onError(int i, String s) {
                    Log.e(TAG3, "forwardTextMessage errorCode = {}, message = {}", i, s);
                    hideProgress();
                }
            });
            // The repository is cleaned up straight after the send call returns.
            callback.cleanup();
        }
        // Every payload except a forward with empty text also reaches the base presenter.
        super.onSubscribeEvent(payload);
    }

    protected void setBinder(BinderFeed binder) {
        binder3 = binder;
    }

    @Override
    public void onBinderLoadSuccess(boolean is_online) {
        super.onBinderLoadSuccess(is_online);
    }
}
