/*
 * Drives a quick-connect screen that shows a QR invite code. attachView keeps the view and obtains
 * a session key, fetching it when the cached one is empty, then hands it to startScan. startScan
 * makes sure the QR scanner module is present, installing it on demand. It then asks the config
 * client whether the feature is enabled, builds an invite link from the key and that flag, and
 * turns the link into a bitmap of size 600 for the view. Failures along the way end in the view's
 * exit dialog. detachView and cleanup both clear the view field, and most of the asynchronous
 * callbacks check it before use.
 */
package app.core;

import util.StringUtils;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import com.belrazo.spi.module.QRScannerModule;
import com.belrazo.spi.provider.QRScannerProvider;
import com.belrazo.util.Log;

import app.callback.AppConfigInteractorImpl;
import app.callback.BinderController;
import app.callback.Callback;
import app.callback.ContactLookupService;
import app.callback.ProfileInteractorImpl;
import app.board.SessionManager;
import app.deeplink.GroupJoinLinkHandler;
import module.ModuleManager;

final class QrScanPresenter implements QuickConnectPresenter {
    private static final String TAG = "r0";
    private final BinderController session = ProfileInteractorImpl.getInstance();
    private ContactLookupService client = new AppConfigInteractorImpl();
    private QuickConnectView view;

    @Override
    public void attachView(QuickConnectView view) {
        this.view = view;
        // An empty or missing key forces a round trip through fetchSessionKey. The key it returns,
        // which may be null, is passed on unchanged.
        final String sessionId = session.getBinderInfo().getSessionKey();
        if (StringUtils.isEmpty(sessionId)) {
            session.fetchSessionKey(new Callback<String>() {
                @Override
                public void onCompleted(@Nullable String sessionId) {
                    startScan(sessionId);
                }

                @Override
                public void onError(int errCode, @Nullable String error) {
                    Log.d(TAG, "retrieve t failed: code={}, msg={}", errCode, error);
                    // The view may have been detached while the fetch was running, hence the null
                    // check.
                    if (QrScanPresenter.this.view != null) {
                        QrScanPresenter.this.view.showExitDialog();
                    }
                }
            });
        } else {
            startScan(sessionId);
        }
    }

    @Override
    public String getQuickConnectUrl() {
        // The URL returned here is the name field of the binder info.
        return ProfileInteractorImpl.getInstance().getBinderInfo().getName();
    }

    private void startScan(final String sessionId) {
        final QRScannerModule module = (QRScannerModule) ModuleManager.getModule(QRScannerProvider.class);
        if (ModuleManager.getInstaller() != null && module == null) {
            // The scanner is a dynamic module; install it first and retry
            ModuleManager.getInstaller().install("QRScanner", new ModuleManager.ModuleInstallListener() {
                @Override
                public void onInstallStateChanged(ModuleManager.InstallState state) {
                    Log.i(TAG, "onInstallStateUpdated: module={}, state={}", "QRScanner", state);
                    if (state == ModuleManager.InstallState.INSTALLED) {
                        // The retry looks the module up again now that it is installed. Any other
                        // reported state falls back to the share sheet instead of a QR code.
                        startScan(sessionId);
                    } else if (view != null) {
                        view.openShareSheet();
                    }
                }
            });
            return;
        }
        // The availability check uses the client's own session id; the sessionId argument is used
        // only to build the invite link.
        client.checkAvailable(client.getSessionId(), new Callback<Boolean>() {
            @Override
            public void onCompleted(@Nullable Boolean enabled) {
                // When the organization hides QR codes, the result is dropped and nothing is
                // shown.
                if (!isQrCodeVisible()) {
                    return;
                }
                // Failures while building the link or the bitmap are printed and reported through
                // the exit dialog while a view is attached.
                try{
                    String qrContent = GroupJoinLinkHandler.buildQrInviteLink(sessionId, enabled);
                    Bitmap bp = module.generate(qrContent, 600);
                    view.showQrCode(bp);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (view != null) {
                        view.showExitDialog();
                    }
                }
            }

            @Override
            public void onError(int errCode, @Nullable String error) {
                Log.w(TAG, "fetchWebAppConfig failed: code={}, msg={}", errCode, error);
                if (view != null) {
                    view.showExitDialog();
                }
            }
        });
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void cleanup() {
        view = null;
    }

    @Override
    public boolean isQrCodeVisible() {
        return SessionManager.getInstance().getSessionInfo().getOrganization().isQrCodeVisible();
    }

    @Override
    public String getQrCodeText() {
        return SessionManager.getInstance().getSessionInfo().getOrganization().getQrCodeText();
    }

    /**
     * This presenter takes no input data.
     */
    @Override
    public void setData(Void data) {
    }
}
