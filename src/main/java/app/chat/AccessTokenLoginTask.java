/*
 * Logs the client in with an access token and reports the outcome through the ApiCallback given to
 * the constructor. On success it resets branding, records the current time as the last active time
 * and removes the session timeout for the base domain. When the profile has an organization ID,
 * completion waits until a Group2 for that organization first subscribes or fails. Link errors are
 * converted to SDK codes and then mapped before being passed on.
 */
package app.chat;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

import app.binder.client.LoggerProvider;
import app.binder.model.Group2;
import app.branding.BrandingManager;
import app.callback.Callback;
import app.callback.ProfileInteractorImpl;

/**
 * login via access token
 */

public class AccessTokenLoginTask extends CallbackTask<String, Void> {
    /**
     * Receives every outcome of the login; the inherited callback field stays null because super
     * is given null.
     */
    private ApiCallback<Void> callback3;

    public AccessTokenLoginTask(@NonNull ApiCallback<Void> callback) {
        super(null); //not need callback param to super
        this.callback3 = callback;
    }

    @Override
    public void execute(String token) {
        // Each call starts one link request, and the callback below fires once from whichever
        // branch finishes.
        InteractorFactory.getInstance().makeLoginInteractor().linkWithAccessToken(token, new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                BrandingManager.getInstance().reset();
                Log.i("LinkWithAccessToken", "linkWithAccessToken: success");
                MepClientInternal.updateLastActiveTime(System.currentTimeMillis());
                AccountManager.removeSessionTimeout(ChatClientDelegateImpl.getInstance().getBaseDomain());

                // If the user has an organization, wait for it to respond before completing.
                if (!TextUtils.isEmpty(ProfileInteractorImpl.getInstance().getOrgId())) {
                    // The Group2 is held only by this listener; both final events call cleanup
                    // before completing, so the group is released once the login is reported.
                    Group2 group = new Group2(LoggerProvider.getInstance(), ProfileInteractorImpl.getInstance().getOrgId());
                    group.addListener(new Group2.GroupListener() {
                        @Override
                        public void onGroupSubscribed() {
                            group.cleanup();
                            if (callback3 != null) {
                                callback3.onCompleted(null);
                            }
                        }

                        @Override
                        public void onGroupUpdated() {
                            // Do nothing
                        }

                        // A group failure still completes the login as a success, and the group's
                        // error code and message are dropped.
                        @Override
                        public void onError(int errorCode, String message) {
                            group.cleanup();
                            if (callback3 != null) {
                                callback3.onCompleted(null);
                            }
                        }
                    });
                } else {
                    if (callback3 != null) {
                        callback3.onCompleted(null);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e("LinkWithAccessToken", "linkWithAccessToken: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
                if (callback3 != null) {
                    // The raw code goes through convertToSDKErrorCode first and that result
                    // through mapMepErrorCode, so callers see the mapped code with the original
                    // message.
                    callback3.onError(MepClientInternal.mapMepErrorCode(ErrorCodeUtils.convertToSDKErrorCode(errorCode)), errorMsg);
                }
            }
        });
    }
}
