package com.belrazo.sdk.chat.controller;

import android.view.View;

import java.util.List;

/**
 * What a chat screen offers: each feature is on unless switched off, plus extra entries of the
 * add-file menu.
 */
public class ChatConfig {

    /**
     * The map provider of location pages.
     */
    public enum MapType {
        DEFAULT,
        TENCENT_MAP
    }

    /**
     * One entry of the add-file menu: a label (resource or text), an icon (resource or image URL)
     * and what a click does.
     */
    public static class AddFileEntry {
        private int labelStringRes;
        private String labelString;
        private int iconDrawableRes;
        private String iconImageUrl;
        private View.OnClickListener onClickListener;

        public int getLabelStringRes() {
            return labelStringRes;
        }

        public void setLabelStringRes(int labelStringRes) {
            this.labelStringRes = labelStringRes;
        }

        public String getLabelString() {
            return labelString;
        }

        public void setLabelString(String labelString) {
            this.labelString = labelString;
        }

        public int getIconDrawableRes() {
            return iconDrawableRes;
        }

        public void setIconDrawableRes(int iconDrawableRes) {
            this.iconDrawableRes = iconDrawableRes;
        }

        public String getIconImageUrl() {
            return iconImageUrl;
        }

        public void setIconImageUrl(String iconImageUrl) {
            this.iconImageUrl = iconImageUrl;
        }

        public View.OnClickListener getOnClickListener() {
            return onClickListener;
        }

        public void setOnClickListener(View.OnClickListener onClickListener) {
            this.onClickListener = onClickListener;
        }
    }

    private boolean addFileEnabled = true;
    private boolean tabsEnabled = true;
    private boolean todoEnabled = true;
    private boolean locationEnabled = true;
    private boolean shareFileEnabled = true;
    private boolean copyMessageEnabled = true;
    private boolean chatCreationFeedEnabled = true;
    private List<AddFileEntry> extraAddFileEntries;
    // How long after sending a message / file may still be edited or deleted; -1 = no limit.
    private long modifyExpireTime = -1;
    private long deleteExpireTime = -1;
    private long fileDeleteExpireTime = -1;

    public long getModifyExpireTime() {
        return modifyExpireTime;
    }

    public void setModifyExpireTime(long time) {
        this.modifyExpireTime = time;
    }

    public long getDeleteExpireTime() {
        return deleteExpireTime;
    }

    public void setDeleteExpireTime(long time) {
        this.deleteExpireTime = time;
    }

    public long getFileDeleteExpireTime() {
        return fileDeleteExpireTime;
    }

    public void setFileDeleteExpireTime(long time) {
        this.fileDeleteExpireTime = time;
    }

    public boolean isAddFileEnabled() {
        return addFileEnabled;
    }

    public void setAddFileEnabled(boolean enabled) {
        this.addFileEnabled = enabled;
    }

    public boolean isTabsEnabled() {
        return tabsEnabled;
    }

    public void setTabsEnabled(boolean enabled) {
        this.tabsEnabled = enabled;
    }

    public boolean isTodoEnabled() {
        return todoEnabled;
    }

    public void setTodoEnabled(boolean enabled) {
        this.todoEnabled = enabled;
    }

    public boolean isLocationEnabled() {
        return locationEnabled;
    }

    public void setLocationEnabled(boolean enabled) {
        this.locationEnabled = enabled;
    }

    public boolean isShareFileEnabled() {
        return shareFileEnabled;
    }

    public void setShareFileEnabled(boolean enabled) {
        this.shareFileEnabled = enabled;
    }

    public boolean isCopyMessageEnabled() {
        return copyMessageEnabled;
    }

    public void setCopyMessageEnabled(boolean enabled) {
        this.copyMessageEnabled = enabled;
    }

    public boolean isChatCreationFeedEnabled() {
        return chatCreationFeedEnabled;
    }

    public void setChatCreationFeedEnabled(boolean enabled) {
        this.chatCreationFeedEnabled = enabled;
    }

    /**
     * Null until set.
     */
    public List<AddFileEntry> getExtraAddFileEntries() {
        return extraAddFileEntries;
    }

    public void setExtraAddFileEntries(List<AddFileEntry> entries) {
        this.extraAddFileEntries = entries;
    }
}
