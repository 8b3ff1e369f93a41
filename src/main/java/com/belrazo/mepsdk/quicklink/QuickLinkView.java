/*
 * Callbacks a quick link presenter uses to report creation, content rejected by type or size, and
 * pin changes.
 */
package com.belrazo.mepsdk.quicklink;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.ui.base.BaseView;

public interface QuickLinkView extends BaseView {
    void onQuickLinkCreated(Binder2 binder2);
    void onUnsupportedType();
    void onTooLarge();
    void onPinChanged(boolean pinned);
}
