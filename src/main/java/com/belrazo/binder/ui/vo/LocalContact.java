/*
 * Plain holder for a local contact's name, email, single phone number and invited flag. It is
 * annotated @Parcel so LocalContact$$Parcelable can carry it and ContactInfo can wrap it as a
 * type-1 entry.
 */
package com.belrazo.binder.ui.vo;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcel;

@Parcel
public class LocalContact {

    private String mName;
    private String mEmail;
    private String mPhoneNum;
    private boolean mIsInvited;

    private List<Object> mPhoneNums = new ArrayList<>();

    public LocalContact() {

    }

    public String getEmail() {
        return mEmail;
    }

    public String getName() {
        return mName;
    }

    public String getPhoneNum() {
        return mPhoneNum;
    }

    /**
     * False for a new contact until setInvited runs; in a parcel it is stored as 1 or 0.
     */
    public boolean isInvited() {
        return mIsInvited;
    }

    public void setEmail(String email) {
        this.mEmail = email;
    }

    public void setInvited(boolean isInvited) {
        this.mIsInvited = isInvited;
    }

    public void setName(String name) {
        this.mName = name;
    }

    @SuppressWarnings("unused")
    public void setPhoneNum(String phoneNum) {
        this.mPhoneNum = phoneNum;
    }
}
