/*
 * Sends a chatbot postback for one chat feed item on an AsyncTask. The constructor stores the
 * inputs, doInBackground passes them to sendPostback, and onPostExecute reacts to the code it
 * returns. sendPostback nests the user, the button text and payload, and the target board into one
 * request object. Gson turns that object into JSON, and OkHttp posts it, through an HTTP proxy
 * when ProxyManager has one. The call is only queued, so the return code reports only the early
 * check: 20 when the feed has no view token, 0 once the request is queued.
 */
package com.belrazo.binder.ui.chat;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.ui.base.BaseView;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import core.AppContext;
import app.callback.ProfileInteractorImpl;
import com.google.gson.annotations.SerializedName;
import proxy.ProxyManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;

public class BotPostbackTask extends AsyncTask {

    private static final String TAG = BotPostbackTask.class.getSimpleName();

    /**
     * These nested holders exist only to be serialized by Gson, and each SerializedName sets the
     * JSON key of its field.
     */
    static class PostbackUser {
        @SerializedName("id")
        String id;

        @SerializedName("name")
        String name;
    }

    static class PostbackPayload {
        @SerializedName("text")
        String text;

        @SerializedName("payload")
        String payload;
    }

    static class PostbackTarget {
        @SerializedName("id")
        String id;

        @SerializedName("object_type")
        String objectType;
    }

    /**
     * Event part of the body, holding when, who, what was pressed and on which board.
     */
    static class PostbackEvent {
        @SerializedName("timestamp")
        String timestamp;

        @SerializedName("user")
        PostbackUser user;

        @SerializedName("postback")
        PostbackPayload postback;

        @SerializedName("target")
        PostbackTarget target;
    }

    /**
     * Top-level JSON body, with the event nested under "event".
     */
    static class PostbackRequest {
        @SerializedName("message_id")
        String messageId;

        @SerializedName("message_type")
        String messageType;

        @SerializedName("binder_id")
        String binderId;

        @SerializedName("client_id")
        String clientId;

        @SerializedName("org_id")
        String orgId;

        @SerializedName("event")
        PostbackEvent event;
    }

    /**
     * The arguments are only stored here, and doInBackground passes them on unchanged.
     */
    public BotPostbackTask(BinderFeed binder, String text, String payload, String clientId, String baseUrl,
            BaseView view) {
        this.binder = binder;
        this.text = text;
        this.payload = payload;
        this.view = view;
        this.clientId = clientId;
        this.baseUrl = baseUrl;
    }

    BinderFeed binder;
    String text;
    String payload;
    String clientId;
    String baseUrl;
    BaseView view;

    /**
     * Builds and queues the postback, then returns a status code right away without waiting for
     * the server's reply.
     */
    public Integer sendPostback(BinderFeed binder, String text, String payload, String clientId,
            String baseUrl) {
        // A feed item with no view token stops here with code 20, before any request is built, and
        // onPostExecute turns that code into the warning message.
        if (binder.getViewTokensToken() == null) {
            return 20;
        }

        // The URL is built from the board id and the feed sequence, so base "B", board "b1" and
        // sequence 7 give "B/board/b1/callback/7".
        String url = baseUrl + "/board/" + binder.getBoardId() + "/callback/"
                + binder.getFeedSequence();

        PostbackUser user = new PostbackUser();
        user.id = ProfileInteractorImpl.getInstance().getBinderInfo().getUserId();
        user.name = ProfileInteractorImpl.getInstance().getBinderInfo().getName();

        PostbackPayload pp = new PostbackPayload();
        pp.text = text;
        // A null payload is sent as an empty string rather than left out of the JSON.
        pp.payload = (payload == null ? "" : payload);

        PostbackTarget target = new PostbackTarget();
        target.id = binder.getBoardId();
        target.objectType = "binder";

        PostbackEvent pe = new PostbackEvent();
        // Epoch milliseconds, sent as a string.
        pe.timestamp = String.valueOf(System.currentTimeMillis());
        pe.user = user;
        pe.postback = pp;
        pe.target = target;

        PostbackRequest pr = new PostbackRequest();
        pr.messageId = String.valueOf(binder.getFeedSequence());
        pr.binderId = binder.getBoardId();
        pr.messageType = "bot_postback";
        // The org id comes from the feed's actor first, and the profile's org id is used only when
        // that is empty.
        String orgId = "";
        if (binder.getActor2() != null) {
            orgId = binder.getActor2().getOrgId();
        }
        if (orgId.isEmpty()) {
            orgId = ProfileInteractorImpl.getInstance().getBinderInfo().getOrgId();
        }
        pr.orgId = orgId;
        pr.clientId = clientId;
        pr.event = pe;

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        // With a configured proxy, all traffic goes through it as HTTP, and the authenticator
        // below answers its auth challenges.
        if (ProxyManager.getInstance().getProxy() != null) {
            clientBuilder
                    .proxy(new Proxy(Proxy.Type.HTTP,
                            new InetSocketAddress(ProxyManager.getInstance().getProxy().proxy,
                                    ProxyManager.getInstance().getProxy().port)))
                    .proxyAuthenticator(new Authenticator() {
                        @Override
                        public Request authenticate(Route chain, Response request) throws IOException {
                            // The proxy settings are read again at challenge time, and basic
                            // credentials are attached only when both name and password are set;
                            // returning null tells OkHttp to give up on the challenge.
                            if (ProxyManager.getInstance().getProxy() != null
                                    && !TextUtils.isEmpty(ProxyManager.getInstance().getProxy().name)
                                    && !TextUtils.isEmpty(ProxyManager.getInstance().getProxy().pass)) {
                                String credential = Credentials.basic(
                                        ProxyManager.getInstance().getProxy().name,
                                        ProxyManager.getInstance().getProxy().pass);

                                return request.request().newBuilder()
                                        .header("Proxy-Authorization", credential)
                                        .build();
                            }
                            return null;
                        }
                    });
        }
        OkHttpClient client = clientBuilder.build();

        // Gson skips null fields by default, so unset values such as a missing name do not appear
        // in the body.
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), new com.google.gson.Gson().toJson(pr));
        // The session is sent as a cookie made from the feed's current user id and token.
        Request request = new Request.Builder()
                .addHeader("Cookie",
                        String.format("c_user=%1s; token=%2s;", binder.getCurrentUserId(),
                                binder.getCurrentUserToken()))
                .url(url).post(body).build();

        // enqueue runs the call on OkHttp's own threads, so success and failure are only logged
        // and never reach the view.
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException exp) {
                Log.e(TAG, "botPostBack Exception:" + exp.getMessage());
            }

            @Override
            public void onResponse(Call call, Response res) throws IOException {
                Log.d(TAG, "botPostBack result:" + res);
                // Closing the response releases its connection, since the body is never read.
                res.close();
            }
        });
        return 0;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (view != null) {
            view.hideProgress();
        }

        // The result is the Integer from sendPostback, unboxed here, and the progress indicator is
        // hidden whatever the code is.
        int res = (int) result;
        if (res == 20) {
            if (view != null) {
                view.showError(AppContext.getString(R.string.warning_bot_unistalled));
            }
        }
        super.onPostExecute(result);
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return sendPostback(binder, text, payload, clientId, baseUrl);
    }
}
