/*
 * Holds one dashboard feed entry. Gson fills the annotated fields from JSON, and the primary and
 * secondary keys, creation time, target URL and extra data are set in code through setters.
 * Instances pass between Android components as Parcelables, so writeToParcel and the Parcel
 * constructor must write and read the same fields in the same order, including the nested Pair
 * list and the MetaData object. Static helpers classify a feed by the prefix of its image path,
 * and isSameFeed matches two entries by their primary and secondary keys.
 */
package com.belrazo.mepsdk.dashboard;

import com.google.gson.annotations.SerializedName;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.List;

public class GeneralFeedData implements Parcelable {

    @SerializedName("name")
    private String name;
    @SerializedName("description")
    private String description;
    @SerializedName("image")
    private String image;
    @SerializedName("id")
    private String feedId;
    @SerializedName("items")
    private List<Pair> items;
    @SerializedName("meta-data")
    private MetaData metaData;
    @SerializedName("subtitle")
    private String subtitle;

    /**
     * Not mapped from JSON; together with secondaryKey it identifies a feed for isSameFeed.
     */
    private String primaryKey;
    private String secondaryKey;
    /**
     * Stays 0 unless setCreatedTime or copyFrom sets it.
     */
    private long createdTime = 0;
    private String targetUrl;
    private String extraData;

    public GeneralFeedData() {
    }

    /**
     * Returns true only for a non-null feed whose image starts with "/board"; for example
     * "/board/a.png" gives true, while a null or empty image gives false.
     */
    public static boolean isBoardFeed(GeneralFeedData feedData) {
        if (feedData == null) {
            return false;
        }
        String image = feedData.getImage();
        if (!TextUtils.isEmpty(image)) {
            return image.startsWith("/board");
        }
        return false;
    }

    /**
     * Same test as isBoardFeed with the "/group" prefix, so an image of "/group/x" counts as a
     * group feed and not a board feed.
     */
    public static boolean isGroupFeed(GeneralFeedData feedData) {
        if (feedData == null) {
            return false;
        }
        String image = feedData.getImage();
        if (!TextUtils.isEmpty(image)) {
            return image.startsWith("/group");
        }
        return false;
    }

    /**
     * Overwrites every field of this object with the other feed's values. items and metaData are
     * assigned by reference, so both objects then share the same list and MetaData instance. The
     * argument must not be null.
     */
    public void copyFrom(GeneralFeedData feedData) {
        this.name = feedData.name;
        this.description = feedData.description;
        this.image = feedData.image;
        this.feedId = feedData.feedId;
        this.items = feedData.items;
        this.metaData = feedData.metaData;
        this.primaryKey = feedData.primaryKey;
        this.secondaryKey = feedData.secondaryKey;
        this.createdTime = feedData.createdTime;
        this.targetUrl = feedData.targetUrl;
        this.extraData = feedData.extraData;
        this.subtitle = feedData.subtitle;
    }

    /**
     * Both keys of the argument must be non-empty, so feeds with null keys never match; this
     * object's keys are then compared with TextUtils.equals. For example, keys ("a","b") against
     * ("a","b") match, while ("a",null) against ("a",null) do not.
     */
    public boolean isSameFeed(GeneralFeedData feedData) {
        return !TextUtils.isEmpty(feedData.getPrimaryKey()) && !TextUtils.isEmpty(feedData.getSecondaryKey())
                && TextUtils.equals(getPrimaryKey(), feedData.getPrimaryKey())
                && TextUtils.equals(getSecondaryKey(), feedData.getSecondaryKey());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeString(this.image);
        dest.writeString(this.feedId);
        // writeList records each element's class, which is why the constructor reads the list back
        // with Pair's class loader.
        dest.writeList(this.items);
        // A null metaData is allowed here and comes back as null when read.
        dest.writeParcelable(this.metaData, flags);
        dest.writeString(this.primaryKey);
        dest.writeString(this.secondaryKey);
        dest.writeLong(this.createdTime);
        dest.writeString(this.targetUrl);
        dest.writeString(this.extraData);
        dest.writeString(this.subtitle);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Adding or reordering a
     * field on only one side would shift every later read.
     */
    public GeneralFeedData(Parcel dest) {
        this.name = dest.readString();
        this.description = dest.readString();
        this.image = dest.readString();
        this.feedId = dest.readString();
        this.items = dest.readArrayList(Pair.class.getClassLoader());
        this.metaData = dest.readParcelable(MetaData.class.getClassLoader());
        this.primaryKey = dest.readString();
        this.secondaryKey = dest.readString();
        this.createdTime = dest.readLong();
        this.targetUrl = dest.readString();
        this.extraData = dest.readString();
        this.subtitle = dest.readString();
    }

    public static final Parcelable.Creator<GeneralFeedData> CREATOR = new Parcelable.Creator<GeneralFeedData>() {
        @Override
        public GeneralFeedData createFromParcel(Parcel in) {
            return new GeneralFeedData(in);
        }

        @Override
        public GeneralFeedData[] newArray(int size) {
            return new GeneralFeedData[size];
        }
    };

    public String getTargetUrl() {
        return targetUrl;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    public String getExtraData() {
        return extraData;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getSecondaryKey() {
        return secondaryKey;
    }

    public String getImage() {
        return image;
    }

    public List<Pair> getItems() {
        return items;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public void setPrimaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public void setSecondaryKey(String secondaryKey) {
        this.secondaryKey = secondaryKey;
    }

    /**
     * Key and value entry in the feed's items list, filled by Gson from key_name and key_value.
     */
    public static class Pair implements Parcelable {
        @SerializedName("key_name")
        private String keyName;

        @SerializedName("key_value")
        private String keyValue;

        public String getValue() {
            return this.keyValue;
        }

        public String getName() {
            return this.keyName;
        }

        /**
         * Reads keyName and then keyValue, matching the order in writeToParcel.
         */
        protected Pair(Parcel dest) {
            this.keyName = dest.readString();
            this.keyValue = dest.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.keyName);
            dest.writeString(this.keyValue);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<Pair> CREATOR = new Parcelable.Creator<Pair>() {
            @Override
            public Pair createFromParcel(Parcel source) {
                return new Pair(source);
            }

            @Override
            public Pair[] newArray(int size) {
                return new Pair[size];
            }
        };
    }

    /**
     * Event details under the feed's meta-data key; startTime is kept as the raw JSON string
     * without parsing.
     */
    public static class MetaData implements Parcelable {
        @SerializedName("event_id")
        private String eventId;

        @SerializedName("starttime")
        private String startTime;

        /**
         * The order must stay eventId and then startTime to match writeToParcel.
         */
        protected MetaData(Parcel in) {
            eventId = in.readString();
            startTime = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.eventId);
            dest.writeString(this.startTime);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<MetaData> CREATOR = new Parcelable.Creator<MetaData>() {
            @Override
            public MetaData createFromParcel(Parcel source) {
                return new MetaData(source);
            }

            @Override
            public MetaData[] newArray(int size) {
                return new MetaData[size];
            }
        };
    }
}
