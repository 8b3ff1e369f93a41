/*
 * Backs the presence status list by merging preset statuses with the stored templates whose
 * isBadRequest() is false. It mirrors template changes from PresenceManager through a listener and
 * forwards attach, detach and cleanup to a PresencePresenterImpl. selectMember deletes a template
 * by uploading the list without it, and deselectMember sets the user's own status. Each attach and
 * each template change calls view.showEmpty, so the view re-reads getSelected.
 */
package com.belrazo.mepsdk.profile.presence;

import com.belrazo.binder.model.entity.CurrentUser;
import com.belrazo.util.Log;

import app.callback.Callback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import app.core.PresencePresenterImpl;

import app.board.PresenceManager;
import app.board.SessionManager;

import app.evmetro.ContactSelectPresenter;
import app.evmetro.ContactSelectView;

class PresenceStatusPresenter implements ContactSelectPresenter {
    private static final String TAG = "f";
    private ContactSelectView view;
    private List<PresenceManager.PresenceTemplate> statuses = new ArrayList<>();
    private final PresenceManager store;
    private final PresencePresenterImpl delegate;
    private PresenceMessage[] defaultStatuses;

    PresenceStatusPresenter(CurrentUser user) {
        delegate = new PresencePresenterImpl(user);
        store = SessionManager.getInstance().getPresenceManager();
        store.addTemplatesListener(statusListener);
        statuses.addAll(store.getTemplates());
        // Presets come first in getSelected, ahead of any templates.
        defaultStatuses = PresenceMessage.getPresets();
    }

    @Override
    public List<PresenceMessage> getSelected() {
        List<PresenceMessage> list = new ArrayList<>(defaultStatuses.length + statuses.size());
        list.addAll(Arrays.asList(defaultStatuses));
        for (PresenceManager.PresenceTemplate status : statuses) {
            if (!status.isBadRequest()) {
                list.add(PresenceMessage.fromServer(status));
            }
        }
        return list;
    }

    @Override
    public void attachView(ContactSelectView view) {
        this.view = view;
        // showEmpty runs before the delegate is attached, so the view is told to read the list as
        // soon as it attaches.
        this.view.showEmpty();
        delegate.attachView(view);
    }

    @Override
    public void selectMember(final PresenceMessage status) {
        // Only the first matching template is removed. If none match, the unchanged list is still
        // uploaded.
        for (Iterator<PresenceManager.PresenceTemplate> iterator = statuses.iterator(); iterator.hasNext();) {
            PresenceManager.PresenceTemplate template = iterator.next();
            if (status.matches(template)) {
                iterator.remove();
                break;
            }
        }
        if (view != null) {
            view.showProgress();
        }
        // The list is changed locally before the upload; on success only the progress is hidden
        // here.
        store.updateTemplates(statuses, new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onError(int code, String msg) {
                Log.e(TAG, "delete status(status={}, title={}, content={}) failed, code={}, msg={}",
                    status.status, status.title, status.content, code, msg);
                if (view != null) {
                    view.hideProgress();
                    view.setCount(code);
                }
            }
        });
    }

    @Override
    public void detachView() {
        this.view = null;
        delegate.detachView();
    }

    @Override
    public void deselectMember(final PresenceMessage status) {
        String title;
        String content;
        String type;
        boolean isCustom = status.isCustom();
        // custom statuses other than "away" are sent without a title, custom statuses without content
        content = status.content;
        // A custom status of type "away" keeps its title and sends empty content. A custom status
        // of any other type sends both empty, and a non-custom status sends its title and content
        // unchanged.
        if (isCustom && !"away".equals(status.type)) {
            title = "";
        } else {
            title = status.title;
        }
        if (isCustom) {
            content = "";
        }
        type = status.type;

        if (view != null) {
            view.showProgress();
        }
        // Success only logs; failure hides progress and shows the error through setCount.
        store.updateSelfStatus(status.status, title, content, type, new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.d(TAG, "setStatus() onCompleted");
            }

            @Override
            public void onError(int code, String msg) {
                Log.e(TAG, "set status(status={}) failed, code={}, msg={}", status, code, msg);
                if (view != null) {
                    view.hideProgress();
                    view.setCount(code);
                }
            }
        });
    }

    @Override
    public void cleanup() {
        store.removeTemplatesListener(statusListener);
        // Removes the listener added in the constructor and cleans up the delegate; the fragment
        // calls this from onDestroy.
        delegate.cleanup();
    }


    private final PresenceManager.TemplatesListener statusListener = new PresenceManager.TemplatesListener() {
        @Override
        public void onTemplatesChanged(List<PresenceManager.PresenceTemplate> statuses) {
            PresenceStatusPresenter.this.statuses.clear();
            PresenceStatusPresenter.this.statuses.addAll(statuses);
            if (view != null) {
                view.showEmpty();
            }
        }
    };
}
