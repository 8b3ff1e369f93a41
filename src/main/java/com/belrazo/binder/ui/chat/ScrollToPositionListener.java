/*
 * Waits for the next global layout of the chat fragment's list, then schedules
 * ScrollToPositionRunnable 600 ms later. It unregisters itself right away so the scroll is
 * scheduled only once.
 */
package com.belrazo.binder.ui.chat;

import android.view.ViewTreeObserver;

class ScrollToPositionListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final ChatFragment fragment;
    final int position;

    ScrollToPositionListener(ChatFragment fragment, int position) {
        this.fragment = fragment;
        this.position = position;
    }

    @Override
    public void onGlobalLayout() {
        fragment.listView.postDelayed(new ScrollToPositionRunnable(this), 600);
        fragment.listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
