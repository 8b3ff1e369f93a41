/*
 * Parcelable holder for a file's id and name. writeToParcel writes id then name, and the Parcel
 * constructor reads them back in that same order, so the two must change together. CREATOR
 * rebuilds instances through that constructor, and describeContents returns 0 because no file
 * descriptors are written.
 */
package com.belrazo.binder.ui.pager;

import android.os.Parcel;
import android.os.Parcelable;

public class CoreFileVO implements Parcelable {
    private String id;
    private String name;

    public CoreFileVO() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
    }

    protected CoreFileVO(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
    }

    public static final Parcelable.Creator<CoreFileVO> CREATOR = new Parcelable.Creator<CoreFileVO>() {
        @Override
        public CoreFileVO createFromParcel(Parcel source) {
            return new CoreFileVO(source);
        }

        @Override
        public CoreFileVO[] newArray(int size) {
            return new CoreFileVO[size];
        }
    };
}
