package ssotype;

import android.content.Context;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.SsoOption;

import app.binder.model.Group2;
import app.board.SessionManager;
import module.ModuleManager;

/**
 * Which sign-in choices the org offers, from its SSO option:
 * 0 = email/phone and password only (no valid option, or no IdP),
 * 1 = email/phone and password, employees may sign in with the internal IdP (no client IdP),
 * 2 = client SSO plus password sign-in for employees (client IdP only),
 * 3 = one shared SSO for everyone (client and internal IdP are the same),
 * 4 = client SSO and employee SSO (two different IdPs).
 */
public final class SsoTypeResolver {
    private SsoTypeResolver() {
    }

    public static int resolve(SsoOption option, boolean valid) {
        if (!valid || option == null) {
            return 0;
        }
        if (TextUtils.isEmpty(option.clientIdpId)) {
            return TextUtils.isEmpty(option.internalIdpId) ? 0 : 1;
        }
        if (TextUtils.isEmpty(option.internalIdpId)) {
            return 2;
        }
        return option.clientIdpId.equals(option.internalIdpId) ? 3 : 4;
    }

    /**
     * Clients may sign themselves up when the org allows it.
     */
    public static boolean isSignUpEnabled(Context context) {
        Group2 group = SessionManager.getInstance().getSessionInfo().getGroup();
        return group != null && group.isClientSelfSignupEnabled();
    }

    /**
     * Joining by scanning an org's QR code is a way of signing up; it needs the QR module in the
     * build.
     */
    public static boolean isScanEnabled(Context context) {
        return isSignUpEnabled(context) && ModuleManager.findModuleClass("QRScanner") != null;
    }

    /**
     * The org changed: its settings are read again from the server.
     */
    public static void refresh(Context context) {
        SessionManager.getInstance().getSessionInfo().loadGroupFresh(null);
    }
}
