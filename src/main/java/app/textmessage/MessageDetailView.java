/*
 * Callbacks a presenter uses to refresh the message detail screen's menu and report link preview
 * removal.
 */
package app.textmessage;

import app.binder.files.FlowView;

public interface MessageDetailView extends FlowView {
    void refreshMenu();

    void onLinkPreviewRemoved();

    void onLinkPreviewRemoveFailed();
}
