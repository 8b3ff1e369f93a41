/*
 * Asks the profile interactor for a JWT whose content is the quick link's section title, and
 * passes the result or error on to the caller's callback when one is given. For JWT links the
 * click handler writes a JSON parameter string into that section title before calling here.
 */
package com.belrazo.mepsdk.quicklink;

import com.belrazo.mepsdk.dashboard.QuickLinkData;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;

import app.callback.Callback;
import app.callback.ProfileInteractorImpl;

public class JwtLinkProvider implements QuickLinkProvider {
    @Override
    public void generateLink(final QuickLinkData data, final ApiCallback<String> callback) {

        // data must be non-null here.
        String content = data.getSectionTitle();

        Log.i("JwtServiceProvider", "generateLink: {}", content);

        // 15 minutes
        long expires = 900000L;
        // The expiry is given in milliseconds: 900000 = 15 × 60 × 1000.
        ProfileInteractorImpl.createJwt(expires, content, new Callback<String>() {
            @Override
            public void onCompleted(String result) {
                if (callback != null) {
                    callback.onCompleted(result);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (callback != null) {
                    callback.onError(errorCode, errorMessage);
                }
            }
        });

    }

}
