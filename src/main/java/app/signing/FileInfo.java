package app.signing;

import android.content.Context;
import android.net.Uri;


import java.io.File;
import java.util.UUID;

import app.util.FilePathUtils;

/**
 * A file the user picked to attach (local path, content uri or web link), before and while it is
 * uploaded. Keyed by a uuid that stays the same for the whole upload.
 */
public class FileInfo {
    String uuid = UUID.randomUUID().toString();
    String id;
    String name;
    String path;
    Uri uri;
    long size;
    long timestamp = System.currentTimeMillis();
    boolean link;
    String content;

    public FileInfo() {
    }

    /** An empty entry (nothing picked yet). */
    /** A file can be sent when it has a uri or a path. */
    public boolean isValid() {
        return uri != null || !android.text.TextUtils.isEmpty(path);
    }

    public static FileInfo create() {
        return new FileInfo();
    }

    /** A file picked through a content (or file) uri; name and size are read from the provider. */
    public static FileInfo create(Context context, Uri uri) {
        return FilePathUtils.getDocumentFile(context, uri);
    }

    public static FileInfo from(Context context, Uri uri) {
        return create(context, uri);
    }

    public static FileInfo fromUri(Context context, Uri uri) {
        return create(context, uri);
    }

    public static FileInfo fromPath(String path) {
        FileInfo info = new FileInfo();
        info.path = path;
        if (path != null) {
            File f = new File(path);
            info.name = f.getName();
            info.size = f.length();
            info.uri = Uri.fromFile(f);
        }
        return info;
    }

    /** A web link to attach as a link file. */
    public static FileInfo fromUrl(String url) {
        FileInfo info = new FileInfo();
        info.link = true;
        info.name = url;
        info.path = url;
        info.uri = url == null ? null : Uri.parse(url);
        return info;
    }

    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public Uri getUri() { return uri; }
    public void setUri(Uri uri) { this.uri = uri; }
    public long getSize() { return size; }
    public void setSize(long size) { this.size = size; }
    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
    public boolean isLink() { return link; }
    public void setLink(boolean link) { this.link = link; }
    public void setWebLink(boolean webLink) { this.link = webLink; }
    /** Text of a text attachment (uploaded as a file message), else null. */
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }

    @Override
    public String toString() {
        return "FileInfo{uuid=" + uuid + ", name=" + name + ", path=" + path + ", uri=" + uri + ", size=" + size + "}";
    }
}
