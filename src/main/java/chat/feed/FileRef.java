/*
 * Describes a file by path and integer size, with an optional alias and a local flag. Path, size
 * and alias are fixed at construction, while local starts false and can be changed.
 */
package chat.feed;

public class FileRef {
    private String path;
    private int size;
    private boolean local;
    private String alias;

    public FileRef(String path, int size) {
        this.path = path;
        this.size = size;
    }

    public FileRef(String path, int size, String alias) {
        this.path = path;
        this.size = size;
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }

    public String getPath() {
        return path;
    }

    public int getSize() {
        return size;
    }

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }
}
