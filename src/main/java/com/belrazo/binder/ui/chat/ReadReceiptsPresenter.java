/*
 * Presenter contract for the read-receipts screen, adding one call that loads a feed's receipts.
 */
package com.belrazo.binder.ui.chat;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.ui.base.Presenter;

public interface ReadReceiptsPresenter extends Presenter<ReadReceiptsView, Binder2> {

    void loadReceipts(BinderFeed feed);
}
