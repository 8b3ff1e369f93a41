/*
 * Builds a link in two steps: it fetches the user's access token, then asks the link's own host
 * for a derived token through an SDK HTTP request. That derived token replaces the "$srltoken"
 * placeholder in the link's URL. Failures go to the optional callback: 400 for a missing or
 * malformed URL, and 401 for an empty access token or a response without a token. When the access
 * token fetch itself fails, the interactor's own code is passed on.
 */
package com.belrazo.mepsdk.quicklink;

import android.text.TextUtils;

import com.belrazo.mepsdk.dashboard.QuickLinkData;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;

import api.ApiRequest;
import api.ResponseData;
import app.binder.client.LoggerProvider;
import app.callback.Callback;
import app.callback.ProfileInteractorImpl;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SrlLinkProvider implements QuickLinkProvider {

    /**
     * content is the access token, and it goes into the proxy URL's query exactly as it is,
     * without URL encoding.
     */
    private void fetchSrlToken(final QuickLinkData data, final String content, ApiCallback<String> callback) {
        if(data == null || TextUtils.isEmpty(data.getUrl())) {
            if(callback != null) {
                callback.onError(400, "invalid request");
            }
            return;
        }

        try {
            URL url = new URL(data.getUrl());
            // Only the host is kept: a link on host H becomes an https GET to H's /srltoken path
            // with the access token as moxtratoken.
            String host = url.getHost();

            String proxyUrl = "https://{{host}}/srltoken?moxtratoken={{token}}";
            proxyUrl = proxyUrl.replace("{{host}}", host);
            proxyUrl = proxyUrl.replace("{{token}}", content);

            // A random UUID gives each request its own id.
            String reqId = UUID.randomUUID().toString();
            ApiRequest req = new ApiRequest("SEND_HTTP_REQUEST");
            req.setRequestId(reqId);
            req.setOrgId(ProfileInteractorImpl.getInstance().getOrgId());
            req.addParam("method", "GET");
            req.addParam("url", proxyUrl);

            Log.d("SRLServiceProvider", "fetchSRLToken: req={}", req);

            // The callback reads resp directly and never consults err.
            LoggerProvider.getInstance().sendRequest(req, (resp, err) -> {
                Log.d("SRLServiceProvider", "fetchSRLToken: resp received");

                boolean success = false;
                if (resp.isSuccess()) {
                    ResponseData data1 = resp.getData();
                    if (data1 != null) {
                        String responseStr = data1.getString("content");
                        try {
                            JSONObject jsonObject = new JSONObject(responseStr);
                            // optString gives an empty string when "token" is missing, and that
                            // counts as failure.
                            String token = jsonObject.optString("token");
                            if (!TextUtils.isEmpty(token)) {
                                success = true;
                                if (callback != null) {
                                    // Every occurrence of "$srltoken" in the original URL is
                                    // replaced; a URL without the placeholder comes back
                                    // unchanged.
                                    callback.onCompleted(data.getUrl().replace("$srltoken", token));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                Log.d("SRLServiceProvider", "fetchSRLToken: success={}", success);
                // success stays false for an unsuccessful response, missing data, bad JSON or an
                // empty token, and each of these is reported as 401.
                if (callback != null && !success) {
                    int ec = 401;
                    callback.onError(ec, "invalid access token");
                }
            });
        } catch (MalformedURLException e) {
            // A malformed URL is reported with the same 400 as a missing one.
            if (callback != null) {
                callback.onError(400, "invalid request");
            }
            e.printStackTrace();
        }
    }

    @Override
    public void generateLink(final QuickLinkData data, final ApiCallback<String> apiCallback) {
        // The access token is fetched first, and its value becomes the content of the proxy
        // request.
        ProfileInteractorImpl.getAccessToken(new Callback<String>() {
            @Override
            public void onCompleted(String result) {
                if (!TextUtils.isEmpty(result)) {
                    fetchSrlToken(data, result, apiCallback);
                } else {
                    if (apiCallback != null) {
                        apiCallback.onError(401, "invalid access token");
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (apiCallback != null) {
                    apiCallback.onError(errorCode, errorMessage);
                }
            }
        });
    }
}
