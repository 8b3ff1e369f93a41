package galdaza;

import java.util.List;

import app.util.UserCapUtil;

/**
 * Per-process meet settings behind the add menu (MeetFeatureConfig.getSettingsStore()): which entries
 * are allowed, all on until changed, and the largest file the user may add.
 */
public class SettingsStore {

    private boolean autoStartVideoAllowed = true;
    private boolean recordingAllowed = true;
    private boolean legacyFeatureOne = true;
    private boolean legacyFeatureTwo = true;
    private boolean legacyFeatureThree = true;
    private boolean clipScreenAllowed = true;
    private boolean autoJoinVoipAllowed = true;
    private boolean downloadFilesInMeet = true;
    private boolean addWebFileEnabled = true;
    private List<String> allowedTypes;

    public boolean isAutoStartVideoAllowed() {
        return autoStartVideoAllowed;
    }

    public boolean isRecordingAllowed() {
        return recordingAllowed;
    }

    public boolean isLegacyFeatureOne() {
        return legacyFeatureOne;
    }

    public boolean isLegacyFeatureTwo() {
        return legacyFeatureTwo;
    }

    public boolean isLegacyFeatureThree() {
        return legacyFeatureThree;
    }

    public boolean isClipScreenAllowed() {
        return clipScreenAllowed;
    }

    public boolean isAutoJoinVoipAllowed() {
        return autoJoinVoipAllowed;
    }

    public boolean canDownloadFilesInMeet() {
        return downloadFilesInMeet;
    }

    public long getMaxFileSize() {
        return UserCapUtil.getMaxFileSize();
    }

    public boolean isAddWebFileEnabled() {
        return addWebFileEnabled;
    }

    public void setAddWebFileEnabled(boolean addWebFileEnabled) {
        this.addWebFileEnabled = addWebFileEnabled;
    }

    /**
     * File extensions the user may add: null accepts every extension, an empty list none.
     */
    public List<String> getAllowedTypes() {
        return allowedTypes;
    }
}
