/*
 * Handles the popup menu built by LogoutMenuListener. Item id 1, the only item that class adds,
 * forwards the bound account and position to the adapter's onLogoutRequested when a listener is
 * set.
 */
package com.belrazo.mepsdk.account;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

class LogoutMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    final LogoutMenuListener listener;

    LogoutMenuItemClickListener(LogoutMenuListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            case 1:
                if (listener.adapter.listener != null) {
                    listener.adapter.listener.onLogoutRequested(listener.account, listener.position);
                }
        }
        // Returns false, so the click is reported as not consumed.
        return false;
    }
}
