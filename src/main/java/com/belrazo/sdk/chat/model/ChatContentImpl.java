/*
 * Plain mutable value object for a chat content item's type, size and file extension, filled
 * through the setters and read through the ChatContent getters. No field is validated, so unset
 * fields stay null or zero.
 */
package com.belrazo.sdk.chat.model;

public class ChatContentImpl implements ChatContent, Cloneable {
    private ChatContentType contentType;
    private long size;
    private String extension;

    public void setType(ChatContentType type) {
        this.contentType = type;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    @Override
    public ChatContentType getType() {
        return contentType;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public String getExtension() {
        return extension;
    }

    /**
     * Because the class implements Cloneable, Object.clone returns a shallow field-by-field copy
     * instead of throwing. The enum type and the String extension are shared with the copy, and
     * the size is copied by value.
     */
    @Override
    public ChatContent clone() throws CloneNotSupportedException {
        return (ChatContent) super.clone();
    }

    @Override
    public String toString() {
        return "ChatContentImpl{" +
                "type=" + contentType +
                ", size=" + size +
                ", extension='" + extension + '\'' +
                '}';
    }
}
