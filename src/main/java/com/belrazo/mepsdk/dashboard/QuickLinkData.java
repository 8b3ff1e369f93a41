/*
 * Represents one quick link shown on the dashboard. Gson fills the annotated fields from JSON, and
 * targetKey, configKey, sectionTitle and createdTime are assigned in code. Instances pass between
 * components as Parcelables, so writeToParcel and the Parcel constructor share one field order,
 * which ends with the boolean stored as an int. isSameLink matches two links by their target and
 * config keys, and copyFrom assigns field values from another link into this one.
 */
package com.belrazo.mepsdk.dashboard;

import com.google.gson.annotations.SerializedName;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class QuickLinkData implements Parcelable {

    @SerializedName("name")
    private String name;
    @SerializedName("description")
    private String description;
    @SerializedName("url")
    private String url;
    @SerializedName("icon")
    private String icon;
    @SerializedName("identity")
    private String identity;
    @SerializedName("client_uuid")
    private String clientUuid;
    @SerializedName("order_number")
    private int orderNumber;
    @SerializedName("show_screenshot")
    private int showScreenshot;
    @SerializedName("tiled_icon")
    private String tiledIcon;

    @SerializedName("platform")
    private List<String> platform;

    /**
     * The class has a no-argument constructor, so Gson keeps this 255 default when display_options
     * is absent from the JSON; setDisplayOptions can replace it.
     */
    @SerializedName("display_options")
    private int displayOptions = 255;

    @SerializedName("open_in_native_browser")
    private boolean openInNativeBrowser;

    /**
     * Not mapped from JSON; set through setSectionTitle or copyFrom.
     */
    private String sectionTitle;

    /**
     * targetKey and configKey are not mapped from JSON, and isSameLink compares links by this
     * pair.
     */
    private String targetKey;
    private String configKey;
    private long createdTime = 0;

    @SerializedName("object_id")
    private String objectId;

    @SerializedName("is_from_overview")
    private String isFromOverview;

    public QuickLinkData() {
    }

    /**
     * Assigns values from the given link, which must not be null. platform is assigned by
     * reference, so both objects share one list afterwards.
     */
    public void copyFrom(QuickLinkData feedData) {
        this.name = feedData.name;
        this.description = feedData.description;
        this.url = feedData.url;
        this.icon = feedData.icon;
        this.identity = feedData.identity;
        this.tiledIcon = feedData.tiledIcon;
        this.orderNumber = feedData.orderNumber;
        this.showScreenshot = feedData.showScreenshot;
        this.platform = feedData.platform;
        this.displayOptions = feedData.displayOptions;
        this.openInNativeBrowser = feedData.openInNativeBrowser;
        this.sectionTitle = feedData.sectionTitle;
        this.createdTime = feedData.createdTime;
        this.objectId = feedData.objectId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeString(this.url);
        dest.writeString(this.icon);
        dest.writeString(this.identity);
        dest.writeString(this.clientUuid);
        dest.writeInt(this.orderNumber);
        dest.writeInt(this.showScreenshot);
        dest.writeString(this.tiledIcon);
        // The constructor reads this string list back into a newly created list.
        dest.writeStringList(this.platform);
        dest.writeInt(this.displayOptions);
        dest.writeString(this.sectionTitle);
        dest.writeString(this.targetKey);
        dest.writeString(this.configKey);
        dest.writeLong(this.createdTime);
        dest.writeString(this.objectId);
        dest.writeString(this.isFromOverview);
        // The flag is stored as 1 or 0, and the constructor restores it by comparing with 1.
        dest.writeInt(this.openInNativeBrowser ? 1 : 0);
    }

    /**
     * Both keys of the argument must be non-empty, so links without keys never match. For example,
     * target "t" and config "c" on both sides match, while null keys on both sides do not.
     */
    public boolean isSameLink(QuickLinkData data) {
        return !TextUtils.isEmpty(data.getTargetKey()) && !TextUtils.isEmpty(data.getConfigKey())
                && TextUtils.equals(getTargetKey(), data.getTargetKey())
                && TextUtils.equals(getConfigKey(), data.getConfigKey());
    }

    /**
     * Must read in the same order that writeToParcel writes. One extra or missing read shifts
     * every later field.
     */
    public QuickLinkData(Parcel dest) {
        this.name = dest.readString();
        this.description = dest.readString();
        this.url = dest.readString();
        this.icon = dest.readString();
        this.identity = dest.readString();
        this.clientUuid = dest.readString();
        this.orderNumber = dest.readInt();
        this.showScreenshot = dest.readInt();
        this.tiledIcon = dest.readString();
        // readStringList fills an existing list, so the list is created first.
        this.platform = new ArrayList<String>(3);
        dest.readStringList(this.platform);
        this.displayOptions = dest.readInt();
        this.sectionTitle = dest.readString();
        this.targetKey = dest.readString();
        this.configKey = dest.readString();
        this.createdTime = dest.readLong();
        this.objectId = dest.readString();
        this.isFromOverview = dest.readString();
        this.openInNativeBrowser = dest.readInt() == 1;
    }

    public static final Parcelable.Creator<QuickLinkData> CREATOR = new Parcelable.Creator<QuickLinkData>() {
        @Override
        public QuickLinkData createFromParcel(Parcel in) {
            return new QuickLinkData(in);
        }

        @Override
        public QuickLinkData[] newArray(int size) {
            return new QuickLinkData[size];
        }
    };

    public int getShowScreenshot() {
        return showScreenshot;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public int getDisplayOptions() {
        return displayOptions;
    }

    public String getConfigKey() {
        return configKey;
    }

    public String getIcon() {
        return icon;
    }

    public String getIdentity() {
        return identity;
    }

    /**
     * Returns the is_from_overview value as the raw string from JSON, not as a boolean.
     */
    public String getFromOverview() {
        return isFromOverview;
    }

    public String getObjectId() {
        return objectId;
    }

    public int getOrderNumber() {
        return orderNumber;
    }

    public String getSectionTitle() {
        return sectionTitle;
    }

    /**
     * Returns the live list, so changes made by callers show up in this object.
     */
    public List<String> getPlatforms() {
        return platform;
    }

    public String getTiledIcon() {
        return tiledIcon;
    }

    public String getUrl() {
        return url;
    }

    public boolean isOpenInNativeBrowser() {
        return openInNativeBrowser;
    }

    /**
     * Not part of the JSON; the value starts at 0 until it is set here or by copyFrom.
     */
    public void setCreatedTime(long time) {
        createdTime = time;
    }

    public void setDisplayOptions(int options) {
        displayOptions = options;
    }

    public void setConfigKey(String key) {
        configKey = key;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public void setSectionTitle(String sectionTitle) {
        this.sectionTitle = sectionTitle;
    }

    public void setShowScreenshot(int showScreenshot) {
        this.showScreenshot = showScreenshot;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
