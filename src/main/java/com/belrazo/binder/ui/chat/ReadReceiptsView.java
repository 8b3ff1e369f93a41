/*
 * View contract for the read-receipts screen: replace the whole list, or update one receipt.
 */
package com.belrazo.binder.ui.chat;

import app.callback.BinderApi2;

import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

public interface ReadReceiptsView extends BaseView {
    void showReceipts(List<BinderApi2.BinderRecord> receipts);

    void onReceiptChanged(BinderApi2.BinderRecord record);
}
