/*
 * Builds asynchronous binder requests that create chat files of several kinds (image, whiteboard,
 * note, url, geo location, web) or upload original files from a path or content Uri, and routes
 * each server reply through one shared handler into the caller's Callback. A Binder2 must first be
 * supplied through markMessageRead, because every request carries its object id. When a content
 * filter listener is set and no ChatContent is passed, most create and upload calls first describe
 * the file (type, size, extension) to the listener and re-enter themselves with that content only
 * if it approves; a denial reports error 403. Uploads first fetch an upload id pair through
 * setPendingAttachment.
 */
package app.callback;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.sdk.chat.controller.ChatContentFilter;
import com.belrazo.sdk.chat.controller.OnChatContentFilteredListener;
import com.belrazo.sdk.chat.model.ChatContent;
import com.belrazo.sdk.chat.model.ChatContentImpl;
import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

import api.ApiRequest;
import api.ApiResponse;
import api.ApiResponse.ResponseStatus;
import api.ResponseData;
import app.binder.client.LoggerProvider;
import app.signing.FileInfo;
import app.board.helpers.FileNameUtils;
import meeting.sdk.BinderSdk;
import util.StringUtils;

/**
 * Each public create method checks its preconditions, optionally runs the content filter, fills an
 * ApiRequest and hands it to client.createBinder with a response callback that forwards to
 * handleCreateFileResponse3.
 */
public class ChatFileCreator implements ChatMessageApi {

    private static final String TAG = "e1";

    /**
     * When non-null, create and upload calls that receive no ChatContent are gated by this
     * listener; cleanup and a null passed to setChatContentFilteredListener both turn the gate
     * off.
     */
    private OnChatContentFilteredListener contentFilteredListener;
    /**
     * Obtained once from LoggerProvider in the constructor; every request in this class is sent
     * through its createBinder, and its hasAccount answer decides whether a request gets the
     * has-account flag.
     */
    private BinderSdk client;
    /**
     * Set only by markMessageRead and null until then, which the create methods reject with
     * IllegalStateException. Its object id becomes the binder id of each request and the object id
     * of each created BinderFile.
     */
    private Binder2 binder;

    /**
     * The client is fixed here, but the binder still has to be supplied through markMessageRead
     * before any request can be built.
     */
    public ChatFileCreator() {
        this.client = LoggerProvider.getInstance();
    }

    /**
     * Create an image content of chat message.
     *
     * @param folder         The folder which will contain the image
     * @param path           The path of the image which will be uploaded
     * @param width          The width of the image
     * @param height         The height of the image
     * @param thumbnailPath  The path of the thumbnail
     * @param originalPath   The original path of the image
     * @param suppressFeed   Whether suppress the chat feed for this target object
     * @param chatContent    The chat content info
     * @param callback       The creation callback
     * @param textFileName   The name of the image
     * @return response
     */
    @Override
    public ApiResponse createMessageRequest(final BinderFolder folder, @NonNull final String path, String textFileName, final long width, final long height, final String thumbnailPath, final String originalPath, final boolean suppressFeed, final ChatContent chatContent, final Callback<BinderFile> callback) {
        Log.d(TAG, "createImageFile()");
        if (binder == null) {
            throw new IllegalStateException("Please call init() first!");
        }
        if (StringUtils.isEmpty(path)) {
            throw new IllegalArgumentException("<path> must not be empty!");
        }
        // The filter runs at most once per call chain: the approved re-entry passes
        // filteredContent as chatContent, so the second call skips this block and goes on to build
        // the request.
        if(this.contentFilteredListener != null && chatContent == null){
            ChatContentImpl temp = new ChatContentImpl();
            final ChatContent filteredContent = temp;
            temp.setType(ChatContent.ChatContentType.File);
            try {
                // A failure reading the size is printed and swallowed, leaving the size at
                // whatever ChatContentImpl holds by default, and the filter still runs.
                temp.setSize(FileUtilsCompat.sizeOf(new File(path)));
            } catch (Throwable t) {
                t.printStackTrace();
            }
            temp.setExtension(FileNameUtils.getExtension(path));
            // Holds the response of the re-entrant call so it can be returned from this frame. It
            // is filled only if the listener calls handle(true) before onChatContentFiltered
            // returns; otherwise this method returns null and the outcome reaches the caller only
            // through callback.
            final AtomicReference<ApiResponse> result = new AtomicReference<ApiResponse>(null);

            contentFilteredListener.onChatContentFiltered(temp, new ChatContentFilter() {
                @Override
                public void handle(boolean handle) {
                    Log.i(TAG, "createImageFile(), result={}",handle);
                    if (handle){
                        ApiResponse response = createMessageRequest(folder, path, textFileName, width, height, thumbnailPath, originalPath, suppressFeed, filteredContent, callback);
                        result.set(response);
                    }else{
                        // A rejection sends no request; the callback, when present, gets code 403
                        // with the message file not allowed.
                        if (callback != null) callback.onError(403, "file not allowed");
                    }
                }
            });
            return result.get();
        }
        ApiRequest req = new ApiRequest("CREATE_FILE");
        // Each request gets a fresh random UUID as its request id.
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(binder.getObjectId());
        // The has-account flag is set only when the client reports an account for this binder;
        // otherwise it keeps ApiRequest's default.
        if (client.hasAccount(binder.getObjectId())) {
            req.setHasAccount(true);
        }
        req.setAsync(true);
        req.put("type", "image");
        req.put("width", width);
        req.put("height", height);
        req.put("path", path);
        // A null name is sent as an empty string, while empty thumbnail and original paths are
        // left out of the request entirely.
        req.put("name", textFileName == null ? "" : textFileName);
        if (!StringUtils.isEmpty(thumbnailPath)) {
            req.put("thumbnail_path", thumbnailPath);
        }
        // Without a folder no parent id is set on the request.
        if (folder != null) {
            req.setParentId(folder.getId());
        }
        if (!StringUtils.isEmpty(originalPath)) {
            req.put("original_path", originalPath);
        }
        req.putBoolean("supress_feed", suppressFeed);
        Log.i(TAG, "createImageFile(), req={}", req);

        // Returns whatever createBinder returns for the request; the reply passed to the response
        // callback is interpreted by handleCreateFileResponse3.
        return client.createBinder(req, ((BinderSdk.ResponseCallback) new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String instId) {
                handleCreateFileResponse3(resp, callback);
            }
        }));
    }

    /**
     * Uploads the content behind a Uri as an original file. It requires a binder and a non-null
     * Uri, and a FileInfo built from the app context supplies the size and path used for the
     * filter. When not filtered, it asks setPendingAttachment for an upload id pair, returns null
     * without sending if either id is empty once that call returns, and otherwise sends
     * UPLOAD_ORIGINAL_FILE.
     */
    @Override
    public ApiResponse uploadFileMessage(BinderFolder folder, Uri source, @NonNull String textFileName, boolean suppressFeed, ChatContent content, Callback<BinderFile> callback) {
        if (binder == null) {
            throw new IllegalStateException("Please call init() first!");
        }

        if (source == null) {
            throw new IllegalArgumentException("invalid uri!");
        }
        // FileInfo is created before the filter check, so it is built both on the filtered pass
        // and again on the re-entered pass.
        FileInfo fileInfo = FileInfo.create(LoggerProvider.getAppContext(), source);
        Log.i(TAG, "uploadResourceFile: fileInfo={}", fileInfo);
        if(this.contentFilteredListener != null && content == null) {
            ChatContentImpl temp = new ChatContentImpl();
            final ChatContent filteredContent = temp;
            temp.setType(ChatContent.ChatContentType.File);
            try {
                temp.setSize(fileInfo.getSize());
            } catch (Throwable t) {
                t.printStackTrace();
            }
            temp.setExtension(FileNameUtils.getExtension(fileInfo.getPath()));
            final AtomicReference<ApiResponse> result = new AtomicReference<ApiResponse>(null);

            contentFilteredListener.onChatContentFiltered(temp, new ChatContentFilter() {
                @Override
                public void handle(boolean handle) {
                    Log.i(TAG, "uploadResourceFile(), result={}",handle);
                    if (handle){
                        ApiResponse response = uploadFileMessage(folder, source, textFileName, suppressFeed, filteredContent, callback);
                        result.set(response);
                    }else{
                        if (callback != null) callback.onError(403, "file not allowed");
                    }
                }
            });
            return result.get();
        }
        // The pair starts empty and is filled only inside the GET_UPLOAD_FEED_ID response handler
        // in setPendingAttachment, so its fields are set by the check below only if createBinder
        // has run that handler by then.
        StringPair idPair = new StringPair();
        setPendingAttachment(idPair);
        Log.i(TAG, "uploadResourceFile(), uploadId={}, uploadFileId={}", idPair.first, idPair.second);
        if (TextUtils.isEmpty(idPair.first) || TextUtils.isEmpty(idPair.second)) {
            Log.w(TAG, "uploadResourceFile(), generate upload id failed.");
            return null;
        }

        ApiRequest req = new ApiRequest("UPLOAD_ORIGINAL_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(binder.getObjectId());
        req.setAsync(true);
        // The Uri goes in its toString() form as the path.
        req.put("path", source.toString());
        req.put("name", textFileName == null ? "" : textFileName);
        req.put("upload_id", idPair.first);
        req.put("upload_file_id", idPair.second);
        if (folder != null) {
            req.setParentId(folder.getId());
        }
        req.putBoolean("supress_feed", suppressFeed);
        // Only this upload sets use_file_descriptor; sendTextMessage sends the same request type
        // without it.
        req.putBoolean("use_file_descriptor", true);
        Log.i(TAG, "uploadResourceFile(), req={}", req);

        return client.createBinder(req, ((BinderSdk.ResponseCallback) new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String instId) {
                handleCreateFileResponse3(resp, callback);
            }
        }));
    }

    /**
     * Create a whiteboard object in the chat message.
     *
     * @param folder        The folder which will contain the whiteboard
     * @param width         The width of the whiteboard
     * @param height        The height of the whiteboard
     * @param name          The name of the whiteboard
     * @param suppressFeed  Whether suppress the chat feed for this target object
     * @param callback      The creation callback
     */
    @Override
    public void fetchMessages(BinderFolder folder, int width, int height, String name, boolean suppressFeed, Callback<BinderFile> callback) {
        if (binder == null) {
            throw new IllegalStateException("Please call init() first!");
        }
        // Sends a whiteboard CREATE_FILE with no content filter and without setting the async
        // flag, unlike the image and note requests.
        ApiRequest req = new ApiRequest("CREATE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(this.binder.getObjectId());
        if (client.hasAccount(this.binder.getObjectId())) {
            req.setHasAccount(true);
        }
        req.put("type", "whiteboard");
        // Zero dimensions fall back to 768 by 1024; for example width 0 and height 500 send width
        // 768 and height 500. Negative values pass through unchanged.
        req.put("width", width == 0 ? 768 : width);
        req.put("height", height == 0 ? 1024 : height);
        req.put("name", name == null ? "" : name);
        if (folder != null) {
            req.setParentId(folder.getId());
        }
        req.putBoolean("supress_feed", suppressFeed);
        Log.i(TAG, "createWhiteboardFile(), req={}", req);

        // The createBinder result is discarded because this method returns void; the outcome
        // reaches the caller only through callback.
        client.createBinder(req, ((BinderSdk.ResponseCallback) new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String instId) {
                handleCreateFileResponse3(resp, callback);
            }
        }));
    }

    /**
     * Handle the server response of a file creation request.
     *
     * @param response The server response
     * @param callback The creation callback
     */
    private void handleCreateFileResponse3(ApiResponse response, Callback<BinderFile> callback) {
        Log.d(TAG, "handleCreateFileResponse(), response={}", response);
        ResponseStatus status = response.getStatus();
        ResponseData data = response.getData();
        if (status == ResponseStatus.SUCCESS) {
            BinderFile file = null;
            if (data != null) {
                String fileId = null;
                // The id comes from the first element's item_id when file_id is a non-empty list,
                // otherwise from file_id read as a plain string; for example file_id [{item_id:
                // F1}] yields F1.
                List<ResponseData> dataList = data.getList("file_id");
                if (dataList != null && !dataList.isEmpty()) {
                    ResponseData d = dataList.get(0);
                    if (d != null) {
                        fileId = d.getString("item_id");
                    }
                } else {
                    fileId = data.getString("file_id");
                }
                Log.d(TAG, "handleCreateFileResponse(), id={}", fileId);
                // An empty or missing id leaves file null, and onCompleted is still called,
                // receiving null.
                if (!StringUtils.isEmpty(fileId)) {
                    file = new BinderFile();
                    file.setId(fileId);
                    // The object id is read from the current binder when the response arrives, so
                    // a binder replaced by markMessageRead in the meantime is the one used.
                    file.setObjectId(binder.getObjectId());
                }
            }
            if (callback != null) {
                callback.onCompleted(file);
            }
        } else if (status == ResponseStatus.ERROR) {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        } else if (status == ResponseStatus.PENDING) {
            if (data != null && !TextUtils.isEmpty(data.getString("fd")) && (callback instanceof StringCallback)) {
                String taskId = response.getPendingId();
                ((StringCallback) callback).onResult(taskId);
            }
        }
    }

    /**
     * Create a clip (note) file in the chat message.
     *
     * @param folder         The folder which will contain the clip
     * @param path           The path of the clip
     * @param name           The name of the clip
     * @param width          The width of the clip
     * @param height         The height of the clip
     * @param backgroundPath The path of the background
     * @param thumbnailPath  The path of the thumbnail
     * @param mediaLength    The media length of the clip
     * @param suppressFeed   Whether suppress the chat feed for this target object
     * @param object         The chat content info
     * @param callback       The creation callback
     */
    @Override
    public void updateMessage(BinderFolder folder, @NonNull String path, String name, long width, long height, String backgroundPath, String thumbnailPath, long mediaLength, boolean suppressFeed, ChatContent object, Callback<BinderFile> callback) {
        if (binder == null) {
            throw new IllegalStateException("Please call init() first!");
        }

        if (StringUtils.isEmpty(path)) {
            throw new IllegalArgumentException("<path> must not be empty!");
        }
        // Works like the filter step in createMessageRequest, but nothing is returned: after
        // handing the content to the listener the method returns at once, and the approved
        // re-entry sends the request.
        if (this.contentFilteredListener != null && object == null) {
            ChatContentImpl temp = new ChatContentImpl();
            final ChatContent filteredContent = temp;
            temp.setType(ChatContent.ChatContentType.File);
            try {
                temp.setSize(FileUtilsCompat.sizeOf(new File(path)));
            } catch (Throwable t) {
                t.printStackTrace();
            }
            temp.setExtension(FileNameUtils.getExtension(path));
            contentFilteredListener.onChatContentFiltered(filteredContent, new ChatContentFilter() {
                @Override
                public void handle(boolean handle) {
                    Log.i(TAG, "createVideoFile(), result={}",handle);
                    if (handle){
                        updateMessage(folder, path, name, width, height, backgroundPath, thumbnailPath, mediaLength, suppressFeed, filteredContent, callback);
                    }else{
                        if (callback != null) callback.onError(403, "file not allowed");
                    }
                }
            });
            return;
        }
        // Builds a note CREATE_FILE in which width, height and media_length are always sent, while
        // thumbnail and background paths are added only when non-empty.
        ApiRequest req = new ApiRequest("CREATE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(binder.getObjectId());
        if (client.hasAccount(binder.getObjectId())) {
            req.setHasAccount(true);
        }
        req.setAsync(true);
        req.put("type", "note");
        req.put("path", path);
        req.put("name", name == null ? "" : name);
        if (StringUtils.isNotEmpty(thumbnailPath)) {
            req.put("thumbnail_path", thumbnailPath);
        }
        if (StringUtils.isNotEmpty(backgroundPath)) {
            req.put("background_path", backgroundPath);
        }
        req.put("width", width);
        req.put("height", height);
        req.put("media_length", mediaLength);
        if (folder != null) {
            req.setParentId(folder.getId());
        }
        req.putBoolean("supress_feed", suppressFeed);
        Log.i(TAG, "createClipFile(), req={}", req);

        client.createBinder(req, ((BinderSdk.ResponseCallback) new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String instId) {
                handleCreateFileResponse3(resp, callback);
            }
        }));
    }

    /**
     * Uploads the file at the path given as textMessage as an original file. It throws if
     * textMessage is empty, runs the content filter on that path, then follows the same upload id
     * pair steps as uploadFileMessage, returning null when either id is empty, but sends the path
     * string itself and does not set use_file_descriptor.
     */
    @Override
    public ApiResponse sendTextMessage(BinderFolder folder, String textMessage, String textFileName, boolean suppressFeed, ChatContent object, Callback<BinderFile> callback) {
        if (binder == null) {
            throw new IllegalStateException("Please call init() first!");
        }

        if (StringUtils.isEmpty(textMessage)) {
            throw new IllegalArgumentException("<path> must not be empty!");
        }
        if (contentFilteredListener != null && object == null) {
            ChatContentImpl temp = new ChatContentImpl();
            final ChatContent filteredContent = temp;
            temp.setType(ChatContent.ChatContentType.File);
            try {
                // textMessage serves as the file path for both the size and the extension handed
                // to the filter.
                temp.setSize(FileUtilsCompat.sizeOf(new File(textMessage)));
            } catch (Throwable t) {
                t.printStackTrace();
            }
            temp.setExtension(FileNameUtils.getExtension(textMessage));
            final AtomicReference<ApiResponse> result = new AtomicReference<ApiResponse>(null);

            contentFilteredListener.onChatContentFiltered(temp, new ChatContentFilter() {
                @Override
                public void handle(boolean handle) {
                    Log.i(TAG, "uploadResourceFile(), result={}",handle);
                    if (handle){
                        ApiResponse response = sendTextMessage(folder, textMessage, textFileName, suppressFeed, filteredContent, callback);
                        result.set(response);
                    }else{
                        if (callback != null) callback.onError(403, "file not allowed");
                    }
                }
            });
            return result.get();
        }
        StringPair idPair = new StringPair();
        setPendingAttachment(idPair);
        Log.i(TAG, "uploadResourceFile(), uploadId={}, uploadFileId={}", idPair.first, idPair.second);
        if (StringUtils.isEmpty(idPair.first) || StringUtils.isEmpty(idPair.second)) {
            Log.w(TAG, "uploadResourceFile(), generate upload id failed.");
            return null;
        }

        ApiRequest req = new ApiRequest("UPLOAD_ORIGINAL_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(binder.getObjectId());
        req.setAsync(true);
        req.put("path", textMessage);
        req.put("name", textFileName == null ? "" : textFileName);
        req.put("upload_id", idPair.first);
        req.put("upload_file_id", idPair.second);
        if (folder != null) {
            req.setParentId(folder.getId());
        }
        req.putBoolean("supress_feed", suppressFeed);
        Log.i(TAG, "uploadResourceFile(), req={}", req);

        return client.createBinder(req, ((BinderSdk.ResponseCallback) new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String instId) {
                handleCreateFileResponse3(resp, callback);
            }
        }));
    }

    /**
     * Create an url object in the chat message with the original url.
     *
     * @param folder       The folder which will contain the url object
     * @param url          The original url
     * @param name         The name of the url object
     * @param suppressFeed Whether suppress the chat feed for this target object
     * @param callback     The creation callback
     */
    @Override
    public ApiResponse fetchMessageRange(BinderFolder folder, String url, String name, boolean suppressFeed, Callback<BinderFile> callback) {
        if (binder == null) {
            throw new IllegalStateException("Please call init() first!");
        }

        if (StringUtils.isEmpty(url)) {
            throw new IllegalArgumentException("<url> must not be empty!");
        }
        // Sends a url CREATE_FILE with no content filter and no async flag. The name is sent only
        // when non-empty, whereas most other requests here send an empty string for a null name.
        ApiRequest req = new ApiRequest("CREATE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(binder.getObjectId());
        if (client.hasAccount(binder.getObjectId())) {
            req.setHasAccount(true);
        }
        req.put("type", "url");
        req.put("url", url);
        if (!StringUtils.isEmpty(name)) {
            req.put("name", name);
        }
        if (folder != null) {
            req.setParentId(folder.getId());
        }
        req.putBoolean("supress_feed", suppressFeed);
        Log.i(TAG, "createUrlFile(), req={}", req);

        return client.createBinder(req, ((BinderSdk.ResponseCallback) new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String instId) {
                handleCreateFileResponse3(resp, callback);
            }
        }));
    }

    /**
     * Creates a geo_location file from a path with width, height, an optional thumbnail and
     * optional tags, after the same filter and re-entry steps as createMessageRequest. The request
     * is not marked async, and the method returns whatever createBinder returns.
     */
    @Override
    public ApiResponse sendMessageWithMetadata(BinderFolder folder, String path, String name, long width, long height, String thumb, Map<String, String> tags, boolean suppressFeed, ChatContent object, Callback<BinderFile> callback) {
        if (binder == null) {
            throw new IllegalStateException("Please call init() first!");
        }

        if (StringUtils.isEmpty(path)) {
            throw new IllegalArgumentException("<path> must not be empty!");
        }

        if (contentFilteredListener != null && object == null) {
            ChatContentImpl temp = new ChatContentImpl();
            final ChatContent filteredContent = temp;
            temp.setType(ChatContent.ChatContentType.File);
            try {
                temp.setSize(FileUtilsCompat.sizeOf(new File(path)));
            } catch (Throwable t) {
                t.printStackTrace();
            }
            temp.setExtension(FileNameUtils.getExtension(path));
            final AtomicReference<ApiResponse> result = new AtomicReference<ApiResponse>(null);

            contentFilteredListener.onChatContentFiltered(temp, new ChatContentFilter() {
                @Override
                public void handle(boolean handle) {
                    Log.i(TAG, "createLocationFile(), result={}",handle);
                    if (handle){
                        ApiResponse response = sendMessageWithMetadata(folder, path, name, width, height, thumb, tags, suppressFeed, filteredContent, callback);
                        result.set(response);
                    }else{
                        if (callback != null) callback.onError(403, "file not allowed");
                    }
                }
            });
            return result.get();
        }

        ApiRequest req = new ApiRequest("CREATE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(binder.getObjectId());
        if (client.hasAccount(binder.getObjectId())) {
            req.setHasAccount(true);
        }
        req.put("type", "geo_location");
        req.put("path", path);
        req.put("name", name == null ? "" : name);
        req.put("width", width);
        req.put("height", height);
        if (StringUtils.isNotEmpty(thumb)) {
            req.put("thumbnail_path", thumb);
        }
        // Each map entry becomes one JSON object; for example tags {k: v} is sent as [{name: k,
        // string_value: v}]. If a JSONException stops the loop, the objects built so far are still
        // sent, and an empty map sends an empty list.
        if (tags != null) {
            List<JSONObject> jsonList = new ArrayList();
            // Entries are added in the map's key set iteration order.
            Set<String> keys = tags.keySet();
            try {
                for (String key : keys) {
                    JSONObject obj = new JSONObject();
                    obj.put("name", key);
                    obj.put("string_value", tags.get(key));
                    jsonList.add(obj);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            req.put("tags", jsonList);
        }
        if (folder != null) {
            req.setParentId(folder.getId());
        }
        req.putBoolean("supress_feed", suppressFeed);
        Log.i(TAG, "createLocationFile(), req={}", req);

        return client.createBinder(req, ((BinderSdk.ResponseCallback) new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String instId) {
                handleCreateFileResponse3(resp, callback);
            }
        }));
    }

    /**
     * Create a web note in the chat message
     *
     * @param folder       The folder which will contain the web note
     * @param path         The path of the web note
     * @param name         The name of the web note
     * @param editorType   The type of the editor
     * @param suppressFeed Whether suppress the chat feed for this target object
     * @param callback     The creation callback
     */
    @Override
    public void postMessage(BinderFolder folder, String path, String name, int size, int bg_color, String original_path, boolean suppressFeed, ChatContent object, int editorType, Callback<BinderFile> callback) {
        if (binder == null) {
            throw new IllegalStateException("Please call init() first!");
        }

        if (StringUtils.isEmpty(path)) {
            throw new IllegalArgumentException("<path> must not be empty!");
        }
        // As in updateMessage, the filter path returns nothing and leaves the sending to the
        // approved re-entry.
        if(this.contentFilteredListener != null && object == null){
            ChatContentImpl temp = new ChatContentImpl();
            final ChatContent filteredContent = temp;
            temp.setType(ChatContent.ChatContentType.File);
            try {
                temp.setSize(FileUtilsCompat.sizeOf(new File(path)));
            } catch (Throwable t) {
                t.printStackTrace();
            }
            temp.setExtension(FileNameUtils.getExtension(path));
            contentFilteredListener.onChatContentFiltered(temp, new ChatContentFilter() {
                @Override
                public void handle(boolean handle) {
                    Log.i(TAG, "createWebNote(), result={}",handle);
                    if (handle){
                        postMessage(folder, path, name, size, bg_color, original_path, suppressFeed, filteredContent, editorType, callback);
                    }else{
                        if (callback != null) callback.onError(403, "file not allowed");
                    }
                }
            });
            return;
        }
        ApiRequest req = new ApiRequest("CREATE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(binder.getObjectId());
        if (client.hasAccount(binder.getObjectId())) {
            req.setHasAccount(true);
        }
        req.put("type", "web");
        req.put("path", path);
        req.put("name", name == null ? "" : name);
        // An editorType of -1 leaves editor_type out; any other value, including 0, is sent.
        if (editorType != -1) {
            req.put("editor_type", editorType);
        }
        if (folder != null) {
            req.setParentId(folder.getId());
        }
        req.putBoolean("supress_feed", suppressFeed);
        Log.i(TAG, "createWebNote(), req={}", req);

        client.createBinder(req, ((BinderSdk.ResponseCallback) new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String instId) {
                handleCreateFileResponse3(resp, callback);
            }
        }));
    }

    /**
     * Supplies the binder that every request is addressed to; the create methods throw
     * IllegalStateException until it has been called. Calling it again replaces the binder for
     * later requests and for responses still to be handled.
     */
    @Override
    public void markMessageRead(Binder2 binder) {
        this.binder = binder;
    }

    /**
     * Clears only the content filter listener; binder and client stay set, so requests can still
     * be made afterwards.
     */
    @Override
    public void cleanup() {
        contentFilteredListener = null;
    }

    /**
     * Sends GET_UPLOAD_FEED_ID and, on a successful reply with data, writes upload_feed_id into
     * feed.first and upload_file_id into feed.second. Failed or data-less replies leave the pair
     * untouched, and a null pair is logged and ignored. The binder's object id is read directly,
     * so binder must already be set.
     */
    @Override
    public void setPendingAttachment(final StringPair feed) {
        if (feed == null) {
            Log.w(TAG, "<feed> cannot be null!");
            return;
        }

        ApiRequest req = new ApiRequest("GET_UPLOAD_FEED_ID");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(binder.getObjectId());
        Log.i(TAG, "generateUploadFileFeed(), req={}", req);
        client.createBinder(req, ((BinderSdk.ResponseCallback) new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String instId) {
                if (resp.getStatus() == ResponseStatus.SUCCESS) {
                    ResponseData data = resp.getData();
                    if (data != null) {
                        feed.first = data.getString("upload_feed_id");
                        feed.second = data.getString("upload_file_id");
                    }
                }
            }
        }));
    }

    /**
     * Applies to later calls only; a null listener turns the content filter off.
     */
    @Override
    public void setChatContentFilteredListener(OnChatContentFilteredListener listener) {
        this.contentFilteredListener = listener;
    }

    /**
     * Cancel the upload of a file.
     *
     * @param target   The file whose upload is cancelled
     * @param callback The completion callback
     */
    @Override
    public void deleteChatBinder(@NonNull BinderFile target, final Callback<Void> callback) {
        // Sends CANCEL_UPLOAD_FILE with a one-element file list holding the target's id; binder
        // must already be set, since its object id is read here.
        ApiRequest req = new ApiRequest("CANCEL_UPLOAD_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(binder.getObjectId());
        List<String> fileList = new ArrayList();
        fileList.add(target.getId());
        req.put("files", fileList);
        client.createBinder(req, ((BinderSdk.ResponseCallback) new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String instId) {
                // Any non-success status, pending included, is reported as an error with the
                // response's code and message; success calls onCompleted with null.
                if (resp.getStatus() == ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        }));
    }
}
