/*
 * Loads a thumbnail through a RequestApi, and the api's execution mode picks which path runs.
 * Without an api, the error callback, if one is given, receives a null URL, code -1 and a message,
 * and nothing else runs.
 */
package request;

import lombok.SneakyThrows;

public class ThumbnailLoader {

    private RequestApi api;

    private String url;

    @SneakyThrows
    public void loadThumbnail(final ErrorCallback errorCallback) {
        if (api == null) {
            if (errorCallback != null) {
                errorCallback.onError(null, -1, "Api is null");
            }
            return;
        }

        if (api.getMode() == RequestApi.ExecMode.Synchronous) { // sync
            String thumbnailPicPath = url + "/thumb";
            throw null;
        }
        if (api.getMode() == RequestApi.ExecMode.Asynchronous) { //Async
            api.request(null, null, new RequestApi.Listener() {

            });
        }
    }


    public interface ErrorCallback {
        void onError(String fileUrl, int errorCode, String msg);
    }
}
