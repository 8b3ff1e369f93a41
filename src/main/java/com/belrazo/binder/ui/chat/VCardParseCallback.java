/*
 * Receives the parsed vCard for a downloaded attachment, marks the feed expanded, binds the card
 * into the row's holder through the adapter, and drops this path's entry from pendingTasks.
 */
package com.belrazo.binder.ui.chat;

import app.media.ContactVCardLoader;

import ezvcard.VCard;

class VCardParseCallback implements ContactVCardLoader.LoadCallback {

    final AttachmentLoadListener listener;
    final String path;

    VCardParseCallback(AttachmentLoadListener listener, String path) {
        this.listener = listener;
        this.path = path;
    }

    @Override
    public void onLoaded(VCard vCard) {
        listener.feed.setExpanded(true);
        listener.adapter.bindVCard(listener.holder, listener.feed, vCard);
        if (listener.adapter.pendingTasks != null) {
            listener.adapter.pendingTasks.remove(path);
        }
    }
}
