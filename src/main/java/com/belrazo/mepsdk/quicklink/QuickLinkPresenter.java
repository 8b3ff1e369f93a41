/*
 * Contract for a presenter that takes a binder id as its data, creates and deletes quick links,
 * and pins or unpins them, reporting back to a QuickLinkView.
 */
package com.belrazo.mepsdk.quicklink;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.Presenter;

/**
 * Presenter for creating quick links and pinning them.
 */
public interface QuickLinkPresenter extends Presenter<QuickLinkView, String> {
    void createQuickLink(UserBinder binder, BinderFolder folder, @NonNull String url, String title, long width, long height, String snapshotPath, String thumnailPath);

    void deleteQuickLink(String binderId);
    void setPinned(String serviceId, String pinType, boolean pin, String orgId);
}
