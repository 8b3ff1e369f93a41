/*
 * Parcelable holder for a page's id and name. The Parcel constructor reads id and then name,
 * matching the order writeToParcel writes them, so adding a field means changing both in step.
 * CREATOR rebuilds instances through that constructor.
 */
package com.belrazo.binder.ui.pager;

import android.os.Parcel;
import android.os.Parcelable;

public class CorePageVO implements Parcelable {
    private String id;
    private String name;

    public CorePageVO() {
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

    protected CorePageVO(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
    }

    public static final Creator<CorePageVO> CREATOR = new Creator<CorePageVO>() {
        @Override
        public CorePageVO createFromParcel(Parcel source) {
            return new CorePageVO(source);
        }

        @Override
        public CorePageVO[] newArray(int size) {
            return new CorePageVO[size];
        }
    };
}
