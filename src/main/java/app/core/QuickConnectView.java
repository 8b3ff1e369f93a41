/*
 * View contract for the quick-connect screen: exit dialog, share sheet and QR bitmap.
 */
package app.core;

import android.graphics.Bitmap;

import com.belrazo.binder.ui.base.BaseView;

interface QuickConnectView extends BaseView {

    void showExitDialog();

    void openShareSheet();

    void showQrCode(Bitmap bitmap);

}
