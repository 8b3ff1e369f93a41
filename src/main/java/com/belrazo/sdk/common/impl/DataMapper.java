/*
 * Static helpers that turn a UserBinder's data into SDK model objects: its category, the user of
 * its last feed and its member list. They also turn a numeric status code into a
 * RelationUser.UserStatus. Users are wrapped in UserImpl and the category in CategoryImpl.
 */
package com.belrazo.sdk.common.impl;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.sdk.chat.impl.CategoryImpl;
import com.belrazo.sdk.chat.model.Category;
import com.belrazo.sdk.common.model.RelationUser;
import com.belrazo.sdk.common.model.User;

import app.binder.model.BoardUser;
import app.binder.model.CallCategory;

import java.util.ArrayList;
import java.util.List;

public class DataMapper {

    public static Category getCategory(UserBinder binder) {
        CallCategory callCategory = binder.getCategory();
        // A binder without a category yields null rather than an empty category.
        return callCategory == null ? null : new CategoryImpl(callCategory);
    }

    /**
     * Takes the last feed's getActor2 user; returns null when there is no last feed or when that
     * user is null.
     */
    public static User getLastFeedMember(UserBinder binder) {
        BinderFeed lastFeed = binder.getMemberInfo().getLastFeed();
        if(lastFeed != null) {
            BoardUser lastFeedMember = lastFeed.getActor2();
            if(lastFeedMember != null) {
                return new UserImpl(lastFeedMember);
            }
        }

        return null;
    }

    /**
     * Null entries in the member list are skipped, so the result can be shorter than the source,
     * and an empty source gives an empty list.
     */
    public static List<User> getMembersFromUserBinder(UserBinder binder) {
        List members = new ArrayList();

        for(BoardUser user : binder.getMemberInfo().getMembers()) {
            if(user != null) {
                members.add(new UserImpl(user));
            }
        }

        return members;
    }

    /**
     * Codes other than the five listed map to null, not Unknown; for example 0 or 150 return null,
     * while -1 returns Unknown.
     */
    public static RelationUser.UserStatus toUserStatus(int status) {
        switch (status) {
            case -1:
                return RelationUser.UserStatus.Unknown;
            case 100:
                return RelationUser.UserStatus.Online;
            case 200:
                return RelationUser.UserStatus.Busy;
            case 300:
                return RelationUser.UserStatus.Offline;
            case 400:
                return RelationUser.UserStatus.OutOfOffice;
            default:
                return null;
        }
    }

    /**
     * Returns the full list from getMembersFromUserBinder; nothing here filters by update time.
     */
    public static List<User> getLatestUpdatedMembers(UserBinder binder) {
        return getMembersFromUserBinder(binder);
    }
}
