/*
 * Saves a new or edited out-of-office message template through the session's PresenceManager. The
 * constructor loads the current templates and, for a model that is not custom, records which
 * template is being edited. showError then either skips a duplicate or sends an updated copy of
 * the list, and saveCallback reports the result to the attached view. The view can be detached at
 * any time, so each use of it is null-checked.
 */
package com.belrazo.mepsdk.profile.presence;

import com.belrazo.util.Log;

import app.board.PresenceManager;
import app.board.SessionManager;
import app.callback.Callback;
import app.evmetro.ChatPickerPresenter;
import app.evmetro.ChatPickerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

class OooMessagePresenter implements ChatPickerPresenter {

    private static final String logTag = "a";
    /**
     * -1 means the message is new and will be appended instead of replacing an entry.
     */
    private int selectedIndex = -1;
    private PresenceManager messageService;
    private ChatPickerView view;
    private final List<PresenceManager.PresenceTemplate> messages;

    /**
     * onCompleted hides progress and closes the view; onError only hides progress, so the user
     * stays on the editor.
     */
    private final Callback<Void> saveCallback = new Callback<Void>() {
        @Override
        public void onCompleted(Void aVoid) {
            if (view != null) {
                view.hideProgress();
                view.close();
            }
        }

        @Override
        public void onError(int i, String s) {
            Log.d(logTag, "update customized ooo messages failed, code={}, msg={}", i, s);
            if (view != null) view.hideProgress();
        }
    };

    OooMessagePresenter(PresenceMessage model) {
        messageService = SessionManager.getInstance().getPresenceManager();
        messages = messageService.getTemplates();
        // New and custom models leave selectedIndex at -1.
        if (model == null) return;
        if (model.isCustom()) return;
        int index = 0;
        for (PresenceManager.PresenceTemplate message : messages) {
            // The first match wins; for example, editing the second template sets selectedIndex to
            // 1.
            if (model.matches(message)) {
                selectedIndex = index;
                break;
            }
            index++;
        }
    }

    /**
     * Compares the built-in presets by status, title and content, then checks the loaded templates
     * with contains.
     */
    private boolean containsMessage(PresenceManager.PresenceTemplate other) {
        for (PresenceMessage preset : PresenceMessage.getPresets()) {
            if (preset.status == other.status && Objects.equals(preset.title, other.title) && Objects.equals(preset.content, other.description)) {
                return true;
            }
        }
        return messages.contains(other);
    }

    @Override
    public void showError(int status, String title, String content) {
        PresenceManager.PresenceTemplate message = new PresenceManager.PresenceTemplate(status, title, content);
        // A duplicate counts as success: the view closes without calling updateTemplates.
        if (containsMessage(message)) {
            Log.i(logTag, "Have the same presence message.");
            saveCallback.onCompleted(null);
        } else {
            // Example: templates A, B, C with selectedIndex 1 become A, new, C; with -1 they
            // become A, B, C, new. Copying leaves messages unchanged.
            List<PresenceManager.PresenceTemplate> updated = new ArrayList<>(messages);
            if (selectedIndex < 0) {
                updated.add(message);
            } else {
                updated.remove(selectedIndex);
                updated.add(selectedIndex, message);
            }
            if (view != null) view.showProgress();
            Log.d(logTag, "update customized ooo messages...");
            messageService.updateTemplates(updated, saveCallback);
        }
    }

    @Override
    public void attachView(ChatPickerView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void cleanup() {
        view = null;
    }
}
