/*
 * Presenter that keeps the invitation message as a tag keyed invitation_message in the tag list of
 * the ProfileInteractorImpl singleton. attachView reads the tag and shows its value. saveMessage
 * adds the tag, or updates it when the value has changed.
 */
package app.core;

import android.text.TextUtils;

import app.callback.BinderController;
import app.callback.MxTag;
import app.callback.ProfileInteractorImpl;

final class InvitationMessagePresenterImpl implements InvitationMessagePresenter {
    private InvitationMessageView view;
    private final BinderController tagStore = ProfileInteractorImpl.getInstance();

    /**
     * Linear scan that returns the first tag with that key, or null when none exists.
     */
    private MxTag findMessageTag() {
        for (MxTag tag : this.tagStore.getTags()) {
            if ("invitation_message".equals(tag.getKey())) {
                return tag;
            }
        }
        return null;
    }

    @Override
    public void saveMessage(String msg) {
        MxTag tag = this.findMessageTag();
        if (tag == null) {
            tagStore.addTag("invitation_message", msg, null);
        } else {
            String curValue = tag.getValue();
            // Skips the store when nothing changed: saving "Hi" over a tag that already holds "Hi"
            // does nothing, even if the field had trailing spaces before trimming.
            if (!msg.equals(curValue)) {
                tagStore.updateTag(tag, msg, null);
            }
        }
    }

    @Override
    public void attachView(InvitationMessageView view) {
        this.view = view;

        MxTag tag = this.findMessageTag();
        String message = null;
        if (tag != null) {
            message = tag.getValue();
        }
        // A missing tag or an empty value is shown as an empty string, never null.
        if (TextUtils.isEmpty(message)) {
            message = "";
        }

        view.showInvitationMessage(message);
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void cleanup() {
        this.view = null;
    }


    /**
     * This presenter takes no input data.
     */
    @Override
    public void setData(Void data) {
    }
}
