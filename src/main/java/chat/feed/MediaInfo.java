/*
 * Mutable holder for a media item's path, background and thumbnail paths, pixel width and height,
 * length and name. It is filled through setters after construction, and every field starts as null
 * or zero until set. toString writes each field as a name=value pair for logging, using field
 * names with an m prefix.
 */
package chat.feed;

public class MediaInfo {

    private String path;
    private String backgroundPath;
    private String thumbnailPath;
    private int width;
    private int height;
    private long startTime;
    private long length;
    private String name;

    public String getBackgroundPath() {
        return backgroundPath;
    }

    public int getHeight() {
        return height;
    }

    public long getLength() {
        return length;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public int getWidth() {
        return width;
    }

    public void setBackgroundPath(String path) {
        this.backgroundPath = path;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setThumbnailPath(String path) {
        this.thumbnailPath = path;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public String toString() {
        // The text starts with the simple class name, so it reads MediaInfo[mPath=...,], and the
        // comma before the closing bracket is part of the format.
        return MediaInfo.class.getSimpleName() +
                "[mPath=" + path +
                ",mBackgroundPath=" + backgroundPath +
                ",mThumbnailPath=" + thumbnailPath +
                ",mWidth=" + width +
                ",mHeight=" + height +
                ",mStartTime=" + startTime +
                ",mLength=" + length +
                ",mName=" + name +
                ",]";
    }
}
