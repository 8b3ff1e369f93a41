/*
 * Scrolls the chat fragment's list to a stored position, centring that row vertically when it fits
 * in the list.
 */
package com.belrazo.binder.ui.chat;

import android.view.View;
import android.widget.ListAdapter;

class ScrollToPositionRunnable implements Runnable {

    final ScrollToPositionListener listener;

    ScrollToPositionRunnable(ScrollToPositionListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener.fragment.chatAdapter != null) {
            int offset = 0;
            // Position 0 skips measuring and falls through to setSelection.
            if (listener.position > 0) {
                ListAdapter adapter = listener.fragment.listView.getAdapter();
                // Builds a fresh row view from the adapter and measures it at most as wide as the
                // list, with unbounded height, so the measured height follows its content.
                final View v = adapter.getView(listener.position, null, listener.fragment.listView);
                v.measure(View.MeasureSpec.makeMeasureSpec(listener.fragment.listView.getWidth(), View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                // center the item vertically in the list
                offset = (listener.fragment.listView.getHeight() - v.getMeasuredHeight()) / 2;
            }

            // For example, a 1000 px list and a 300 px row give offset 350, so the row's top sits
            // 350 px below the list top. A row as tall as the list or taller gives an offset of 0
            // or less and uses setSelection.
            if (offset > 0) {
                listener.fragment.listView.setSelectionFromTop(listener.position, offset);
            } else {
                listener.fragment.listView.setSelection(listener.position);
            }
        }
    }
}
