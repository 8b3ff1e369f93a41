/*
 * Wraps one board feed entry as a view over key-value data held by EntityBase, reading each field
 * by key through getString2, getInt, getLong, getBoolean and getStringList. Referenced objects
 * such as the actor, file, folder, comments, transactions and signature files come back as
 * lightweight wrappers that carry only an id and this feed's objectId. Most of those wrappers are
 * cached in fields and rebuilt only when the stored id changes; the rest are built fresh on every
 * call. An offline flag makes type, times, actor and board comment come from values set locally,
 * and the setters for them throw unless the feed is offline. Email attachment files and pages are
 * fetched with a RETRIEVE_LIST request through client and filled in inside the response callback.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.belrazo.util.Log;

import app.binder.model.BoardUser;
import app.binder.model.CommentPosition;
import app.binder.model.FeedItem;
import app.binder.model.MeetSettings;
import app.binder.model.WorkflowStep;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;
import meeting.sdk.BinderSdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every wrapper built here takes objectId as its own object id, so it points at the same board as
 * the feed; getMeet and getUserboard are the exceptions and use client.getUserBoardId() instead.
 */
public class BinderFeed extends EntityBase {
    private static final String LOG_TAG = "b";

    /**
     * Reused across calls to getEmailAttachmentFiles: it is created once, then cleared at the
     * start of each later call, so a caller still holding the list from an earlier call sees it
     * emptied and refilled.
     */
    private List<ResourceEntity> emailAttachmentFiles;
    private BoardUser actor;
    private BoardUser ownerDelegate;
    private BinderMessage boardComment;
    private BinderMessage flowComment;
    private BinderMessage todoComment;
    private BinderPage firstPage;
    private ResourceEntity resource;
    private ResourceEntity originalResource;
    private TaskEntity todo;
    private TaskEntity activityTodo;
    private FeedItem feedActivityFlow;
    private BinderTransaction activityTransaction;
    private BinderTransaction transaction;
    private BinderFile file;
    private BinderFolder folder;
    private UserBinder cachedUserboard;
    private UserBinder cachedMeet;
    private Binder2 viewTokenActor;
    /**
     * Local transfer state, set through setStatus and read by getProgressPercent; it is separate
     * from getFeedStatus, which reads the stored "status" key.
     */
    private int status = 0;
    private int type;
    /**
     * Zero means the stored type has not been read yet, so getType keeps rereading it while the
     * stored value is 0.
     */
    private int cachedType = 0;
    private long createdTime;
    private long updatedTime;
    private BinderMessage pageComment;
    private CommentPosition pagePositionComment;
    /**
     * Chosen at construction and changeable through setOffline; wrappers cached while online stay
     * in their fields after a switch, and offline getters return them as they are.
     */
    private boolean offline;
    private WorkflowFolder workflow;
    /**
     * Fraction set by setProgress; getProgressPercent scales it by 100 only while status is 10.
     */
    private float progress;
    private SignatureFile feedSignatureFile;
    private SignatureRequest feedSignatureSignee;
    private SignatureFile feedOriginalSignatureFile;

    /**
     * Returns the shared emailAttachmentFiles list right after sending the request. The entries
     * are added inside the response callback, so how full the list is at return depends on when
     * client runs that callback.
     */
    public List<ResourceEntity> getEmailAttachmentFiles() {
        // Clearing rather than replacing keeps the same list instance, which the callback captures
        // and fills later.
        if (emailAttachmentFiles == null) {
            emailAttachmentFiles = new ArrayList<ResourceEntity>();
        } else {
            emailAttachmentFiles.clear();
        }
        // retrieve data from the server
        String reqId = UUID.randomUUID().toString();
        // Asks for the "email_attachment_files" property of this item (id) within this board
        // (objectId); the random UUID only tags the request.
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(reqId);
        req.setItemId(id);
        req.setObjectId(objectId);
        req.addArg("property", "email_attachment_files");
        // A failed response, or one without the list, leaves the list empty, because it was
        // cleared before the request.
        client.sendRequest(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String reqId) {
                if (resp.getStatus() == ApiResponse.Status.SUCCESS) {
                    List<ResponseData> files = resp.getContent().getList("email_attachment_files");
                    if (files != null) {
                        for (ResponseData file : files) {
                            String id = file.getString("id");
                            // Skips ids already in the list, so a response carrying ids a, b, a
                            // yields two entries, a then b.
                            ResourceEntity entity = findEmailAttachmentById(id);
                            if (entity == null) {
                                entity = new ResourceEntity();
                                entity.setObjectId(BinderFeed.this.objectId);
                                entity.setId(id);
                                emailAttachmentFiles.add(entity);
                            }
                        }
                    }
                }
            }
        });

        // The same instance on every call, so callers should not keep it across calls if they need
        // a stable snapshot.
        return emailAttachmentFiles;
    }

    /**
     * Linear search of the current attachment list by id, skipping null entries; returns null for
     * an empty or not-yet-created list, or when no id matches, including a null id with no null-id
     * entry.
     */
    private ResourceEntity findEmailAttachmentById(String id) {
        if (emailAttachmentFiles == null || emailAttachmentFiles.isEmpty()) {
            return null;
        }

        for (ResourceEntity file : emailAttachmentFiles) {
            if (file == null) {
                continue;
            }

            if (Objects.equals(file.getId(), id)) {
                return file;
            }
        }

        return null;
    }

    /**
     * Builds an online-mode feed whose id is the feed id and whose objectId is the board id, the
     * pair every lazily built wrapper relies on.
     */
    public static BinderFeed create(String feedId, String binderId) {
        BinderFeed feed = new BinderFeed();
        feed.setId(feedId);
        feed.setObjectId(binderId);

        return feed;
    }

    /**
     * Defaults to online mode, in which type, times, actor and comments are read from stored data
     * and the offline setters throw.
     */
    public BinderFeed() {
        this(false);
    }

    /**
     * An offline feed takes its type, times, actor and board comment only from the setters below.
     */
    public BinderFeed(boolean offline) {
        this.offline = offline;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Like the other setters guarded by offline, this throws UnsupportedOperationException on an
     * online feed, because an online getType would ignore the field anyway.
     */
    public void setType(int type) {
        if (offline) {
            this.type = type;
        } else {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
    }

    public void setCreatedTime(long time) {
        if (offline) {
            this.createdTime = time;
        } else {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
    }

    public void setUpdatedTime(long time) {
        if (offline) {
            this.updatedTime = time;
        } else {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
    }

    public void setActor(BoardUser actor) {
        if (offline) {
            this.actor = actor;
        } else {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
    }

    public void setBoardComment(BinderMessage comment) {
        if (offline) {
            this.boardComment = comment;
        } else {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public int getStatus() {
        return this.status;
    }

    // Progress in percent, derived from the transfer status.
    public float getProgressPercent() {
        // Example: status 10 with progress 0.42 gives 42.0; status 30 gives 100.0 whatever
        // progress holds; any other status gives 0.0.
        if (status == 10) {
            return progress * 100.0f;
        } else if (status == 30) {
            return 100.0f;
        }
        return 0.0f;
    }

    /**
     * Reads the stored "status" key on every call, which is independent of the status field used
     * for progress.
     */
    public int getFeedStatus() {
        return super.getInt("status");
    }

    public String getCurrentUserId() {
        return super.getString2("current_user_id");
    }

    public String getCurrentUserToken() {
        return super.getString2("current_user_token");
    }

    public String getViewTokensToken() {
        return super.getString2("view_tokens_token");
    }

    /**
     * Reuses the cached Binder2 while its objectId still equals this feed's objectId, and rebuilds
     * it when the board id changes.
     */
    public Binder2 getViewTokenActor() {
        String boardId = getObjectId();
        if (!TextUtils.isEmpty(boardId)) {
            if (viewTokenActor == null || !Objects.equals(boardId, viewTokenActor.getObjectId())) {
                viewTokenActor = new Binder2();
                viewTokenActor.setObjectId(boardId);
            }

        } else {
            // With no board id, a new Binder2 with no objectId is made on every call, so identity
            // is not kept in that case.
            viewTokenActor = new Binder2();
        }

        return viewTokenActor;
    }

    /**
     * Builds a new BoardUser on each call from the stored "view_token_actor_file_as" id, or
     * returns null when that id is empty.
     */
    public BoardUser getViewTokenActorFileAs() {
        String fileAs = super.getString2("view_token_actor_file_as");
        BoardUser user = null;

        if (!TextUtils.isEmpty(fileAs)) {
            user = new BoardUser();
            user.setId(fileAs);
            user.setObjectId(objectId);
        }

        return user;
    }

    /**
     * Type 1200 feeds may take the actor from the signature file. Otherwise, while online, the
     * actor is rebuilt from the stored "actor" id and reused while the id is unchanged. An empty
     * id gives a BoardUser with no id rather than null, so null is only possible offline when
     * setActor was never called, or from the signature branch.
     */
    public BoardUser getActor2() {
        // For signature feeds in status 30, the actor is the signature file's creator.
        if (getType() == 1200) {
            SignatureFile signatureFile = getFeedSignatureFile();
            if (signatureFile != null && signatureFile.getStatus() == 30) {
                return signatureFile.getCreator();
            }
        }

        String actorId = null;

        // Offline skips the stored id and returns whatever setActor put, or whatever was cached
        // while the feed was online.
        if (!offline) {
            actorId = super.getString2("actor");
            if (!TextUtils.isEmpty(actorId)) {
                if ((actor == null) || !Objects.equals(actor.getId(), actorId)) {
                    actor = new BoardUser();
                    actor.setId(actorId);
                    actor.setObjectId(objectId);
                }
            } else {
                // An empty actor id replaces any cached actor with an id-less user, which keeps
                // callers such as isActorMyself from getting null while online.
                actor = new BoardUser();
            }
        }
        // The three warnings record the id, mode and type to help trace how a null actor came
        // about; the method still returns null.
        if (actor == null) {
            Log.w(LOG_TAG, "getActor(), id={}", actorId);
            Log.w(LOG_TAG, "getActor(), mIsOffline={}", offline);
            Log.w(LOG_TAG, "getActor(), feed type={}", getType());
        }
        return actor;
    }

    public String getActorId() {
        BoardUser actor = getActor2();
        return actor == null ? null : actor.getId();
    }

    /**
     * Same pattern as getActor2 using the "owner_delegate" key, but with no setter: offline it
     * returns only what an earlier online call cached, otherwise null.
     */
    public BoardUser getOwnerDelegate() {
        String delegateId = null;

        if (!offline) {
            delegateId = super.getString2("owner_delegate");
            if (!TextUtils.isEmpty(delegateId)) {
                if ((ownerDelegate == null) || !Objects.equals(ownerDelegate.getId(), delegateId)) {
                    ownerDelegate = new BoardUser();
                    ownerDelegate.setId(delegateId);
                    ownerDelegate.setObjectId(objectId);
                }
            } else {
                ownerDelegate = new BoardUser();
            }
        }
        if (ownerDelegate == null) {
            Log.w(LOG_TAG, "getDelegate(), id={}", delegateId);
            Log.w(LOG_TAG, "getDelegate(), mIsOffline={}", offline);
            Log.w(LOG_TAG, "getDelegate(), feed type={}", getType());
        }
        return ownerDelegate;
    }

    public String getBoardId() {
        return super.getString2("board_id");
    }

    public String getSignatureName() {
        return super.getString2("signature_name");
    }

    public String getEmailSubject() {
        return super.getString2("email_subject");
    }

    public String getSenderEmail() {
        return super.getString2("sender_email");
    }

    /**
     * While online, returns null when the stored "board_comment" id is empty, unlike getActor2,
     * which returns an id-less object; offline returns what setBoardComment stored.
     */
    public BinderMessage getBoardComment() {
        if (!offline) {
            String commentId = super.getString2("board_comment");
            if (!TextUtils.isEmpty(commentId)) {
                if ((boardComment == null) || !Objects.equals(boardComment.getId(), commentId)) {
                    boardComment = new BinderMessage();
                    boardComment.setId(commentId);
                    boardComment.setObjectId(objectId);
                }
            } else {
                boardComment = null;
            }
        }

        return boardComment;
    }

    public String getBoardName() {
        return super.getString2("board_name");
    }

    public String getFileNameField() {
        return super.getString2("file_name");
    }

    public long getTimestamp() {
        return super.getLong("timestamp");
    }

    public String getResourceName() {
        final ResourceEntity entity = getResource();
        if (entity != null) {
            return entity.getName();
        }

        return null;
    }

    public String getTitle() {
        return super.getString2("title");
    }

    public TodoEntity getSignatureReference() {
        TodoEntity signatureReference = null;
        String signatureId = super.getString2("signature_reference");
        if (!TextUtils.isEmpty(signatureId)) {
            signatureReference = new TodoEntity();
            signatureReference.setId(signatureId);
            signatureReference.setObjectId(objectId);
        }

        return signatureReference;
    }

    public List<EntityBase> getEntities() {
        TodoEntity reference = null;
        int feedType = getType();
        if (feedType == 606) {
            reference = getTodoReference();
        } else if (feedType == 1206) {
            reference = getSignatureReference();
        } else if (feedType == 1231) {
            reference = getTransactionReference();
        }
        if (reference != null) {
            return reference.getReferences();
        }
        return null;
    }

    public TodoEntity getTodoReference() {
        TodoEntity todoReference = null;
        String todoId = super.getString2("todo_reference");
        if (!TextUtils.isEmpty(todoId)) {
            todoReference = new TodoEntity();
            todoReference.setId(todoId);
            todoReference.setObjectId(objectId);
        }

        return todoReference;
    }

    /**
     * Keeps the stored order and wraps each id as a BoardUser on this board; for example the ids
     * [u1, u2] give two users, u1 first.
     */
    public List<BoardUser> getEffectedUsers() {
        ArrayList<String> list = getStringList("effected_users");
        // Collections.emptyList() is immutable, so a caller must not add to the result when the
        // key is absent; the filled list returned otherwise is a fresh ArrayList.
        if (list == null) {
            return Collections.emptyList();
        }
        List<BoardUser> users = new ArrayList<BoardUser>(list.size());
        for (String userId : list) {
            users.add(new BoardUser(objectId, userId));
        }

        return users;
    }

    /**
     * Prefers the folder wrapper's name and falls back to the stored "folder_name" only when there
     * is no folder id at all. A folder whose getName returns null still wins over the stored name.
     */
    public String getFolderName() {
        BinderFolder folderObj = getFolder();
        if (folderObj != null) {
            return folderObj.getName();
        }

        return super.getString2("folder_name");
    }

    public long getFlowDueDate() {
        return super.getLong("flow_due_date");
    }

    public String getSessionRecordingName() {
        return super.getString2("session_recording_name");
    }

    public String getEmpty() {
        return null;
    }

    /**
     * Cached wrapper pattern used by the getters below that have a backing field: an empty id
     * clears the field to null, and a changed id replaces the wrapper. Repeated calls return the
     * same instance while the id stays the same.
     */
    public BinderPage getFirstPage() {
        String firstPageId = super.getString2("first_page");
        if (!TextUtils.isEmpty(firstPageId)) {
            if ((firstPage == null) || !Objects.equals(firstPage.getId(), firstPageId)) {
                firstPage = new BinderPage();
                firstPage.setId(firstPageId);
                firstPage.setObjectId(objectId);
            }
        } else {
            firstPage = null;
        }

        return firstPage;
    }

    /**
     * Online reads are cached in cachedType once they are non-zero, so a later change to the
     * stored "type" is not seen here; getFeedType always reads it fresh.
     */
    public int getType() {
        if (offline) {
            return type;
        }

        if (cachedType == 0) {
            cachedType = getInt("type");
        }

        return cachedType;
    }

    /**
     * While online, each call overwrites the field with the stored value, so a value from
     * setCreatedTime only survives while the feed stays offline.
     */
    public long getCreatedTime() {
        if (!offline) {
            createdTime = super.getLong("created_time");
        }
        return createdTime;
    }

    public long getUpdatedTime() {
        if (!offline) {
            updatedTime = super.getLong("updated_time");
        }
        return updatedTime;
    }

    /**
     * Returns the first affected user in stored order, or null when none are stored;
     * getTaskAssignee relies on this.
     */
    public BoardUser getFirstEffectedUser() {
        List<BoardUser> users = getEffectedUsers();
        if (users != null && !users.isEmpty()) {
            return users.get(0);
        }

        return null;
    }

    public boolean hasActor() {
        return super.getBoolean("has_actor");
    }

    public boolean isServerFeed() {
        return super.getBoolean("is_server_feed");
    }

    public boolean isFeedSelfSign() {
        return super.getBoolean("feed_is_self_sign");
    }

    public boolean isFlowReply() {
        return super.getBoolean("is_flow_reply");
    }

    public boolean isPositionComment() {
        return super.getBoolean("is_position_comment");
    }

    public boolean isPositionCommentReply() {
        return super.getBoolean("is_position_comment_reply");
    }

    public boolean isTodoAttachmentDeleted() {
        return super.getBoolean("todo_attachment_is_deleted");
    }

    public boolean isSignatureAttachmentDeleted() {
        return super.getBoolean("signature_attachment_is_deleted");
    }

    public boolean isTransactionAttachmentDeleted() {
        return super.getBoolean("transaction_attachment_is_deleted");
    }

    public boolean isFlowAttachmentDeleted() {
        return super.getBoolean("flow_attachment_is_deleted");
    }

    public boolean isTodoFeed() {
        return super.getBoolean("is_todo_feed");
    }

    /**
     * getFile is called twice, and both calls return the same cached BinderFile because the id has
     * not changed between them.
     */
    public String getFileName() {
        if (getFile() != null) {
            return getFile().getName();
        }
        return super.getString2("file_name");
    }

    public String getMeetTopic() {
        return super.getString2("meet_topic");
    }

    public String getSessionRecordingUrl() {
        return super.getString2("session_recording_url");
    }

    public long getSessionRecordingSequence() {
        return super.getLong("session_recording_sequence");
    }

    /**
     * Always returns a new, non-null list, empty when "files" is absent; the BinderFile wrappers
     * are not cached.
     */
    public List<BinderFile> getFiles() {
        List<BinderFile> result = new ArrayList<BinderFile>();
        ArrayList<String> files = super.getStringList("files");
        if (files != null) {
            for (String file : files) {
                BinderFile aFile = new BinderFile();
                aFile.setId(file);
                aFile.setObjectId(objectId);
                result.add(aFile);
            }
        }
        return result;
    }

    /**
     * The stored long is narrowed to int, so values above Integer.MAX_VALUE wrap; 4294967297
     * becomes 1.
     */
    public int getFilesCount() {
        int count = (int) super.getLong("files_count");
        return count;
    }

    public int getPinnedContentType() {
        return super.getInt("pinned_content_type");
    }

    public FeedItem getFlow() {
        String flowId = super.getString2("flow");
        FeedItem flow = null;
        if (!TextUtils.isEmpty(flowId)) {
            flow = new FeedItem();
            flow.setId(flowId);
            flow.setObjectId(objectId);
        }

        return flow;
    }

    public BinderMessage getFlowComment() {
        if (!offline) {
            String commentId = super.getString2("flow_comment");
            if (!TextUtils.isEmpty(commentId)) {
                if ((flowComment == null) || !Objects.equals(flowComment.getId(), commentId)) {
                    flowComment = new BinderMessage();
                    flowComment.setId(commentId);
                    flowComment.setObjectId(objectId);
                }
            } else {
                flowComment = null;
            }
        }

        return flowComment;
    }

    public BinderFolder getFolder() {
        String folderId = super.getString2("folder");
        if (!TextUtils.isEmpty(folderId)) {
            if ((folder == null) || !Objects.equals(folder.getId(), folderId)) {
                folder = new BinderFolder();
                folder.setId(folderId);
                folder.setObjectId(objectId);
            }
        } else {
            folder = null;
        }

        return folder;
    }

    public int getPagesCount() {
        int count = super.getInt("pages_count");
        return count;
    }

    /**
     * Same request and callback pattern as getEmailAttachmentFiles, but with a new list on every
     * call and no duplicate check, so repeated ids in the response give repeated pages.
     */
    public List<PageEntity> getPages() {
        final List<PageEntity> pages = new ArrayList();
        String reqId = UUID.randomUUID().toString();
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(reqId);
        req.setItemId(id);
        req.setObjectId(objectId);
        req.addArg("property", "pages");
        // The list is returned after sendRequest, while the pages are added in the callback, so
        // its contents depend on when that callback runs.
        client.sendRequest(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String reqId) {
                if (resp.getStatus() == ApiResponse.Status.SUCCESS) {
                    List<ResponseData> data = resp.getContent().getList("pages");
                    if (data != null) {
                        for (ResponseData respData1 : data) {
                            String id = respData1.getString("id");

                            PageEntity entity = new BinderPage();
                            entity.setId(id);
                            entity.setObjectId(BinderFeed.this.objectId);
                            pages.add(entity);
                        }
                    }
                }
            }
        });
        return pages;
    }

    /**
     * The resource is read from "resource"; getResourceName builds on this getter and returns null
     * when the id is empty.
     */
    public ResourceEntity getResource() {
        String resourceId = super.getString2("resource");
        if (!TextUtils.isEmpty(resourceId)) {
            if ((resource == null) || !Objects.equals(resource.getId(), resourceId)) {
                resource = new ResourceEntity();
                resource.setId(resourceId);
                resource.setObjectId(objectId);
            }
        } else {
            resource = null;
        }

        return resource;
    }

    /**
     * The wrapper comes from BinderTransaction.create(objectId, id) and is cached like the others;
     * getSteps and getCreatedTransaction both go through this getter.
     */
    public BinderTransaction getTransaction() {
        String transactionId = super.getString2("transaction");
        if (!TextUtils.isEmpty(transactionId)) {
            if ((transaction == null) || !Objects.equals(transaction.getId(), transactionId)) {
                transaction = BinderTransaction.create(objectId, transactionId);
            }
        } else {
            transaction = null;
        }

        return transaction;
    }

    public BinderTransaction getActivityTransaction() {
        String activityTransactionId = super.getString2("activity_transaction");
        if (!TextUtils.isEmpty(activityTransactionId)) {
            if ((activityTransaction == null) || !Objects.equals(activityTransaction.getId(), activityTransactionId)) {
                activityTransaction = BinderTransaction.create(objectId, activityTransactionId);
            }
        } else {
            activityTransaction = null;
        }

        return activityTransaction;
    }

    public int getTransactionType() {
        return getInt("transaction_type");
    }

    public int getTransactionStatus() {
        return super.getInt("transaction_status");
    }

    /**
     * Both checks go through getType, so a type read while it was 0 is retried on each call; a
     * draft needs type 1222 with transaction status 0, and pending needs type 1222 with status 10.
     */
    public boolean isTransactionDraft() {
        return getType() == 1222 &&
                getTransactionStatus() == 0;
    }

    public boolean isTransactionPending() {
        return getType() == 1222 &&
                getTransactionStatus() == 10;
    }

    public final long getTransactionExpirationDate() {
        return getLong("transaction_expiration_date");
    }

    /**
     * Returns null both when the key is absent and when the stored list is empty, since the result
     * list is only created for the first item; callers must handle null, not just an empty list.
     */
    public List<BinderTransaction.TransactionAssignee> getTransactionSteps() {
        List<BinderTransaction.TransactionAssignee> result = null;
        ArrayList<String> assignees = super.getStringList("transaction_steps");
        if (assignees != null) {
            for (String assignee : assignees) {
                BinderTransaction.TransactionAssignee ta = new BinderTransaction.TransactionAssignee(objectId, assignee);
                if (result == null) {
                    result = new ArrayList<BinderTransaction.TransactionAssignee>();
                }
                result.add(ta);
            }
        }

        return result;
    }

    public List<BinderTransaction.TransactionCompletion> getTransactionStepLogs() {
        List<BinderTransaction.TransactionCompletion> result = null;
        ArrayList<String> completions = super.getStringList("transaction_step_logs");
        if (completions != null) {
            for (String completion : completions) {
                BinderTransaction.TransactionCompletion tc = new BinderTransaction.TransactionCompletion(objectId, completion);
                if (result == null) {
                    result = new ArrayList<BinderTransaction.TransactionCompletion>();
                }
                result.add(tc);
            }
        }

        return result;
    }

    /**
     * Builds a new WorkflowStep on each call, with no caching, unlike getWorkflow, which keeps its
     * WorkflowFolder.
     */
    public WorkflowStep getWorkflowStep() {
        String workflowStepId = super.getString2("workflow_step");

        if (!TextUtils.isEmpty(workflowStepId)) {
            return new WorkflowStep(objectId, workflowStepId);
        }
        return null;
    }

    @Nullable
    public WorkflowFolder getWorkflow() {
        String workflowFolderId = super.getString2("workflow");

        if (!TextUtils.isEmpty(workflowFolderId)) {
            if ((workflow == null) || !Objects.equals(workflow.getId(), workflowFolderId)) {
                workflow = new WorkflowFolder(objectId, workflowFolderId);
            }
        } else {
            workflow = null;
        }
        return workflow;
    }

    public final String getWorkflowUpdateAction() {
        return getString2("workflow_update_action");
    }

    public BinderFile getFile() {
        String fileId = super.getString2("file");
        if (!TextUtils.isEmpty(fileId)) {
            if ((file == null) || !Objects.equals(file.getId(), fileId)) {
                file = new BinderFile();
                file.setId(fileId);
                file.setObjectId(objectId);
            }
        } else {
            file = null;
        }

        return file;
    }

    public boolean isActorMyself() {
        BoardUser actor = getActor2();
        if (actor == null) {
            return false;
        }
        return actor.isMyself();
    }

    public boolean isMeetDeleted() {
        return super.getBoolean("is_meet_deleted");
    }

    /**
     * Always returns a MeetSettings, a default one when "userboard" is empty. Otherwise it builds
     * a UserBinder on the client's user board and returns its getOwnerDelegate result, unless the
     * id equals that of cachedUserboard.
     */
    public MeetSettings getUserboard() {
        MeetSettings settings = new MeetSettings();
        String userboardId = super.getString2("userboard");
        if (!TextUtils.isEmpty(userboardId)) {
            if ((cachedUserboard == null) || !Objects.equals(userboardId, cachedUserboard.getId())) {
                UserBinder userboard = new UserBinder();
                userboard.setObjectId(client.getUserBoardId());
                userboard.setId(userboardId);
                settings = userboard.getOwnerDelegate();
            }
        }
        return settings;
    }

    /**
     * Unlike the other wrappers, the meet's objectId is the client's user board id rather than
     * this feed's board.
     */
    public UserBinder getMeet() {
        String meetId = super.getString2("meet");
        if (!TextUtils.isEmpty(meetId)) {
            if ((cachedMeet == null) || !Objects.equals(meetId, cachedMeet.getId())) {
                cachedMeet = new UserBinder();
                cachedMeet.setId(meetId);
                cachedMeet.setObjectId(client.getUserBoardId());
            }
        } else {
            cachedMeet = null;
        }

        return cachedMeet;
    }

    public boolean isMeetFeed() {
        return super.getBoolean("is_meet_feed");
    }

    public int getMeetLastStatus() {
        return super.getInt("meet_last_status");
    }

    public long getMeetScheduleEndTime() {
        return super.getLong("meet_schedule_end_time");
    }

    public long getMeetScheduleStartTime() {
        return super.getLong("meet_schedule_start_time");
    }

    public long getMeetStartedTime() {
        return super.getLong("meet_started_time");
    }

    public long getMeetEndedTime() {
        return super.getLong("meet_ended_time");
    }

    /**
     * Only type 1222 feeds are checked; any other type reports false. For type 1222, an empty,
     * absent or unparsable "display_status" counts as empty.
     */
    public boolean isDisplayStatusEmpty() {
        if (getType() == 1222) {
            JSONObject displayStatusJson = getDisplayStatus();
            return displayStatusJson.length() == 0;
        }
        return false;
    }

    /**
     * Never returns null: an empty value or a JSONException gives a new empty JSONObject, and the
     * exception's stack trace is printed.
     */
    public JSONObject getDisplayStatus() {
        String displayStatus = super.getString2("display_status");
        if (!TextUtils.isEmpty(displayStatus)) {
            try {
                return new JSONObject(displayStatus);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new JSONObject();
    }

    public long getTodoDueDate() {
        return super.getLong("todo_due_date");
    }

    public FeedItem getFeedActivityFlow() {
        String flowId = super.getString2("feed_activity_flow");
        if (!TextUtils.isEmpty(flowId)) {
            if ((feedActivityFlow == null) || !Objects.equals(feedActivityFlow.getId(), flowId)) {
                feedActivityFlow = new FeedItem();
                feedActivityFlow.setId(flowId);
                feedActivityFlow.setObjectId(objectId);
            }
        } else {
            feedActivityFlow = null;
        }

        return feedActivityFlow;
    }

    public TaskEntity getActivityTodo() {
        String activityTodoId = super.getString2("activity_todo");
        if (!TextUtils.isEmpty(activityTodoId)) {
            if ((activityTodo == null) || !Objects.equals(activityTodo.getId(), activityTodoId)) {
                activityTodo = new TaskEntity();
                activityTodo.setId(activityTodoId);
                activityTodo.setObjectId(objectId);
            }
        } else {
            activityTodo = null;
        }

        return activityTodo;
    }

    public TaskEntity getTodo() {
        String todoId = super.getString2("todo");
        if (!TextUtils.isEmpty(todoId)) {
            if ((todo == null) || !Objects.equals(todo.getId(), todoId)) {
                todo = new TaskEntity();
                todo.setId(todoId);
                todo.setObjectId(objectId);
            }
        } else {
            todo = null;
        }

        return todo;
    }

    public BinderMessage getTodoComment() {
        String todoCommentId = super.getString2("todo_comment");
        if (!TextUtils.isEmpty(todoCommentId)) {
            if ((todoComment == null) || !Objects.equals(todoComment.getId(), todoCommentId)) {
                todoComment = new BinderMessage();
                todoComment.setId(todoCommentId);
                todoComment.setObjectId(objectId);
            }
        } else {
            todoComment = null;
        }

        return todoComment;
    }

    public TodoEntity getTransactionReference() {
        TodoEntity transactionReference = null;
        String transactionId = super.getString2("transaction_reference");
        if (!TextUtils.isEmpty(transactionId)) {
            transactionReference = new TodoEntity();
            transactionReference.setId(transactionId);
            transactionReference.setObjectId(objectId);
        }

        return transactionReference;
    }

    public BinderMessage getPageComment() {
        String commentId = super.getString2("page_comment");
        if (!TextUtils.isEmpty(commentId)) {
            if ((pageComment == null) || !Objects.equals(pageComment.getId(), commentId)) {
                pageComment = new BinderMessage();
                pageComment.setId(commentId);
                pageComment.setObjectId(objectId);
            }
        } else {
            pageComment = null;
        }

        return pageComment;
    }

    public CommentPosition getPagePositionComment() {
        String commentId = super.getString2("page_position_comment");
        if (!TextUtils.isEmpty(commentId)) {
            if ((pagePositionComment == null) || !Objects.equals(pagePositionComment.getId(), commentId)) {
                pagePositionComment = new CommentPosition();
                pagePositionComment.setId(commentId);
                pagePositionComment.setObjectId(objectId);
            }
        } else {
            pagePositionComment = null;
        }

        return pagePositionComment;
    }

    public long getFeedSequence() {
        return super.getLong("feed_sequence");
    }

    public boolean isOffline() {
        return this.offline;
    }

    /**
     * Only flips the mode; the fields set offline and the wrappers cached online are kept.
     */
    public void setOffline(boolean offline) {
        if (this.offline != offline) {
            this.offline = offline;
        }
    }

    public boolean isFavorite() {
        return super.getBoolean("is_favorite");
    }

    public ResourceEntity getOriginalResource() {
        String resourceId = super.getString2("original_resource");
        if (!TextUtils.isEmpty(resourceId)) {
            if ((originalResource == null) || !Objects.equals(originalResource.getId(), resourceId)) {
                originalResource = new ResourceEntity();
                originalResource.setId(resourceId);
                originalResource.setObjectId(objectId);
            }
        } else {
            originalResource = null;
        }

        return originalResource;
    }

    /**
     * getActor2 reads this for type 1200 feeds to decide whether the signature file's creator is
     * the actor.
     */
    public SignatureFile getFeedSignatureFile() {
        String feedSignatureResource = super.getString2("feed_signature_file");
        if (!TextUtils.isEmpty(feedSignatureResource)) {
            if ((feedSignatureFile == null) || !Objects.equals(feedSignatureFile.getId(), feedSignatureResource)) {
                feedSignatureFile = new SignatureFile();
                feedSignatureFile.setId(feedSignatureResource);
                feedSignatureFile.setObjectId(objectId);
            }
        } else {
            feedSignatureFile = null;
        }

        return feedSignatureFile;
    }

    public SignatureFile getFeedOriginalSignatureFile() {
        String feedSignatureResource = super.getString2("feed_original_signature_file");
        if (!TextUtils.isEmpty(feedSignatureResource)) {
            if ((feedOriginalSignatureFile == null) || !Objects.equals(feedOriginalSignatureFile.getId(), feedSignatureResource)) {
                feedOriginalSignatureFile = new SignatureFile();
                feedOriginalSignatureFile.setId(feedSignatureResource);
                feedOriginalSignatureFile.setObjectId(objectId);
            }
        } else {
            feedOriginalSignatureFile = null;
        }

        return feedOriginalSignatureFile;
    }

    public SignatureRequest getFeedSignatureSignee() {
        String feedSignature = super.getString2("feed_signature_signee");
        if (!TextUtils.isEmpty(feedSignature)) {
            if ((feedSignatureSignee == null) || !Objects.equals(feedSignatureSignee.getId(), feedSignature)) {
                feedSignatureSignee = new SignatureRequest();
                feedSignatureSignee.setId(feedSignature);
                feedSignatureSignee.setObjectId(objectId);
            }
        } else {
            feedSignatureSignee = null;
        }

        return feedSignatureSignee;
    }

    /**
     * False when there is no actor or the actor has no id, and otherwise a plain string comparison
     * with client.getUserId().
     */
    public boolean isFromMyself() {
        String actorId = getActorId();
        return actorId != null && actorId.equals(client.getUserId());
    }

    public int getStatusCode() {
        return getInt("status_code");
    }

    public int getFeedType() {
        return getInt("type");
    }

    public int getActionType() {
        return getInt("action_type");
    }

    public long getTransactionDueDate() {
        return getLong("transaction_due_date");
    }

    public int getReferenceCount() {
        return getInt("reference_count");
    }

    /**
     * Reads "signature", not "feed_signature_file", and returns a new, uncached wrapper on each
     * call.
     */
    public SignatureFile getSignatureFile() {
        String id = super.getString2("signature");
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        SignatureFile signatureFile = new SignatureFile();
        signatureFile.setId(id);
        signatureFile.setObjectId(objectId);
        return signatureFile;
    }

    /**
     * Returns null when there is no transaction id; otherwise the result is whatever loadSteps
     * gives for the cached transaction.
     */
    public List<BinderTransaction.Step> getSteps() {
        BinderTransaction transaction = getTransaction();
        return transaction == null ? null : transaction.loadSteps();
    }

    /**
     * Built fresh on each call; an empty "target_user" id gives null.
     */
    public BoardUser getTargetUser() {
        String id = super.getString2("target_user");
        return TextUtils.isEmpty(id) ? null : new BoardUser(objectId, id);
    }

    public BoardUser getIntegrationActor() {
        String id = super.getString2("integration_actor");
        return TextUtils.isEmpty(id) ? null : new BoardUser(objectId, id);
    }

    public boolean isTodoComment() {
        return getBoolean("is_todo_comment");
    }

    public boolean isCompactStyle() {
        return getBoolean("is_compact_style");
    }

    public boolean isRichStyle() {
        return getBoolean("is_rich_style");
    }

    public int getApprovalStatus() {
        return getInt("approval_status");
    }

    public boolean isInvitedByActor() {
        return getBoolean("is_invited_by_actor");
    }

    public boolean isTransactionEdited() {
        return getBoolean("is_transaction_edited");
    }

    public boolean isStepUpdate() {
        return getBoolean("is_step_update");
    }

    public boolean isSignAction() {
        return getBoolean("is_sign_action");
    }

    public long getBoardCreatedTime() {
        return getLong("board_created_time");
    }

    /** The key the feed is listed under: the feed's board and sequence. */
    public String getFeedKey() {
        // Example: objectId "B1" with feed sequence 42 gives "B1:42"; a null objectId gives
        // "null:42".
        return objectId + ":" + getFeedSequence();
    }

    /**
     * The aliases below pass straight through, so they share the caching and null rules of the
     * getters they call; this one returns the same cached instance as getTransaction.
     */
    public BinderTransaction getCreatedTransaction() {
        return getTransaction();
    }

    public TaskEntity getTask() {
        return getTodo();
    }

    public long getTaskDueDate() {
        return getTodoDueDate();
    }

    /** The user the to-do of this feed was assigned to. */
    public BoardUser getTaskAssignee() {
        return getFirstEffectedUser();
    }

    public TodoEntity getTaskAttachment() {
        return getTodoReference();
    }

    public TodoEntity getTransactionAttachment() {
        return getTransactionReference();
    }

    public TodoEntity getSignatureAttachment() {
        return getSignatureReference();
    }

    /**
     * Returns the same cached SignatureRequest instance as getFeedSignatureSignee.
     */
    public SignatureRequest getSignee() {
        return getFeedSignatureSignee();
    }

    public List<BinderTransaction.TransactionCompletion> getActionLogs() {
        return getTransactionStepLogs();
    }

    /** The custom data sent with the feed (a JSON object), or null. */
    public JSONObject getCustomData() {
        // Unlike getDisplayStatus, this returns null both for an empty value and for text that
        // does not parse, so callers must check for null.
        String data = super.getString2("custom_data");
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        // A parse failure is swallowed without logging and reported only through the null result.
        try {
            return new JSONObject(data);
        } catch (JSONException e) {
            return null;
        }
    }

    /** The user who approved the member request (feed type 1100); null if none. */
    public BoardUser getApprovalUser() {
        String id = super.getString2("approval_user");
        return TextUtils.isEmpty(id) ? null : new BoardUser(objectId, id);
    }
}
