/*
 * Keeps the file, folder and signature lists of one binder in step with the server, and runs
 * one-off file and folder commands against that binder. startSigning or signDocument must run
 * first, because most requests read the stored binder's board id. fetchFiles, fetchSubFolders and
 * fetchSignedFiles each send a subscribing RETRIEVE_LIST request: its first reply goes to the
 * caller's callback, and later pushes are sorted into add, update and delete batches for the
 * FolderListener or SignatureListener. filesById and signaturesById cache entities so that later
 * push events resolve to the same instances the callback received. Every other command builds an
 * ApiRequest with a random request id, sends it through createBinder, and turns the reply status
 * into onCompleted or onError; cleanup ends the three subscriptions and drops the listeners.
 */
package app.callback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.util.Log;

import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;
import app.binder.client.LoggerProvider;
import app.board.helpers.CollectionUtil;
import app.payload.Envelope;
import org.greenrobot.eventbus.EventBus;
import meeting.sdk.BinderSdk;
import util.TextUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BinderFileManager implements BinderFileInteractor {

    /**
     * Log tag used by every Log call in this class.
     */
    private static final String TAG = "r";

    /**
     * Client through which every request is sent and every subscription is removed; it is obtained
     * once, when the manager is created.
     */
    private BinderSdk apiClient = LoggerProvider.getInstance();

    /**
     * Set only by startSigning. Every method except renameFile2 and checkFileExists2's empty-name
     * path reads its board id, so they need startSigning to have run.
     */
    private Binder2 binder;
    /**
     * When false, a type-20 folder is still recorded in attachmentsFolder but is left out of
     * folder lists and folder update batches.
     */
    private boolean showAttachments;

    /**
     * Request id of the live folders subscription. It is non-empty while subscribed and reset to
     * null by unsubscribeFolders, which makes repeat unsubscribes no-ops.
     */
    private String folderRequestId;
    /**
     * Request id of the live files subscription, managed the same way by fetchFiles and
     * unsubscribeFiles.
     */
    private String fileRequestId;
    /**
     * Request id of the live signatures subscription, managed by fetchSignedFiles and
     * unsubscribeSignatures.
     */
    private String signatureRequestId;

    /**
     * Receives file, page and folder change batches. While it is null, pushes are still parsed and
     * ADD entries still cached, but nothing is delivered.
     */
    private FolderListener fileListener;
    /**
     * Receives signature change batches; null before startSigning and after cleanup.
     */
    private SignatureListener signatureListener;

    /**
     * Folder last passed to fetchFiles. It filters which ADD pushes get cached, and DELETE_FOLDER
     * sends it as its target id.
     */
    private BinderFolder currentFolder;

    /**
     * Last type-20 folder seen in a folder reply or push, kept even when the folder is hidden from
     * lists; exposed through getAttachmentsFolder.
     */
    private BinderFolder attachmentsFolder;
    /**
     * Files of the current listing keyed by id. UPDATE, DELETE and PAGE_* pushes resolve through
     * it, so ids not cached here are ignored. fetchFiles clears it when the folder changes.
     */
    private Map<String, BinderFile> filesById = new HashMap<>();
    /**
     * Signatures keyed by id, used the same way by signature pushes; fetchSignedFiles clears it on
     * every call.
     */
    private Map<String, SignatureFile> signaturesById = new HashMap<>();

    /**
     * First reply of the files subscription. The reply holds only an id array; each id becomes a
     * BinderFile tagged with the board id, is cached, and the list goes to the callback. A null
     * reply is only logged and the callback is never called.
     */
    private void onFilesResponse(ApiResponse resp, final Callback<List<BinderFile>> callback) {
        if (resp == null) {
            Log.w(TAG, "handleFilesResponse(), no response content!");
            return;
        }
        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<BinderFile> files = new ArrayList<>();
            // A null id array still completes the callback, with an empty list.
            String[] fileIds = resp.getStringArray("data");
            if (fileIds != null) {
                for (String fileId : fileIds) {
                    BinderFile file = new BinderFile();
                    file.setId(fileId);
                    file.setObjectId(binder.getBoardId());
                    files.add(file);
                    // put replaces an earlier entry with the same id, so a duplicated id appears
                    // twice in the list while the map keeps only the later instance.
                    filesById.put(fileId, file);
                }
            }
            if (callback != null) {
                callback.onCompleted(files);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorMessage());
            }
        }
    }

    /**
     * Push handler of the files subscription. Each entry of "files" names an id and an operation,
     * and is sorted into one of six batches. The batches stay null until their first entry, which
     * is why each delivery check below tests for null before emptiness.
     */
    private void onFilesUpdate(ApiResponse resp) {
        if (resp == null) {
            Log.w(TAG, "handleFilesUpdate(), no response content!");
            return;
        }
        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<BinderFile> filesToAdd = null;
            List<BinderFile> filesToUpdate = null;
            List<BinderFile> filesToDel = null;

            List<PageEntity> pagesToAdd = null;
            List<PageEntity> pagesToUpdate = null;
            List<PageEntity> pagesToDel = null;

            ResponseData data = resp.getData();
            if (data != null) {
                List<ResponseData> filesData = data.getObjectList("files");
                if (filesData != null) {
                    for (ResponseData fileData : filesData) {
                        String fileId = fileData.getString("id");
                        String operation = fileData.getString("operation");
                        // ADD reuses a cached instance if there is one. A new instance is cached
                        // only when isInFolder(currentFolder) accepts it, but it joins the add
                        // batch either way.
                        if ("ADD".equals(operation)) {
                            BinderFile file = filesById.get(fileId);
                            if (file == null) {
                                file = new BinderFile();
                                file.setId(fileId);
                                file.setObjectId(binder.getBoardId());
                                if (file.isInFolder(currentFolder)) {
                                    filesById.put(fileId, file);
                                }
                            }
                            if (filesToAdd == null) {
                                filesToAdd = new ArrayList<>();
                            }
                            filesToAdd.add(file);
                        } else if ("UPDATE".equals(operation)) {
                            // UPDATE for an id that is not cached is dropped. A cached file joins
                            // the update batch whether or not an event is attached.
                            BinderFile file = filesById.get(fileId);
                            if (file != null) {
                                if (filesToUpdate == null) {
                                    filesToUpdate = new ArrayList<>();
                                }
                                filesToUpdate.add(file);
                                ResponseData event = fileData.getObject("event");
                                if (event != null) {
                                    String eventName = event.getString("name");
                                    // Only FILE_UPLOAD events change the file. UPLOADING sets
                                    // state 10 with the event's progress, DONE sets 30 with
                                    // progress 100, ERROR sets 40, and CONVERT_INVALID_PASSWORD
                                    // sets 80; any other status leaves the state alone. These
                                    // changes land on the cached instance, so lists handed out
                                    // earlier see them.
                                    if ("FILE_UPLOAD".equals(eventName)) {
                                        String uploadStatus = event.getString("upload_status");
                                        if ("UPLOADING".equals(uploadStatus)) {
                                            // The double progress is narrowed to float before
                                            // storing, e.g. 42.5 becomes 42.5f.
                                            double progress = event.getDouble("progress");
                                            file.setState(10);
                                            file.setProgress((float) progress);
                                        } else if ("DONE".equals(uploadStatus)) {
                                            file.setState(30);
                                            file.setProgress(100.0f);
                                        } else if ("ERROR".equals(uploadStatus)) {
                                            file.setState(40);
                                        } else if ("CONVERT_INVALID_PASSWORD".equals(uploadStatus)) {
                                            file.setState(80);
                                        }
                                    }
                                }
                            }
                        } else if ("DELETE".equals(operation)) {
                            // DELETE only reports the cached file. The entry stays in filesById
                            // until the next folder change clears it.
                            BinderFile file = filesById.get(fileId);
                            if (file != null) {
                                if (filesToDel == null) {
                                    filesToDel = new ArrayList<>();
                                }
                                filesToDel.add(file);
                            }
                        } else if ("PAGE_CREATE".equals(operation)) {
                            BinderFile file = filesById.get(fileId);
                            if (file != null) {
                                if (pagesToAdd == null) {
                                    pagesToAdd = new ArrayList<>();
                                }
                                String pageId = fileData.getString("page_id");
                                PageEntity page = new PageEntity();
                                page.setId(pageId);
                                page.setObjectId(binder.getBoardId());
                                pagesToAdd.add(page);
                            }
                        } else if ("PAGE_UPDATE".equals(operation)) {
                            BinderFile file = filesById.get(fileId);
                            if (file != null) {
                                if (pagesToUpdate == null) {
                                    pagesToUpdate = new ArrayList<>();
                                }
                                String pageId = fileData.getString("page_id");
                                PageEntity page = new PageEntity();
                                page.setId(pageId);
                                page.setObjectId(binder.getBoardId());
                                pagesToUpdate.add(page);
                            }
                        } else if ("PAGE_DELETE".equals(operation)) {
                            BinderFile file = filesById.get(fileId);
                            if (file != null) {
                                if (pagesToDel == null) {
                                    pagesToDel = new ArrayList<>();
                                }
                                String pageId = fileData.getString("page_id");
                                PageEntity page = new PageEntity();
                                page.setId(pageId);
                                page.setObjectId(binder.getBoardId());
                                pagesToDel.add(page);
                            }
                        }
                    }
                }
            }

            // Delivery order is fixed: the file-order flag, the page-order flag, then file add,
            // update and delete, then page create, update and delete. Both flags are tested only
            // for key presence; their values are never read.
            if (fileListener != null) {
                if (data != null && data.contains("file_order_update")) {
                    fileListener.onFolderChanged(null);
                }
                if (data != null && data.contains("page_order_update")) {
                    fileListener.onCleared2();
                }
                if (filesToAdd != null && !filesToAdd.isEmpty()) {
                    fileListener.onFilesCreated(filesToAdd);
                }
                if (filesToUpdate != null && !filesToUpdate.isEmpty()) {
                    fileListener.onFilesUpdated(filesToUpdate);
                }
                if (filesToDel != null && !filesToDel.isEmpty()) {
                    fileListener.onFilesDeleted(filesToDel);
                }
                if (pagesToAdd != null && !pagesToAdd.isEmpty()) {
                    fileListener.onFilesAdded(pagesToAdd);
                }
                if (pagesToUpdate != null && !pagesToUpdate.isEmpty()) {
                    fileListener.onFileMoved(pagesToUpdate);
                }
                if (pagesToDel != null && !pagesToDel.isEmpty()) {
                    fileListener.onFilesRemoved(pagesToDel);
                }
            }
        }
    }

    /**
     * First reply of the folders subscription, built like onFilesResponse from an id array.
     * Folders are not cached, and type-20 folders get the special handling below.
     */
    private void onFoldersResponse(ApiResponse resp, final Callback<List<BinderFolder>> callback) {
        if (resp == null) {
            Log.w(TAG, "handleFoldersResponse(), no response content!");
            return;
        }
        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<BinderFolder> folders = new ArrayList<>();
            String[] folderIds = resp.getStringArray("data");
            if (folderIds != null) {
                for (String folderId : folderIds) {
                    BinderFolder folder = new BinderFolder();
                    folder.setId(folderId);
                    folder.setObjectId(binder.getBoardId());

                    // 20: transactions folder
                    if (folder.getFolderType() == 20) {
                        // An empty type-20 folder is skipped without being recorded, so
                        // attachmentsFolder keeps its earlier value. A non-empty one is recorded
                        // and listed only when showAttachments is true. Example: with
                        // showAttachments false and ids [a, b], where b is a non-empty type-20
                        // folder, the callback gets [a] and attachmentsFolder becomes b.
                        if (folder.isEmpty()) {
                            Log.d(TAG, "handleFoldersResponse: attachments folder is empty");
                            continue;
                        } else {
                            Log.d(TAG, "handleFoldersResponse: transactions folder is found");
                            attachmentsFolder = folder;
                            if (!showAttachments) {
                                continue;
                            }
                        }
                    }

                    folders.add(folder);
                }
            }
            if (callback != null) {
                callback.onCompleted(folders);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorMessage());
            }
        }
    }

    /**
     * Push handler of the folders subscription. Batches are created up front, and each entry gets
     * a fresh BinderFolder instead of a cached one.
     */
    private void onFoldersUpdate(ApiResponse resp) {
        if (resp == null) {
            Log.w(TAG, "handleFoldersUpdate(), no response content!");
            return;
        }
        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<BinderFolder> foldersToAdd = new ArrayList<>();
            List<BinderFolder> foldersToUpdate = new ArrayList<>();
            List<BinderFolder> foldersToDel = new ArrayList<>();

            ResponseData data = resp.getData();
            if (data != null) {
                List<ResponseData> folderList = data.getObjectList("folders");
                if (folderList != null) {
                    for (ResponseData folderData : folderList) {
                        String folderId = folderData.getString("id");
                        BinderFolder folder = new BinderFolder();
                        folder.setId(folderId);
                        folder.setObjectId(binder.getBoardId());

                        String operation = folderData.getString("operation");

                        // 20: transactions folder
                        if (folder.getFolderType() == 20) {
                            // Unlike the first reply, a push records a type-20 folder even when it
                            // is empty, and whatever its operation is, including DELETE. When
                            // attachments are hidden, the entry is dropped before the operation
                            // check, so the listener hears nothing about it.
                            attachmentsFolder = folder;
                            if (!showAttachments) {
                                continue;
                            }
                        }

                        // Entries with any other operation are dropped silently.
                        if ("ADD".equals(operation)) {
                            foldersToAdd.add(folder);
                        } else if ("UPDATE".equals(operation)) {
                            foldersToUpdate.add(folder);
                        } else if ("DELETE".equals(operation)) {
                            foldersToDel.add(folder);
                        }
                    }
                }
            }

            // Batches are delivered as add, update, then remove; empty batches are skipped.
            if (fileListener != null) {
                if (!foldersToAdd.isEmpty()) {
                    fileListener.onFoldersAdded(foldersToAdd);
                }
                if (!foldersToUpdate.isEmpty()) {
                    fileListener.onFoldersUpdated(foldersToUpdate);
                }
                if (!foldersToDel.isEmpty()) {
                    fileListener.onFoldersRemoved(foldersToDel);
                }
            }
        }
    }

    /**
     * Turns a public-URL reply into three strings for the listener. On success with no data
     * object, onSuccess still runs with all three null.
     */
    private void onPublicUrlResponse(ApiResponse resp, final EventListener2 listener) {
        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            String url = null;
            String preview = null;
            String download = null;

            ResponseData data = resp.getData();
            if (data != null) {
                url = data.getString("url");
                preview = data.getString("picture_url");
                download = data.getString("download_url");
            }

            if (listener != null) {
                listener.onSuccess(url, preview, download);
            }
        } else {
            if (listener != null) {
                listener.onFailure(resp.getErrorCode(), resp.getErrorMessage());
            }
        }
    }

    /**
     * First reply of the signatures subscription. Unlike files, each entry is an object in the
     * "signatures" list whose id is read out, then cached and listed.
     */
    private void onSignatureFilesResponse(ApiResponse resp, final Callback<List<SignatureFile>> callback) {
        if (resp == null) {
            Log.w(TAG, "handleSignatureFilesResponse(), no response content!");
            return;
        }
        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<SignatureFile> signFiles = new ArrayList<>();
            ResponseData data = resp.getData();
            if (data != null) {
                List<ResponseData> filesData = data.getObjectList("signatures");
                if (filesData != null) {
                    for (ResponseData fileData : filesData) {
                        String fileId = fileData.getString("id");
                        SignatureFile file = new SignatureFile();
                        file.setId(fileId);
                        file.setObjectId(binder.getBoardId());
                        signFiles.add(file);
                        signaturesById.put(fileId, file);
                    }
                }
            }
            if (callback != null) {
                callback.onCompleted(signFiles);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorMessage());
            }
        }
    }

    /**
     * Push handler for signatures. ADD always caches new ids, with no folder filter, while UPDATE
     * and DELETE act only on cached ids. ADD batches go to onSignaturesLoaded, followed by update
     * and delete batches.
     */
    private void onSignatureFilesUpdate(ApiResponse resp) {
        if (resp == null) {
            Log.w(TAG, "handleSignatureFilesUpdate(), no response content!");
            return;
        }
        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<SignatureFile> signFilesToAdd = null;
            List<SignatureFile> signFilesToUpdate = null;
            List<SignatureFile> signFilesToDel = null;

            ResponseData data = resp.getData();
            if (data != null) {
                List<ResponseData> filesData = data.getObjectList("signatures");
                if (filesData != null) {
                    for (ResponseData fileData : filesData) {
                        String fileId = fileData.getString("id");
                        String operation = fileData.getString("operation");
                        if ("ADD".equals(operation)) {
                            SignatureFile file = signaturesById.get(fileId);
                            if (file == null) {
                                file = new SignatureFile();
                                file.setId(fileId);
                                file.setObjectId(binder.getBoardId());
                                signaturesById.put(fileId, file);
                            }
                            if (signFilesToAdd == null) {
                                signFilesToAdd = new ArrayList<>();
                            }
                            signFilesToAdd.add(file);
                        } else if ("UPDATE".equals(operation)) {
                            SignatureFile file = signaturesById.get(fileId);
                            if (file != null) {
                                if (signFilesToUpdate == null) {
                                    signFilesToUpdate = new ArrayList<>();
                                }
                                signFilesToUpdate.add(file);
                            }
                        } else if ("DELETE".equals(operation)) {
                            SignatureFile file = signaturesById.get(fileId);
                            if (file != null) {
                                if (signFilesToDel == null) {
                                    signFilesToDel = new ArrayList<>();
                                }
                                signFilesToDel.add(file);
                            }
                        }
                    }
                }
            }

            if (signatureListener != null) {
                if (signFilesToAdd != null && !signFilesToAdd.isEmpty()) {
                    signatureListener.onSignaturesLoaded(signFilesToAdd);
                }
                if (signFilesToUpdate != null && !signFilesToUpdate.isEmpty()) {
                    signatureListener.onSignaturesUpdated(signFilesToUpdate);
                }
                if (signFilesToDel != null && !signFilesToDel.isEmpty()) {
                    signatureListener.onSignaturesDeleted(signFilesToDel);
                }
            }
        }
    }

    /**
     * Passes the files subscription id to removeDeviceToken once, then clears it so that a later
     * call does nothing.
     */
    private void unsubscribeFiles() {
        if (!TextUtil.isEmpty(fileRequestId)) {
            apiClient.removeDeviceToken(fileRequestId);
            fileRequestId = null;
        }
    }

    /**
     * Same pattern for the folders subscription.
     */
    private void unsubscribeFolders() {
        if (!TextUtil.isEmpty(folderRequestId)) {
            apiClient.removeDeviceToken(folderRequestId);
            folderRequestId = null;
        }
    }

    /**
     * Same pattern for the signatures subscription.
     */
    private void unsubscribeSignatures() {
        if (!TextUtil.isEmpty(signatureRequestId)) {
            apiClient.removeDeviceToken(signatureRequestId);
            signatureRequestId = null;
        }
    }

    /**
     * Sends CANCEL_UPLOAD_FILE for this one file id. Neither cache nor listener is touched here;
     * the callback gets null on success, or the server's code and message.
     */
    @Override
    public void deleteFile(@NonNull final BinderFile file, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("CANCEL_UPLOAD_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBoardId(binder.getBoardId());
        List<String> files = new ArrayList<>();
        files.add(file.getId());
        req.put("files", files);

        apiClient.createBinder(req, (resp, requestId) -> {
            if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
            } else {
                if (callback != null) {
                    callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                }
            }
        });
    }

    /**
     * Deletes files through DELETE_FILE. A null or empty list is logged and the method returns
     * without calling the callback.
     */
    @Override
    public void deleteFiles2(@NonNull final List<BinderFile> files, final Callback<Void> callback) {
        if (files == null || files.isEmpty()) {
            Log.w(TAG, "deleteFiles(), <files> cannot be empty");
            return;
        }
        ApiRequest req = new ApiRequest("DELETE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBoardId(binder.getBoardId());
        // Marks the request as admin when hasAccount reports an account for this board.
        if (apiClient.hasAccount(binder.getBoardId())) {
            req.setAsAdmin(true);
        }
        List<String> fileIds = new ArrayList<>();
        // Sequence numbers are gathered in the same order as the ids, because the success path
        // posts them after the request completes.
        final List<Long> seqlist = new ArrayList<>();
        for (BinderFile file : files) {
            fileIds.add(file.getId());
            seqlist.add(file.getSequence());
        }
        req.put("files", fileIds);

        Log.i(TAG, "deleteFiles(), req={}", req);

        apiClient.createBinder(req, (resp, requestId) -> {
            if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                if (callback != null) {
                    callback.onCompleted(null);
                }

                // After success and after the callback, posts an Envelope carrying the board id,
                // the fixed code 508 and the sequence list on the default EventBus, so subscribers
                // outside this class learn of the deletion. Nothing is posted on failure.
                Envelope env = Envelope.createWithPayload(binder.getBoardId(), 508, seqlist);
                EventBus.getDefault().post(env);
            } else {
                if (callback != null) {
                    callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                }
            }
        });
    }

    /**
     * One-shot signature listing with no subscription. It shares onSignatureFilesResponse, so its
     * results still enter signaturesById.
     */
    @Override
    public void fetchSignatureFiles(final Callback<List<SignatureFile>> callback) {
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBoardId(binder.getBoardId());
        req.put("property", "signatures");

        Log.i(TAG, "retrieveSignatureFiles(), req={}", req);

        apiClient.createBinder(req, (resp, requestId) -> {
            onSignatureFilesResponse(resp, callback);
        });
    }

    /**
     * Ends all three subscriptions and drops the listeners and attachmentsFolder. The binder,
     * currentFolder and both caches are kept, so a later fetch call still works with the same
     * binder.
     */
    @Override
    public void cleanup() {
        unsubscribeFolders();
        unsubscribeFiles();
        unsubscribeSignatures();

        fileListener = null;
        signatureListener = null;

        attachmentsFolder = null;
    }

    /**
     * Asks for public view URLs of the given files and pages with feed suppression on. A null list
     * leaves its key out, while an empty list sends an empty id array. The listener receives url,
     * picture_url and download_url.
     */
    @Override
    public void moveFiles2(List<BinderFile> files, List<? extends PageEntity> pages, final EventListener2 listener) {
        ApiRequest req = new ApiRequest("GET_PAGES_FILES_FOLDERS_PUBLIC_URL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBoardId(binder.getBoardId());
        req.putBoolean("supress_feed", true);
        if (files != null) {
            List<String> ids = new ArrayList<>();
            for (BinderFile file : files) {
                ids.add(file.getId());
            }
            req.put("files", ids);
        }
        if (pages != null) {
            List<String> ids = new ArrayList<>();
            for (PageEntity page : pages) {
                ids.add(page.getId());
            }
            req.put("pages", ids);
        }

        Log.i(TAG, "requestPublicViewUrl(), req={}", req);

        apiClient.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(final ApiResponse resp, String requestId) {
                onPublicUrlResponse(resp, listener);
            }
        });
    }

    /**
     * An empty name throws before any request is sent. Without a parent folder, no target id is
     * set. On success the callback gets a folder built from folder_id, or null when the reply has
     * no data.
     */
    @Override
    public void createFolder(String folderName, BinderFolder parentFolder, final Callback<BinderFolder> callback) {
        if (TextUtil.isEmpty(folderName)) {
            throw new IllegalArgumentException("The folder name must not be empty!");
        }
        ApiRequest cmd = new ApiRequest("CREATE_FOLDER");
        cmd.setRequestId(UUID.randomUUID().toString());
        cmd.setBoardId(binder.getBoardId());
        cmd.put("name", folderName);
        if (parentFolder != null) {
            cmd.setTargetId(parentFolder.getId());
        }
        apiClient.createBinder(cmd, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String requestId) {
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    BinderFolder folder = null;
                    ResponseData data = resp.getData();
                    if (data != null) {
                        String folderId = data.getString("folder_id");
                        folder = new BinderFolder();
                        folder.setId(folderId);
                        folder.setObjectId(binder.getBoardId());
                    }
                    if (callback != null) {
                        callback.onCompleted(folder);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void deleteFolder(BinderFolder folder, boolean includeFiles, final Callback<Void> callback) {
        if (folder == null) {
            throw new IllegalArgumentException("<folder> must not be null!");
        }

        ApiRequest cmd = new ApiRequest("DELETE_FOLDER");
        cmd.setRequestId(UUID.randomUUID().toString());
        // The target id is currentFolder, not the folder being deleted. That folder's id travels
        // as folder_id, and includeFiles travels as "recursively".
        if (currentFolder != null) {
            cmd.setTargetId(currentFolder.getId());
        }
        cmd.setBoardId(binder.getBoardId());
        cmd.put("folder_id", folder.getId());
        cmd.put("recursively", includeFiles);

        apiClient.createBinder(cmd, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String requestId) {
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Emails a public link to the given folders, files and pages. Each non-empty list becomes an
     * id array, and null or empty lists are left out. emails is sent as given, even when null, and
     * message only when it is non-empty.
     */
    @Override
    public void shareFiles(List<BinderFolder> folders, List<BinderFile> files, List<? extends PageEntity> pages,
                         List<String> emails, String message, final Callback<Void> callback) {
        ApiRequest cmd = new ApiRequest("EMAIL_PAGES_FILES_FOLDERS_PUBLIC_URL");
        cmd.setRequestId(UUID.randomUUID().toString());
        cmd.setBoardId(binder.getBoardId());
        if (folders != null && !folders.isEmpty()) {
            List<String> ids = new ArrayList<>();
            for (BinderFolder folder : folders) {
                ids.add(folder.getId());
            }
            cmd.put("folders", ids);
        }
        if (files != null && !files.isEmpty()) {
            List<String> ids = new ArrayList<>();
            for (BinderFile file : files) {
                ids.add(file.getId());
            }
            cmd.put("files", ids);
        }
        if (pages != null && !pages.isEmpty()) {
            List<String> ids = new ArrayList<>();
            for (PageEntity page : pages) {
                ids.add(page.getId());
            }
            cmd.put("pages", ids);
        }
        cmd.put("emails", emails);
        if (TextUtil.isNotEmpty(message)) {
            cmd.put("message", message);
        }

        Log.i(TAG, "emailPublicViewUrl(), req={}", cmd);

        apiClient.createBinder(cmd, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(final ApiResponse resp, String requestId) {
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Only stores the binder, the attachments flag and both listeners; no request is sent, and
     * caches and live subscriptions are left as they are.
     */
    @Override
    public void startSigning(Binder2 binder, boolean showAttachments, FolderListener listener,
                             SignatureListener signListener) {
        Log.d(TAG, "init: showAttachments={}", showAttachments);
        this.binder = binder;
        this.showAttachments = showAttachments;
        this.fileListener = listener;
        this.signatureListener = signListener;
    }

    @Override
    public void fetchFiles(BinderFolder folder, final Callback<List<BinderFile>> callback) {
        // Clears the cache when the folder changes, by reference or by equals. Example: passing
        // the same instance again keeps the cache, and passing null twice keeps it, but a distinct
        // instance that is equal to the current one still clears it, because the first test alone
        // is true.
        if (folder != currentFolder || folder != null && !folder.equals(currentFolder)) {
            filesById.clear();
        }
        currentFolder = folder;

        // The old subscription ends before the new id is made, so its pushes stop reaching
        // onFilesUpdate.
        unsubscribeFiles();

        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        fileRequestId = UUID.randomUUID().toString();
        // The response callback is registered under the new id before sendRequest, so the first
        // reply and later pushes can be matched to it.
        apiClient.fetchBinder(fileRequestId, new BinderSdk.BinderResponseCallback() {

            @Override
            public void onResponse(final ApiResponse resp, String requestId) {
                onFilesResponse(resp, callback);
            }

            @Override
            public void onUpdate(final ApiResponse resp, String requestId) {
                onFilesUpdate(resp);
            }
        });
        req.setRequestId(fileRequestId);
        if (folder != null) {
            req.setTargetId(folder.getId());
        }
        req.setBoardId(binder.getBoardId());
        // The subscribe flag keeps the request open, so later changes arrive through onUpdate.
        req.setSubscribe(true); //subscribe for files change.
        req.put("property", "files");

        Log.i(TAG, "subscribeSubFiles(), req={}", req);

        apiClient.sendRequest(req);
    }

    /**
     * Asks for public view URLs of the given folders with feed suppression on. A null list is
     * logged and returns without calling the listener; an empty list sends the request without a
     * folders key.
     */
    @Override
    public void deleteFolders(@NonNull List<BinderFolder> folders, final EventListener2 listener) {
        if (folders == null) {
            Log.w(TAG, "requestPublicViewUrl(), <folders> cannot be null!");
            return;
        }
        ApiRequest req = new ApiRequest("GET_PAGES_FILES_FOLDERS_PUBLIC_URL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBoardId(binder.getBoardId());
        req.putBoolean("supress_feed", true);
        if (!folders.isEmpty()) {
            List<String> ids = new ArrayList<>();
            for (BinderFolder folder : folders) {
                ids.add(folder.getId());
            }
            req.put("folders", ids);
        }

        Log.i(TAG, "requestPublicViewUrl(), req={}", req);

        apiClient.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(final ApiResponse resp, String requestId) {
                onPublicUrlResponse(resp, listener);
            }
        });
    }

    /**
     * Copies files into another board with BOARD_COPY_FILE. An empty file list or empty
     * destination id is logged and returns without calling the callback. Annotations are copied
     * and comments are not.
     */
    @Override
    public void uploadFiles(@NonNull List<BinderFile> files, @NonNull String destBinderId, BinderFolder destFolder, List<String> fileNames,
                            boolean supressFeedNew, boolean supressFeed, final Callback<List<BinderFile>> callback) {
        if (CollectionUtil.isEmpty(files)) {
            Log.w(TAG, "copyFiles(), <files> cannot be empty!");
            return;
        }
        if (TextUtil.isEmpty(destBinderId)) {
            Log.w(TAG, "copyFiles: destBinderId cannot be empty!");
            return;
        }

        // A BinderRepository is asked for the source binder's info before the copy is sent. Its
        // cleanup runs once the reply arrives, on both success and failure.
        final BinderApi2 bus = new BinderRepository();
        bus.fetchBinderInfo(binder.getBoardId(), null);

        ApiRequest cmd = new ApiRequest("BOARD_COPY_FILE");
        cmd.setRequestId(UUID.randomUUID().toString());
        cmd.setBoardId(binder.getBoardId());
        if (destFolder != null) {
            cmd.put("to_folder_id", destFolder.getId());
        }
        cmd.put("to_board_id", destBinderId);
        List<String> fileIds = new ArrayList<>();
        for (BinderFile file : files) {
            // Null entries are skipped, so fileIds can be shorter than files and may no longer
            // line up with fileNames.
            if (file != null) {
                fileIds.add(file.getId());
            }
        }
        cmd.putBoolean("supress_feed", supressFeed);
        cmd.putBoolean("enable_supress_feed_new", supressFeedNew);
        cmd.put("files", fileIds);
        if (!CollectionUtil.isEmpty(fileNames)) {
            cmd.put("file_names", fileNames);
        }
        cmd.put("copy_annotations", true);
        cmd.put("copy_comments", false);

        Log.i(TAG, "copyFiles(), req={}", cmd);

        apiClient.createBinder(cmd, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String requestId) {
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    // Each entry of the reply's "files" becomes a BinderFile tagged with
                    // destBinderId, not the source board, since the copies live there.
                    List<BinderFile> folders = new ArrayList<>();
                    ResponseData data = resp.getData();
                    if (data != null) {
                        List<ResponseData> foldersData = data.getObjectList("files");
                        if (foldersData != null) {
                            for (ResponseData folderData : foldersData) {
                                String folderId = folderData.getString("id");
                                BinderFile folder = new BinderFile();
                                folder.setId(folderId);
                                folder.setObjectId(destBinderId);
                                folders.add(folder);
                            }
                        }
                    }
                    if (callback != null) {
                        callback.onCompleted(folders);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }

                // release context
                bus.cleanup();
            }
        });
    }

    /**
     * An empty name reports 404 "File Not Found" through onError without sending anything.
     * Otherwise the callback gets is_exist from the reply, or false when the reply has no data.
     */
    @Override
    public void checkFileExists2(@NonNull String originalName, @Nullable BinderFolder destFolder, final Callback<Boolean> callback) {
        if (TextUtil.isEmpty(originalName)) {
            if (callback != null) {
                callback.onError(404, "File Not Found");
            }
            return;
        }
        ApiRequest req = new ApiRequest("IS_FILE_EXIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBoardId(binder.getBoardId());
        if (destFolder != null) {
            req.put("parent_folder_id", destFolder.getId());
        }
        req.put("name", originalName);

        Log.i(TAG, "checkFileExists(), req={}", req);

        apiClient.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(final ApiResponse resp, String requestId) {
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    boolean isExist = false;
                    ResponseData data = resp.getData();
                    if (data != null) {
                        isExist = data.getBoolean("is_exist");
                    }
                    if (callback != null) {
                        callback.onCompleted(isExist);
                    }
                } else {
                    Log.e(TAG, "checkFileExists(), errorCode={}, message={}", resp.getErrorCode(), resp.getErrorMessage());
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * A null folder or an empty name throws before any request. The folder id is the target and
     * the new name travels as "name".
     */
    @Override
    public void renameFolder(BinderFolder folder, String newName, final Callback<Void> callback) {
        if (folder == null) {
            throw new IllegalArgumentException("Cannot rename the root folder");
        }
        if (TextUtil.isEmpty(newName)) {
            throw new IllegalArgumentException("Cannot set name to be empty!");
        }
        ApiRequest cmd = new ApiRequest("UPDATE_FOLDER");
        cmd.setRequestId(UUID.randomUUID().toString());
        cmd.setBoardId(binder.getBoardId());
        cmd.put("name", newName);
        cmd.setTargetId(folder.getId());
        apiClient.createBinder(cmd, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String requestId) {
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Builds a new file from the given pages with BOARD_CREATE_FILE_WITH_PAGES. Empty pages or a
     * missing binder are logged and the method returns without calling the callback. The
     * destination is put as the folder object itself, while other methods send ids.
     */
    @Override
    public void saveFilesTo(@NonNull List<PageEntity> pages, String newFileName, BinderFolder destFolder, final Callback<Void> callback) {
        if (pages == null || pages.isEmpty()) {
            Log.w(TAG, "createFile(), <pages> cannot be empty!");
            return;
        }
        if (binder == null) {
            Log.w(TAG, "createFile(), no binder object!");
            return;
        }
        ApiRequest cmd = new ApiRequest("BOARD_CREATE_FILE_WITH_PAGES");
        cmd.setRequestId(UUID.randomUUID().toString());
        cmd.setBoardId(binder.getBoardId());

        if (!TextUtil.isEmpty(newFileName)) {
            cmd.put("dest_file_name", newFileName);
        }
        if (destFolder != null) {
            cmd.put("dest_folder", destFolder);
        }

        // The capacity of 5 is only a sizing hint; the list grows to fit all pages.
        List<String> pageIds = new ArrayList<>(5);
        for (PageEntity page : pages) {
            pageIds.add(page.getId());
        }

        cmd.put("pages", pageIds);

        Log.i(TAG, "createFile(), req={}", cmd);

        apiClient.createBinder(cmd, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String requestId) {
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    Log.e(TAG, "createFile(), errorCode={}, message={}", resp.getErrorCode(), resp.getErrorMessage());
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Subscribes to the subfolders of the given folder, using the same pattern as fetchFiles. It
     * uses no cache and leaves currentFolder unchanged; a null folder sends no target id.
     */
    @Override
    public void fetchSubFolders(BinderFolder folder, final Callback<List<BinderFolder>> callback) {
        unsubscribeFolders();

        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        folderRequestId = UUID.randomUUID().toString();
        apiClient.fetchBinder(folderRequestId, new BinderSdk.BinderResponseCallback() {
            @Override
            public void onResponse(final ApiResponse resp, String requestId) {
                onFoldersResponse(resp, callback);
            }

            @Override
            public void onUpdate(final ApiResponse resp, String requestId) {
                onFoldersUpdate(resp);
            }
        });
        req.setRequestId(folderRequestId);
        if (folder != null) {
            req.setTargetId(folder.getId());
        }
        req.setBoardId(binder.getBoardId());
        req.setSubscribe(true);
        req.put("property", "folders");

        Log.i(TAG, "subscribeSubFolders(), req={}", req);

        apiClient.sendRequest(req);
    }

    /**
     * A null folder is logged and returns; otherwise it is wrapped in a one-element list for
     * deleteFolders, which requests its public URLs.
     */
    @Override
    public void refreshFolder(BinderFolder folder, final EventListener2 listener) {
        if (folder == null) {
            Log.w(TAG, "requestPublicViewUrl(), <folder> cannot be null!");
            return;
        }
        deleteFolders(Arrays.asList(folder), listener);
    }

    /**
     * Moves files with BOARD_MOVE_FILE. When destBinder is null, to_board_id is the current board,
     * so the move stays inside this binder. new file names are sent only when the list is
     * non-empty.
     */
    @Override
    public void assignFiles(@NonNull List<BinderFile> files, @NonNull UserBinder destBinder, BinderFolder destFolder, List<String> newFileNames, final Callback<Void> callback) {
        if (files == null || files.isEmpty()) {
            Log.w(TAG, "moveFiles(), <files> cannot be empty");
            return;
        }
        ApiRequest req = new ApiRequest("BOARD_MOVE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBoardId(binder.getBoardId());
        if (destFolder != null) {
            req.put("to_folder_id", destFolder.getId());
        }
        if (destBinder != null) {
            req.put("to_board_id", destBinder.getBoardId());
        } else {
            req.put("to_board_id", binder.getBoardId());
        }
        List<String> fileIds = new ArrayList<>();
        for (BinderFile file : files) {
            fileIds.add(file.getId());
        }
        req.put("files", fileIds);
        if (!CollectionUtil.isEmpty(newFileNames)) {
            req.put("file_names", newFileNames);
        }

        Log.i(TAG, "moveFiles(), req={}", req);

        apiClient.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(final ApiResponse resp, String requestId) {
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Renames a file. A SignatureFile uses UPDATE_BOARD_SIGNATURE with key "name"; any other file
     * uses FILE_PAGE with key "new_name". The board id comes from the file's own object id, so
     * this method never reads the stored binder. A null file is logged, and an empty name throws.
     */
    @Override
    public void renameFile2(@NonNull BinderFile file, @NonNull String newName, final Callback<Void> callback) {
        if (file == null) {
            Log.w(TAG, "renameFile(), < file> cannot be empty!");
            return;
        }
        if (TextUtil.isEmpty(newName)) {
            throw new IllegalArgumentException("<newName> must not be empty!");
        }
        final boolean signFile = file instanceof SignatureFile;
        ApiRequest req;
        if (signFile) {
            req = new ApiRequest("UPDATE_BOARD_SIGNATURE");
        } else {
            req = new ApiRequest("FILE_PAGE");
        }
        req.setRequestId(UUID.randomUUID().toString());
        req.setTargetId(file.getId());
        req.setBoardId(file.getObjectId());
        if (signFile) {
            req.put("name", newName);
        } else {
            req.put("new_name", newName);
        }

        Log.i(TAG, "renameFile(), req={}", req);

        apiClient.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(final ApiResponse resp, String requestId) {
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Unlike fetchFiles, this clears the signature cache on every call before subscribing again.
     * It sends no target id, so signatures are listed for the whole board.
     */
    @Override
    public void fetchSignedFiles(final Callback<List<SignatureFile>> callback) {
        signaturesById.clear();
        unsubscribeSignatures();

        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        this.signatureRequestId = UUID.randomUUID().toString();
        apiClient.fetchBinder(signatureRequestId, new BinderSdk.BinderResponseCallback() {

            @Override
            public void onResponse(ApiResponse resp, String requestId) {
                onSignatureFilesResponse(resp, callback);
            }

            @Override
            public void onUpdate(ApiResponse resp, String requestId) {
                onSignatureFilesUpdate(resp);
            }
        });
        req.setRequestId(signatureRequestId);
        req.setBoardId(binder.getBoardId());
        req.setSubscribe(true); //subscribe for signatures change.
        req.put("property", "signatures");

        Log.i(TAG, "subscribeSignatureFiles(), req={}", req);

        apiClient.sendRequest(req);
    }
    
    /**
     * Returns the last type-20 folder seen, or null before any folder reply and after cleanup.
     */
    public BinderFolder getAttachmentsFolder() {
        return attachmentsFolder;
    }

    /**
     * Delegates to uploadFiles with no new names, supressFeedNew true and supressFeed false.
     * destBinder is dereferenced directly, so it must not be null.
     */
    @Override
    public void copyFiles2(List<BinderFile> files, UserBinder destBinder, BinderFolder destFolder, final Callback<List<BinderFile>> callback) {
        uploadFiles(files, destBinder.getBoardId(), destFolder, null, true, false, callback);
    }

    /**
     * Requests the public URLs of this single file, with no pages.
     */
    @Override
    public void refreshFile(@NonNull BinderFile file, EventListener2 listener) {
        moveFiles2(Arrays.asList(file), null, listener);
    }

    /**
     * Calls startSigning with showAttachments forced to true, so type-20 folders appear in folder
     * lists.
     */
    @Override
    public void signDocument(Binder2 binder, FolderListener listener, SignatureListener signListener) {
        startSigning(binder, true, listener, signListener);
    }
}
