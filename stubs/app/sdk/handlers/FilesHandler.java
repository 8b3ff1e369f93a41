// Stand-in for the binder engine and its server: the files, folders, pages and stored bytes of a
// conversation (board).
package app.sdk.handlers;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import api.ResponseData;
import com.belrazo.binder.model.entity.EntityBase;
import app.sdk.AreaHandler;
import app.sdk.BinderSdkImpl;
import app.sdk.Call;
import app.sdk.Dispatcher;
import app.sdk.Lists;
import app.sdk.Store;

/**
 * Items of a board (object = board id):
 * <ul>
 * <li>list "folders" (kind "folder"): "name", "parent" (folder id, absent at the root),
 * "folder_type" 0, "files_count";</li>
 * <li>list "files" (kind "file"): "name", "parent", "creator" (member id), "first_page",
 * "original_resource", "page_count", "is_upload_completed", "last_modified_time", "file_type"; computed
 * "is_server_file" (true);</li>
 * <li>the board itself: computed "access_type" (the signed-in member's, in the timeline's form);</li>
 * <li>list "pages" (kind "page"): "file", "page_type" (0 whiteboard, 10 image, 20 web: what the viewer shows),
 * "name", "width", "height", "original_resource", "original_image_path", "background_path" /
 * "url" and "vector_url" (the stored bytes);</li>
 * <li>list "resources" (kind "resource"): "name", "content_type", "content_length", "file_size",
 * "content_path" (the bytes kept by the engine, a file in its storage folder).</li>
 * </ul>
 * RETRIEVE_LIST files / folders answers the items whose "parent" is the request's target (or
 * item) id, the root ones without; pages the pages of the file given as item id.
 * Requests: GET_UPLOAD_FEED_ID, UPLOAD_ORIGINAL_FILE (path = uri or file path: the bytes are
 * copied), CREATE_FILE (type image / note / web / url / whiteboard / geo_location), CREATE_FOLDER
 * (name, target = parent), UPDATE_FOLDER (rename), DELETE_FOLDER (folder_id, recursively),
 * DELETE_FILE / CANCEL_UPLOAD_FILE (files), FILE_PAGE (new_name: rename), BOARD_MOVE_FILE /
 * BOARD_COPY_FILE (files, to_board_id, to_folder_id, file_names), IS_FILE_EXIST (name),
 * GET_PAGES_FILES_FOLDERS_PUBLIC_URL / EMAIL_PAGES_FILES_FOLDERS_PUBLIC_URL (files, pages,
 * folders; the link is on the server the user's session is set up for), DOWNLOAD_RESOURCE (sequence of a resource -> properties.resource = its path),
 * BOARD_CREATE_FILE_WITH_PAGES (pages, dest_file_name, dest_folder: a new file of copies of these pages, in this order).
 * A file's "board_id" is the board that holds it.
 */
public class FilesHandler implements AreaHandler {

    public static final String FOLDERS = "folders";
    public static final String FILES = "files";
    public static final String PAGES = "pages";
    public static final String RESOURCES = "resources";

    public static final long PAGE_WHITEBOARD = 0;
    public static final long PAGE_IMAGE = 10;
    public static final long PAGE_WEB = 20;

    @Override
    public void register(Dispatcher d) {
        d.onList(FILES, c -> retrieveChildren(c, FILES));
        d.onList(FOLDERS, c -> retrieveChildren(c, FOLDERS));
        d.onList(PAGES, this::retrievePages);
        d.on("GET_UPLOAD_FEED_ID", this::uploadFeedId);
        d.on("UPLOAD_ORIGINAL_FILE", this::uploadOriginalFile);
        d.on("CREATE_FILE", this::createFile);
        d.on("CREATE_FOLDER", this::createFolder);
        d.on("UPDATE_FOLDER", this::updateFolder);
        d.on("DELETE_FOLDER", this::deleteFolder);
        d.on("DELETE_FILE", this::deleteFiles);
        d.on("CANCEL_UPLOAD_FILE", this::deleteFiles);
        d.on("FILE_PAGE", this::renameFile);
        d.on("BOARD_MOVE_FILE", c -> moveOrCopy(c, true));
        d.on("BOARD_COPY_FILE", c -> moveOrCopy(c, false));
        d.on("IS_FILE_EXIST", this::isFileExist);
        d.on("GET_PAGES_FILES_FOLDERS_PUBLIC_URL", this::publicUrl);
        d.on("EMAIL_PAGES_FILES_FOLDERS_PUBLIC_URL", this::emailPublicUrl);
        d.on("DOWNLOAD_RESOURCE", this::downloadResource);
        d.on("BOARD_CREATE_FILE_WITH_PAGES", this::createFileWithPages);
        d.property("board_id", (sdk, objectId, id) ->
                "file".equals(sdk.store().get(objectId, id, "kind")) ? objectId : Dispatcher.NOT_HANDLED);
        // A file the engine holds is on the server (not a client's upload in progress).
        d.property("is_server_file", (sdk, objectId, id) -> "file".equals(sdk.store().get(objectId, id, "kind"))
                ? Boolean.TRUE : Dispatcher.NOT_HANDLED);
        // A board's "access_type": the signed-in member's access in the timeline's form (300 owner, 200 editor,
        // 100 viewer) from the member's (100 owner, 200 editor, 300 viewer); the files tab lets 200 and up add files.
        d.property("access_type", (sdk, objectId, id) -> {
            String member = Store.SELF.equals(id) && "board".equals(sdk.store().get(objectId, id, "kind"))
                    && sdk.getUserId() != null ? ChatHandler.findMember(sdk.store(), objectId, sdk.getUserId()) : null;
            return member == null ? Dispatcher.NOT_HANDLED : 400L - sdk.store().getLong(objectId, member, "access_type");
        });
        // The number of files and folders directly inside a folder.
        d.property("files_count", (sdk, objectId, id) -> {
            if (Store.SELF.equals(id) || !"folder".equals(sdk.store().get(objectId, id, "kind"))) {
                return Dispatcher.NOT_HANDLED;
            }
            return (long) (children(sdk.store(), objectId, FILES, id).size()
                    + children(sdk.store(), objectId, FOLDERS, id).size());
        });
    }

    // ---------------------------------------------------------------- lists

    /** The items of a list of the board whose "parent" is the folder (null: the root). */
    static List<String> children(Store store, String boardId, String list, String folderId) {
        List<String> out = new ArrayList<>();
        for (String id : Lists.ids(store, boardId, list)) {
            String parent = store.getString(boardId, id, "parent");
            if (folderId == null || folderId.isEmpty() ? parent == null || parent.isEmpty() : folderId.equals(parent)) {
                out.add(id);
            }
        }
        return out;
    }

    private static String folderOf(Call c) {
        String target = c.request().getTargetId();
        if (target != null && !target.isEmpty() && !target.equals(c.objectId())) {
            return target;
        }
        String item = c.itemId();
        return item == null || item.isEmpty() ? null : item;
    }

    private void retrieveChildren(Call c, String list) {
        String boardId = c.objectId();
        if (!canRead(c, boardId)) {
            return;
        }
        String folderId = folderOf(c);
        List<String> ids = children(c.store(), boardId, list, folderId);
        List<ResponseData> records = new ArrayList<>();
        for (String id : ids) {
            records.add(c.data(boardId, id));
        }
        if (c.request().isSubscribe()) {
            c.subscribe(Lists.topic(boardId, list));
        }
        // answered before the request call returns: the folder manager reads its caches right after
        c.replyNow(new ResponseData().put(list, records).put("data", ids));
    }

    private void retrievePages(Call c) {
        String boardId = c.objectId();
        if (!canRead(c, boardId)) {
            return;
        }
        String fileId = c.itemId();
        List<String> ids = new ArrayList<>();
        List<ResponseData> records = new ArrayList<>();
        for (String id : Lists.ids(c.store(), boardId, PAGES)) {
            if (fileId == null || fileId.isEmpty() || fileId.equals(c.store().get(boardId, id, "file"))) {
                ids.add(id);
                records.add(c.data(boardId, id));
            }
        }
        if (c.request().isSubscribe()) {
            c.subscribe(Lists.topic(boardId, PAGES));
        }
        // answered before the request call returns: SignatureFile.getPages reads its list right after
        c.replyNow(new ResponseData().put(PAGES, records).put("data", ids));
    }

    // ---------------------------------------------------------------- checks

    private static boolean isBoard(Store store, String boardId) {
        return boardId != null && "board".equals(store.get(boardId, Store.SELF, "kind"));
    }

    /** Answers 401 / 404 / 403 and returns false unless the signed-in user is a member of the board. */
    private static boolean canRead(Call c, String boardId) {
        if (c.userId() == null) {
            c.fail(401, "Not signed in");
            return false;
        }
        if (!isBoard(c.store(), boardId)) {
            c.fail(404, "No such conversation");
            return false;
        }
        if (ChatHandler.findMember(c.store(), boardId, c.userId()) == null) {
            c.fail(403, "Not a member of the conversation");
            return false;
        }
        return true;
    }

    private static boolean isFolder(Store store, String boardId, String folderId) {
        return folderId != null && "folder".equals(store.get(boardId, folderId, "kind"));
    }

    /** The folder the request names as parent (parent id or target), null for the root; false when it does not exist. */
    private static String parentOf(Call c, String boardId) {
        String parent = c.request().getParentId();
        if (parent == null || parent.isEmpty()) {
            parent = c.request().getTargetId();
        }
        return parent == null || parent.isEmpty() || parent.equals(boardId) ? null : parent;
    }

    // ---------------------------------------------------------------- folders

    private void createFolder(Call c) {
        String boardId = c.objectId();
        if (!canRead(c, boardId)) {
            return;
        }
        String name = c.param("name");
        if (name == null || name.trim().isEmpty()) {
            c.fail(400, "The folder name is required");
            return;
        }
        String parent = parentOf(c, boardId);
        if (parent != null && !isFolder(c.store(), boardId, parent)) {
            c.fail(404, "No such folder");
            return;
        }
        for (String id : children(c.store(), boardId, FOLDERS, parent)) {
            if (name.equalsIgnoreCase(c.store().getString(boardId, id, "name"))) {
                c.fail(409, "A folder of this name exists");
                return;
            }
        }
        String folderId = c.store().newId("folder");
        Map<String, Object> f = Lists.add(c.sdk(), boardId, FOLDERS, folderId, "folder");
        f.put("name", name);
        f.put("folder_type", 0L);
        if (parent != null) {
            f.put("parent", parent);
        }
        Lists.publish(c.sdk(), boardId, folderId, "ADD");
        c.reply(new ResponseData().put("folder_id", folderId));
    }

    private void updateFolder(Call c) {
        String boardId = c.objectId();
        if (!canRead(c, boardId)) {
            return;
        }
        String folderId = c.request().getTargetId();
        String name = c.param("name");
        if (!isFolder(c.store(), boardId, folderId)) {
            c.fail(404, "No such folder");
            return;
        }
        if (name == null || name.trim().isEmpty()) {
            c.fail(400, "The folder name is required");
            return;
        }
        c.store().set(boardId, folderId, "name", name);
        Lists.publish(c.sdk(), boardId, folderId, "UPDATE");
        c.reply();
    }

    private void deleteFolder(Call c) {
        String boardId = c.objectId();
        if (!canRead(c, boardId)) {
            return;
        }
        String folderId = c.param("folder_id");
        if (!isFolder(c.store(), boardId, folderId)) {
            c.fail(404, "No such folder");
            return;
        }
        boolean recursively = c.bool("recursively");
        if (!recursively && (!children(c.store(), boardId, FILES, folderId).isEmpty()
                || !children(c.store(), boardId, FOLDERS, folderId).isEmpty())) {
            c.fail(400, "The folder is not empty");
            return;
        }
        removeFolder(c.sdk(), boardId, folderId);
        c.reply();
    }

    private static void removeFolder(BinderSdkImpl sdk, String boardId, String folderId) {
        for (String sub : children(sdk.store(), boardId, FOLDERS, folderId)) {
            removeFolder(sdk, boardId, sub);
        }
        for (String file : children(sdk.store(), boardId, FILES, folderId)) {
            removeFile(sdk, boardId, file);
        }
        Lists.remove(sdk, boardId, folderId);
    }

    // ---------------------------------------------------------------- files

    private void uploadFeedId(Call c) {
        String boardId = c.objectId();
        if (!canRead(c, boardId)) {
            return;
        }
        // Answered before createBinder returns: ChatFileCreator reads the ids right after the call.
        c.replyNow(new ResponseData().put("upload_feed_id", c.store().newId("upload"))
                .put("upload_file_id", c.store().newId("file")));
    }

    private void uploadOriginalFile(Call c) {
        String boardId = c.objectId();
        if (!canRead(c, boardId)) {
            return;
        }
        String source = c.param("path");
        String name = c.param("name");
        if (source == null || source.isEmpty()) {
            c.fail(400, "path is required");
            return;
        }
        String parent = parentOf(c, boardId);
        if (parent != null && !isFolder(c.store(), boardId, parent)) {
            c.fail(404, "No such folder");
            return;
        }
        String fileId = c.param("upload_file_id");
        if (fileId == null || fileId.isEmpty() || c.store().exists(boardId, fileId)) {
            fileId = c.store().newId("file");
        }
        if (name == null || name.isEmpty()) {
            name = Uri.parse(source).getLastPathSegment();
        }
        String resourceId;
        try {
            resourceId = keepBytes(c, boardId, source, name);
        } catch (IOException e) {
            c.fail(400, "Cannot read " + source + ": " + e.getMessage());
            return;
        }
        addFile(c, boardId, fileId, name, parent, resourceId);
        c.reply(new ResponseData().put("file_id", fileId));
    }

    private void createFile(Call c) {
        String boardId = c.objectId();
        if (!canRead(c, boardId)) {
            return;
        }
        String type = c.param("type");
        String name = c.param("name");
        String parent = parentOf(c, boardId);
        if (parent != null && !isFolder(c.store(), boardId, parent)) {
            c.fail(404, "No such folder");
            return;
        }
        String fileId = c.store().newId("file");
        String resourceId = null;
        String path = c.param("original_path");
        if (path == null || path.isEmpty()) {
            path = c.param("path");
        }
        if ("url".equals(type)) {
            if (name == null || name.isEmpty()) {
                name = c.param("url");
            }
            Map<String, Object> f = addFile(c, boardId, fileId, name, parent, null);
            f.put("file_type", type);
            String pageId = (String) f.get("first_page");
            c.store().set(boardId, pageId, "page_type", PAGE_WEB);
            c.store().set(boardId, pageId, "url", c.param("url"));
        } else if (path != null && !path.isEmpty()) {
            if (name == null || name.isEmpty()) {
                name = Uri.parse(path).getLastPathSegment();
            }
            try {
                resourceId = keepBytes(c, boardId, path, name);
            } catch (IOException e) {
                c.fail(400, "Cannot read " + path + ": " + e.getMessage());
                return;
            }
            addFile(c, boardId, fileId, name, parent, resourceId).put("file_type", type);
        } else if ("whiteboard".equals(type)) {
            Map<String, Object> f = addFile(c, boardId, fileId, name == null || name.isEmpty() ? "Whiteboard" : name, parent, null);
            f.put("file_type", type);
            String pageId = (String) f.get("first_page");
            c.store().set(boardId, pageId, "page_type", PAGE_WHITEBOARD);
            c.store().set(boardId, pageId, "width", c.number("width"));
            c.store().set(boardId, pageId, "height", c.number("height"));
        } else {
            c.fail(400, "path is required");
            return;
        }
        c.reply(new ResponseData().put("file_id", fileId));
    }

    /** Creates the file record with one page showing the resource, and tells the subscribers. */
    private static Map<String, Object> addFile(Call c, String boardId, String fileId, String name, String parent, String resourceId) {
        Store store = c.store();
        Map<String, Object> f = Lists.add(c.sdk(), boardId, FILES, fileId, "file");
        f.put("name", name == null ? "" : name);
        if (parent != null) {
            f.put("parent", parent);
        }
        String member = ChatHandler.findMember(store, boardId, c.userId());
        if (member != null) {
            f.put("creator", member);
        }
        f.put("is_upload_completed", Boolean.TRUE);
        f.put("last_modified_time", f.get("created_time"));
        f.put("original_created_time", f.get("created_time"));
        String pageId = store.newId("page");
        Map<String, Object> p = Lists.add(c.sdk(), boardId, PAGES, pageId, "page");
        p.put("file", fileId);
        p.put("name", name == null ? "" : name);
        showResource(store, boardId, f, p, name, resourceId);
        f.put("first_page", pageId);
        f.put("page_count", 1L);
        Lists.publish(c.sdk(), boardId, fileId, "ADD");
        if (!c.bool("supress_feed")) {
            ChatHandler.addFileFeed(c.sdk(), boardId, c.userId(), fileId);
        }
        return f;
    }

    /** The file's page shows the kept bytes of the resource (none: a page of its own kind, set by the caller). */
    private static void showResource(Store store, String boardId, Map<String, Object> f, Map<String, Object> p, String name, String resourceId) {
        if (resourceId != null) {
            f.put("original_resource", resourceId);
            p.put("original_resource", resourceId);
            String path = store.getString(boardId, resourceId, "content_path");
            String contentType = store.getString(boardId, resourceId, "content_type");
            p.put("original_resource_name", name);
            p.put("original_image_path", path);
            if (contentType != null && contentType.startsWith("image/")) {
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, o);
                p.put("page_type", PAGE_IMAGE);
                p.put("width", (long) Math.max(o.outWidth, 0));
                p.put("height", (long) Math.max(o.outHeight, 0));
                p.put("background_path", path);
                p.put("thumbnail_path", path);
                p.put("has_original_image", Boolean.TRUE);
                p.put("original_image_exist", Boolean.TRUE);
            } else {
                p.put("page_type", PAGE_WEB);
                p.put("url", Uri.fromFile(new File(path)).toString());
                p.put("vector_url", Uri.fromFile(new File(path)).toString());
            }
        }
    }

    /**
     * A file of seed.json that brings its bytes (Seed: "content" base64 or "text"): they are kept as a resource of the
     * board (in a storage folder of this process: the app's folder is not known before the engine is set up) and the
     * file gets one page showing them, as an upload leaves it.
     */
    public static void seedBytes(Store store, String boardId, Map<String, Object> f, byte[] bytes) throws IOException {
        if (seedDir == null) {
            seedDir = java.nio.file.Files.createTempDirectory("engine-files").toFile();
            seedDir.deleteOnExit();
        }
        String name = (String) f.get("name");
        String resourceId = store.newId("resource");
        File target = new File(seedDir, resourceId + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_"));
        try (OutputStream out = new FileOutputStream(target)) {
            out.write(bytes);
        }
        target.deleteOnExit();
        String ext = MimeTypeMap.getFileExtensionFromUrl(target.getName());
        String contentType = ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
        Map<String, Object> r = store.create(boardId, resourceId, "resource");
        r.put("list", RESOURCES);
        r.put("name", name);
        r.put("content_path", target.getAbsolutePath());
        r.put("content_length", (long) bytes.length);
        r.put("file_size", (long) bytes.length);
        r.put("content_type", contentType == null ? "application/octet-stream" : contentType);
        String pageId = store.newId("page");
        Map<String, Object> p = store.create(boardId, pageId, "page");
        p.put("list", PAGES);
        p.put("file", f.get("id"));
        p.put("name", name);
        showResource(store, boardId, f, p, name, resourceId);
        f.put("first_page", pageId);
        f.put("page_count", 1L);
    }

    private static File seedDir;

    private static void removeFile(BinderSdkImpl sdk, String boardId, String fileId) {
        Store store = sdk.store();
        for (String pageId : Lists.ids(store, boardId, PAGES)) {
            if (fileId.equals(store.get(boardId, pageId, "file"))) {
                Lists.remove(sdk, boardId, pageId);
            }
        }
        Lists.remove(sdk, boardId, fileId);
    }

    private void deleteFiles(Call c) {
        String boardId = c.objectId();
        if (!canRead(c, boardId)) {
            return;
        }
        List<String> ids = c.list("files");
        if (ids.isEmpty()) {
            c.fail(400, "files are required");
            return;
        }
        for (String id : ids) {
            if (!"file".equals(c.store().get(boardId, id, "kind"))) {
                c.fail(404, "No such file: " + id);
                return;
            }
        }
        for (String id : ids) {
            removeFile(c.sdk(), boardId, id);
        }
        c.reply();
    }

    private void renameFile(Call c) {
        String boardId = c.objectId();
        if (!canRead(c, boardId)) {
            return;
        }
        String fileId = c.request().getTargetId();
        String name = c.param("new_name");
        if (fileId == null || !"file".equals(c.store().get(boardId, fileId, "kind"))) {
            c.fail(404, "No such file");
            return;
        }
        if (name == null || name.trim().isEmpty()) {
            c.fail(400, "new_name is required");
            return;
        }
        c.store().set(boardId, fileId, "name", name);
        c.store().set(boardId, fileId, "last_modified_time", System.currentTimeMillis());
        Lists.publish(c.sdk(), boardId, fileId, "UPDATE");
        c.reply();
    }

    /** BOARD_MOVE_FILE / BOARD_COPY_FILE -> {"files": [{"id"}]} (the files at their destination). */
    private void moveOrCopy(Call c, boolean move) {
        String boardId = c.objectId();
        if (!canRead(c, boardId)) {
            return;
        }
        String toBoard = c.param("to_board_id");
        if (toBoard == null || toBoard.isEmpty()) {
            toBoard = boardId;
        }
        if (!toBoard.equals(boardId) && !canRead(c, toBoard)) {
            return;
        }
        String toFolder = c.param("to_folder_id");
        if (toFolder != null && toFolder.isEmpty()) {
            toFolder = null;
        }
        if (toFolder != null && !isFolder(c.store(), toBoard, toFolder)) {
            c.fail(404, "No such folder");
            return;
        }
        List<String> ids = c.list("files");
        List<String> names = c.list("file_names");
        if (ids.isEmpty()) {
            c.fail(400, "files are required");
            return;
        }
        Store store = c.store();
        List<ResponseData> out = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            String id = ids.get(i);
            if (!"file".equals(store.get(boardId, id, "kind"))) {
                c.fail(404, "No such file: " + id);
                return;
            }
            String name = i < names.size() && !names.get(i).isEmpty() ? names.get(i) : store.getString(boardId, id, "name");
            if (move && toBoard.equals(boardId)) {
                if (toFolder == null) {
                    store.record(boardId, id).remove("parent");
                } else {
                    store.set(boardId, id, "parent", toFolder);
                }
                store.set(boardId, id, "name", name);
                Lists.publish(c.sdk(), boardId, id, "UPDATE");
                out.add(new ResponseData().put("id", id));
                continue;
            }
            String copyId = store.newId("file");
            String resourceId = store.getString(boardId, id, "original_resource");
            String copiedResource = null;
            if (resourceId != null) {
                copiedResource = store.newId("resource");
                Map<String, Object> r = Lists.add(c.sdk(), toBoard, RESOURCES, copiedResource, "resource");
                for (String key : new String[]{"name", "content_type", "content_length", "file_size", "content_path"}) {
                    Object v = store.get(boardId, resourceId, key);
                    if (v != null) {
                        r.put(key, v);
                    }
                }
            }
            addFile(c, toBoard, copyId, name, toFolder, copiedResource);
            if (resourceId == null) {
                // a page without stored bytes (url, whiteboard, a page the server rendered): copy what it shows
                String from = store.getString(boardId, id, "first_page");
                String to = store.getString(toBoard, copyId, "first_page");
                for (String key : new String[]{"page_type", "url", "width", "height", "background_path", "thumbnail_path"}) {
                    Object v = from == null ? null : store.get(boardId, from, key);
                    if (v != null) {
                        store.set(toBoard, to, key, v);
                    }
                }
            }
            if (move) {
                removeFile(c.sdk(), boardId, id);
            }
            out.add(new ResponseData().put("id", copyId));
        }
        c.reply(new ResponseData().put("files", out));
    }

    /** A new file whose pages are copies of the given pages (of any files of the board), in the given order. */
    private void createFileWithPages(Call c) {
        String boardId = c.objectId();
        if (!canRead(c, boardId)) {
            return;
        }
        Store store = c.store();
        List<String> pages = c.list("pages");
        if (pages.isEmpty()) {
            c.fail(400, "pages are required");
            return;
        }
        for (String id : pages) {
            if (!"page".equals(store.get(boardId, id, "kind"))) {
                c.fail(404, "No such page: " + id);
                return;
            }
        }
        Object dest = c.raw("dest_folder");
        String parent = dest instanceof EntityBase ? ((EntityBase) dest).getId() : c.param("dest_folder");
        if (parent != null && !isFolder(store, boardId, parent)) {
            c.fail(404, "No such folder");
            return;
        }
        // the new name keeps the extension of the first page's file
        String name = c.param("dest_file_name");
        String source = store.getString(boardId, store.getString(boardId, pages.get(0), "file"), "name");
        if (name == null || name.trim().isEmpty()) {
            name = source;
        } else if (source != null && source.lastIndexOf('.') > 0 && name.lastIndexOf('.') < 0) {
            name = name + source.substring(source.lastIndexOf('.'));
        }
        String fileId = store.newId("file");
        Map<String, Object> f = addFile(c, boardId, fileId, name, parent, null);
        // addFile made one empty page: it becomes the copy of the first page, the others follow
        String pageId = (String) f.get("first_page");
        for (int i = 0; i < pages.size(); i++) {
            String copy = i == 0 ? pageId : store.newId("page");
            Map<String, Object> p = i == 0 ? store.record(boardId, copy) : Lists.add(c.sdk(), boardId, PAGES, copy, "page");
            for (Map.Entry<String, Object> e : store.snapshot(boardId, pages.get(i)).entrySet()) {
                if (!p.containsKey(e.getKey()) || "name".equals(e.getKey())) {
                    p.put(e.getKey(), e.getValue());
                }
            }
            p.put("file", fileId);
            if (i > 0) {
                Lists.publish(c.sdk(), boardId, copy, "ADD");
            }
        }
        f.put("page_count", (long) pages.size());
        Lists.publish(c.sdk(), boardId, pageId, "UPDATE");
        Lists.publish(c.sdk(), boardId, fileId, "UPDATE");
        c.reply(new ResponseData().put("file_id", fileId));
    }

    private void isFileExist(Call c) {
        String boardId = c.objectId();
        if (!canRead(c, boardId)) {
            return;
        }
        String name = c.param("name");
        String parent = c.param("parent_folder_id");
        boolean exists = false;
        for (String id : children(c.store(), boardId, FILES, parent)) {
            if (name != null && name.equalsIgnoreCase(c.store().getString(boardId, id, "name"))) {
                exists = true;
            }
        }
        c.reply(new ResponseData().put("is_exist", exists));
    }

    /** A link that opens the shared files: {"url", "picture_url", "download_url"}; kept on the board as "public_urls". */
    private void publicUrl(Call c) {
        String boardId = c.objectId();
        if (!canRead(c, boardId)) {
            return;
        }
        List<String> items = new ArrayList<>(c.list("files"));
        items.addAll(c.list("pages"));
        items.addAll(c.list("folders"));
        if (items.isEmpty()) {
            c.fail(400, "Nothing to share");
            return;
        }
        for (String id : items) {
            if (!c.store().exists(boardId, id)) {
                c.fail(404, "No such item: " + id);
                return;
            }
        }
        String token = c.store().newId("view");
        // the server the user's session is set up for (the account's domain), else the org's
        String account = c.store().findObject("account", "user_id", c.userId());
        String host = account == null ? null : c.store().getString(account, Store.SELF, "domain");
        if (host == null || host.isEmpty()) {
            host = c.store().getString(c.store().getString(c.userId(), Store.SELF, "org_id"), Store.SELF, "domain");
        }
        host = host == null ? null : host.replaceFirst("^https?://", "");
        String url = "https://" + (host == null ? "demo" : host) + "/view/" + token;
        Map<String, Object> link = Lists.add(c.sdk(), boardId, "public_urls", token, "public_url");
        link.put("url", url);
        link.put("items", items);
        String first = c.store().getString(boardId, items.get(0), "first_page");
        String picture = first == null ? null : c.store().getString(boardId, first, "thumbnail_path");
        ResponseData data = new ResponseData().put("url", url).put("download_url", url + "/download");
        if (picture != null) {
            data.put("picture_url", picture);
        }
        c.reply(data);
    }

    private void emailPublicUrl(Call c) {
        String boardId = c.objectId();
        if (!canRead(c, boardId)) {
            return;
        }
        if (c.list("emails").isEmpty()) {
            c.fail(400, "emails are required");
            return;
        }
        c.reply();
    }

    /** DOWNLOAD_RESOURCE (sequence of a resource of the board) -> {"properties": {"resource": path}}. */
    private void downloadResource(Call c) {
        String boardId = c.objectId();
        if (!canRead(c, boardId)) {
            return;
        }
        long sequence = c.number("sequence");
        for (String id : Lists.ids(c.store(), boardId, RESOURCES)) {
            if (c.store().getLong(boardId, id, "sequence") == sequence || id.equals(c.itemId())) {
                String path = c.store().getString(boardId, id, "content_path");
                c.reply(new ResponseData().put("properties", new ResponseData().put("resource", path)));
                return;
            }
        }
        c.fail(404, "No such resource");
    }

    // ---------------------------------------------------------------- bytes

    /** Copies the bytes of a uri or path into the engine's storage and records them as a resource of the board. */
    private static String keepBytes(Call c, String boardId, String source, String name) throws IOException {
        Context context = c.sdk().getContext();
        File dir = context != null ? new File(context.getFilesDir(), "engine-files/" + boardId)
                : new File(System.getProperty("java.io.tmpdir"), "engine-files/" + boardId);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        String resourceId = c.store().newId("resource");
        String safe = name == null || name.isEmpty() ? resourceId : name.replaceAll("[^A-Za-z0-9._-]", "_");
        File target = new File(dir, resourceId + "_" + safe);
        long length = 0;
        try (InputStream in = open(context, source); OutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                length += n;
            }
        }
        String contentType = null;
        Uri uri = Uri.parse(source);
        if (context != null && "content".equals(uri.getScheme())) {
            contentType = context.getContentResolver().getType(uri);
        }
        if (contentType == null) {
            String ext = MimeTypeMap.getFileExtensionFromUrl(safe);
            contentType = ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
        }
        Map<String, Object> r = Lists.add(c.sdk(), boardId, RESOURCES, resourceId, "resource");
        r.put("name", name == null ? "" : name);
        r.put("content_path", target.getAbsolutePath());
        r.put("content_length", length);
        r.put("file_size", length);
        r.put("content_type", contentType == null ? "application/octet-stream" : contentType);
        return resourceId;
    }

    private static InputStream open(Context context, String source) throws IOException {
        Uri uri = Uri.parse(source);
        String scheme = uri.getScheme();
        if (context != null && ("content".equals(scheme) || "android.resource".equals(scheme))) {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new IOException("no content");
            }
            return in;
        }
        if ("file".equals(scheme)) {
            return new FileInputStream(uri.getPath());
        }
        return new FileInputStream(source);
    }
}
