/*
 * Pairs a contact user with an optional chat, either of which may be null. Both are written to and
 * read from a Parcel in a fixed order: user first, then chat. Two kinds of equality exist.
 * contentEquals needs both fields set and content-equal on the other side. equals and hashCode key
 * on the user when one is present, and on the chat otherwise.
 */
package com.belrazo.sdk.relation.impl;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.belrazo.mepsdk.data.MEPChat;
import com.belrazo.sdk.common.model.RelationUser;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.relation.model.MEPRelation;

import java.util.Objects;

public class MEPRelationImpl implements MEPRelation {

    private RelationUser user;
    private MEPChat      chat;

    /**
     * Parcel uses this to rebuild instances through the package-private constructor below.
     */
    public static final Parcelable.Creator<MEPRelationImpl> CREATOR = new Parcelable.Creator<MEPRelationImpl>() {
        public MEPRelationImpl createFromParcel(Parcel in) {
            return new MEPRelationImpl(in);
        }

        public MEPRelationImpl[] newArray(int size) {
            return new MEPRelationImpl[size];
        }
    };

    public MEPRelationImpl() {
    }

    // Package private
    MEPRelationImpl(Parcel in) {
        // The read order must match writeToParcel exactly; swapping these lines would read the
        // chat's data as the user.
        this.user = in.readParcelable(User.class.getClassLoader());
        this.chat = in.readParcelable(MEPChat.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.user, flags);
        dest.writeParcelable(this.chat, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Nullable
    @Override
    public MEPChat getChat() {
        return chat;
    }

    @Nullable
    @Override
    public RelationUser getUser() {
        return user;
    }

    public void setChat(MEPChat chat) {
        this.chat = chat;
    }

    public void setUser(RelationUser user) {
        this.user = user;
    }

    @Override
    public boolean contentEquals(MEPRelation relation) {
        if (relation instanceof MEPRelationImpl) {
            MEPRelationImpl impl  = (MEPRelationImpl) relation;
            // Returns false whenever this side's user or chat is null, even if the other side has
            // the same nulls.
            boolean       equals1 = this.user != null && this.user.contentEquals(impl.getUser());
            boolean       equals2 = this.chat != null && this.chat.isContentEqual(impl.getChat());

            return equals1 && equals2;
        } else {
            return false;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MEPRelationImpl that = (MEPRelationImpl) o;

        // Chats are compared only when both users are null; otherwise only users count, so two
        // relations with the same user and different chats are equal.
        if (this.user == null && that.user == null) {
            return Objects.equals(chat, that.chat);
        } else {
            return Objects.equals(user, that.user);
        }
    }

    @Override
    public int hashCode() {
        // Mirrors equals: the chat is hashed only when there is no user, so equal objects always
        // get equal hashes.
        return user != null ? Objects.hash(user) : Objects.hash(chat);
    }

    @Override
    public String toString() {
        return "MEPRelationImpl{" +
            "mUser=" + user +
            ", mChat=" + chat +
            '}';
    }
}
