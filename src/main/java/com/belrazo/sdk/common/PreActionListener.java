package com.belrazo.sdk.common;

import android.view.View;

/**
 * Hook the host app hands to the client delegate (livechat.MEPClientDelegate) to run before an
 * SDK action (e.g. submitting an e-sign): the action goes on only when the callback is handled with true.
 */
public interface PreActionListener<T> {

    void onPreAction(View view, T data, PreActionCallback<Boolean> callback);
}
