/*
 * Declares a file service contract: an init step that takes a BinderSdk client and Options,
 * methods that create or update files from names, paths, urls and metadata, methods that obtain
 * file or download urls for a UserRelation, and cleanup. Every result is delivered through a
 * Callback parameter, as each method returns void.
 */
package app.callback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.binder.model.UserRelation;
import meeting.sdk.BinderSdk;

import java.util.Map;

public interface ChatFileService {

    void init(BinderSdk client, Options options);

    void getFileEntry(@NonNull String requestId, Callback<Map.Entry<UserRelation, String>> callback);

    void createFileUrl(@NonNull UserRelation relation, @Nullable String type, boolean original, @Nullable Callback<String> callback);

    void createFileFromUrl(@Nullable String name, @Nullable String type, @Nullable String parentId, @Nullable String url, @Nullable String path, @Nullable String type2, @Nullable Callback<UserRelation> callback);

    void createFileWithMetadata(@Nullable String name, @Nullable String path, @Nullable String parentId, @Nullable String type, @Nullable String requestId, @Nullable String thumbnailPath, @Nullable String description, boolean forwardId, @Nullable Callback<UserRelation> callback);

    void updateFile(@Nullable String fileId, @Nullable String path, @Nullable String name, @Nullable String type, String thumbnailPath, boolean suppressFeed, Callback<Void> callback);

    void cleanup();

    void getDownloadUrl(@NonNull UserRelation relation, boolean original, Callback<String> callback);

    /**
     * Declares no members, so init accepts any implementation of it.
     */
    public interface Options {
    }
}
