/*
 * Click handler for an edit-mode row's options button. It builds a popup with a single Log Out
 * item in the danger color, using id 1. Item clicks go to LogoutMenuItemClickListener, which reads
 * the adapter, account and position stored here.
 */
package com.belrazo.mepsdk.account;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.belrazo.mepsdk.R;

import app.binder.model.AccountEntity;

class LogoutMenuListener implements View.OnClickListener {
    /**
     * Package-private and final so that LogoutMenuItemClickListener can read them directly.
     */
    final AccountAdapter adapter;
    final AccountEntity account;
    final int position;

    @Override
    public void onClick(View v) {
        Context context = v.getContext();
        final PopupMenu popupMenu = new PopupMenu(context, v);
        SpannableString menuLogoutTitle = new SpannableString(context.getResources().getString(R.string.Log_Out));
        // The span covers the full title, from index 0 to its length, with no flags.
        menuLogoutTitle.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.mxColorDanger)), 0, menuLogoutTitle.length(), 0);
        // Group 0, item id 1, order 0; the id must match the case in LogoutMenuItemClickListener.
        popupMenu.getMenu().add(0, 1, 0, menuLogoutTitle);
        popupMenu.setOnMenuItemClickListener(new LogoutMenuItemClickListener(this));
        popupMenu.show();
    }

    LogoutMenuListener(AccountAdapter adapter, AccountEntity account, int position) {
        this.adapter = adapter;
        this.account = account;
        this.position = position;
    }
}
