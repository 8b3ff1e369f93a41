/*
 * Presenter contract supplying the quick-connect URL, QR visibility and QR caption text.
 */
package app.core;

import com.belrazo.binder.ui.base.Presenter;

interface QuickConnectPresenter extends Presenter<QuickConnectView, Void> {

    String getQuickConnectUrl();

    boolean isQrCodeVisible();

    String getQrCodeText();

}
