/*
 * Wraps one contact-like item (user, team, group member, group unit, local or Google contact) and
 * adds a section letter, a type code, a sort key, an index, and selection and visibility flags.
 * Static factories build an entry from each item type and fill in section and type, plus the sort
 * key or index for some types. Getters then branch on the item's runtime class. Parceling turns
 * the item into a matching Parceler value object, and CREATOR reverses this through the same
 * factories, so writeToParcel and createFromParcel must keep the same per-type layout.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.binder.model.BoardUser;
import app.binder.model.GroupMember;
import app.binder.model.RosterParticipant;
import app.binder.model.SortableItem;
import app.binder.model.TeamGroup;

import util.UserNames;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBase;

import org.parceler.Parcels;

public class ContactInfo<T> implements Cloneable, Parcelable {
    /**
     * Section key set by the factories: an upper-case letter A to Z, "#" for anything else, or ""
     * for a group unit.
     */
    private String section;
    /**
     * Lazily filled cache for getDisplayName; null means it has not been computed yet.
     */
    private String displayName;
    private T item;
    private boolean selected;
    /**
     * Code set by the factory that built the entry: 1 local contact, 2 Google contact, 3 user, 4
     * group member, 5 group unit, 7 team.
     */
    private int type;
    private boolean visible = true;

    public int order = -1;

    private boolean pinned = false;
    /**
     * Defaults to Float.MAX_VALUE; only the group member and group unit factories replace it with
     * the item's order number.
     */
    private float sortKey = Float.MAX_VALUE;
    /**
     * Stays -1 until set. fromUserObject stores the user's presence status here, and parceling
     * carries it for user and group member entries.
     */
    private int index = -1;

    public ContactInfo(T item) {
        setItem(item);
    }

    /**
     * Builds a type-2 entry. An empty or null name gives "#"; for example "bob" yields "B", while
     * "9 Lives" and "Émile" yield "#" because their upper-cased first character is not A to Z.
     */
    public static ContactInfo<GoogleContact> fromGoogleContact(GoogleContact googleContact) {
        ContactInfo<GoogleContact> contact = new ContactInfo<>(googleContact);
        String name = googleContact.getName();
        if (TextUtils.isEmpty(name)) {
            contact.setSection("#");
        } else {
            // Section is the upper-case first letter, or "#" for anything else
            String id = name.substring(0, 1).toUpperCase();
            if (id.matches("[A-Z]")) {
                contact.setSection(id.toUpperCase());
            } else {
                contact.setSection("#");
            }
        }

        contact.setType(2);
        return contact;
    }

    /**
     * Same section rule as fromGoogleContact, tagged as type 1.
     */
    public static ContactInfo<LocalContact> fromLocalContact(LocalContact localContact) {
        ContactInfo<LocalContact> contact = new ContactInfo<>(localContact);
        String name = localContact.getName();
        if (TextUtils.isEmpty(name)) {
            contact.setSection("#");
        } else {
            String id = name.substring(0, 1).toUpperCase();
            if (id.matches("[A-Z]")) {
                contact.setSection(id.toUpperCase());
            } else {
                contact.setSection("#");
            }
        }

        contact.setType(1);
        return contact;
    }

    /**
     * Type 4. Besides the name-based section, the member's order number becomes the sort key.
     */
    public static ContactInfo<GroupMember>
    fromBizGroupMember(GroupMember bizGroupMember) {
        ContactInfo<GroupMember> contact = new ContactInfo<>(bizGroupMember);
        String name = bizGroupMember.getName();
        if (TextUtils.isEmpty(name)) {
            contact.setSection("#");
        } else {
            String id = name.substring(0, 1).toUpperCase();
            if (id.matches("[A-Z]")) {
                contact.setSection(id.toUpperCase());
            } else {
                contact.setSection("#");
            }
        }

        contact.setType(4);
        contact.setSortKey(bizGroupMember.getOrderNumber());
        return contact;
    }

    /**
     * Group units get an empty section instead of a letter, type 5, and their order number as the
     * sort key.
     */
    public static ContactInfo<SortableItem> fromBizGroupUnit(SortableItem bizGroupUnit) {
        ContactInfo<SortableItem> contact = new ContactInfo<>(bizGroupUnit);

        contact.setSection("");
        contact.setType(5);
        contact.setSortKey(bizGroupUnit.getOrderNumber());
        return contact;
    }

    /**
     * Type 7, using the same first-letter section rule as the other factories.
     */
    public static ContactInfo<TeamGroup> fromUserTeam(TeamGroup userTeam) {
        ContactInfo<TeamGroup> contact = new ContactInfo<>(userTeam);
        String name = userTeam.getName();
        if (TextUtils.isEmpty(name)) {
            contact.setSection("#");
        } else {
            String id = name.substring(0, 1).toUpperCase();
            if (id.matches("[A-Z]")) {
                contact.setSection(id.toUpperCase());
            } else {
                contact.setSection("#");
            }
        }

        contact.setType(7);
        return contact;
    }

    /**
     * Builds a name with fallbacks. First and last name are used when either one is non-empty;
     * otherwise the plain name; otherwise the email. A null participant gives null. For example,
     * first "Ann" with an empty last name gives "Ann".
     */
    public static String composeName(RosterParticipant participant) {
        if(participant == null) {
            return null;
        }
        String firstName = participant.getFirstName();
        String lastName = participant.getLastName();
        String name = participant.getName();
        if (!TextUtils.isEmpty(firstName) || !TextUtils.isEmpty(lastName)) {
            return joinName(firstName, lastName);
        } else {
            if (TextUtils.isEmpty(name)) {
                return joinName(participant.getEmail(), null);
            } else {
                return joinName(name, null);
            }
        }
    }

    /**
     * Checks the runtime type in the order UserBase, SortableItem, TeamGroup, so an entity
     * matching more than one takes the first branch. Null or any other type gives null.
     */
    public static ContactInfo fromEntity(EntityBase entity) {
        if (entity != null) {
            if (entity instanceof UserBase) {
                return fromUserObject((UserBase) entity);
            } else if (entity instanceof SortableItem) {
                return fromBizGroupUnit((SortableItem) entity);
            } else if (entity instanceof TeamGroup) {
                return fromUserTeam((TeamGroup) entity);
            }
        }
        return null;
    }

    /**
     * Type 3. The section comes from the name, falling back to the email when the name is empty,
     * so a user with no name and an email starting with "z" lands in "Z". The index is set to the
     * user's presence status.
     */
    public static ContactInfo<UserBase> fromUserObject(UserBase userObject) {
        ContactInfo<UserBase> contact = new ContactInfo<>(userObject);
        String userName = userObject.getName();
        if (TextUtils.isEmpty(userName)) {
            userName = userObject.getEmail();
        }

        if (TextUtils.isEmpty(userName)) {
            contact.setSection("#");
        } else {
            String userDisplayName = userName;
            String id = userDisplayName.substring(0, 1).toUpperCase();
            if (id.matches("[A-Z]")) {
                contact.setSection(id.toUpperCase());
            } else {
                contact.setSection("#");
            }
        }

        contact.setType(3);
        contact.setIndex(userObject.getPresenceStatus());
        return contact;
    }

    /**
     * Computes once per entry and caches the result. Users go through UserNames.getNameOrEmail;
     * teams, group units, local and Google contacts use their name; anything else uses toString. A
     * null item caches "". setItem and setUser do not clear the cache, while a null result leaves
     * it null, so the next call computes again.
     */
    public String getDisplayName() {
        if (displayName != null)
            return displayName;

        if (item == null) {
            displayName = "";
            return "";
        }

        if (item instanceof UserBase) {
            UserBase user = (UserBase) item;
            displayName = UserNames.getNameOrEmail(user);
        } else if (item instanceof TeamGroup) {
            TeamGroup team = (TeamGroup) item;
            displayName = team.getName();
        } else if (item instanceof SortableItem) {
            SortableItem bizGroupUnit = (SortableItem) item;
            displayName = bizGroupUnit.getName();
        } else if (item instanceof LocalContact) {
            LocalContact localContact = (LocalContact) item;
            displayName = localContact.getName();
        } else if (item instanceof GoogleContact) {
            GoogleContact googleContact = (GoogleContact) item;
            displayName = googleContact.getName();
        } else {
            displayName = item.toString();
        }

        return displayName;
    }

    /**
     * Shallow copy via Object.clone: the copy shares the same item object and starts with the same
     * cached display name, flags, section, type, sort key and index.
     */
    @Override
    public Object clone() {
        ContactInfo<T> o = null;
        try {
            o = (ContactInfo<T>) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;
    }

    /**
     * Email for users, local contacts and Google contacts; "" for every other item, including
     * null.
     */
    public String getEmail() {
        if (item instanceof UserBase) {
            UserBase user = (UserBase) item;
            return user.getEmail();
        } else if (item instanceof LocalContact) {
            LocalContact localContact = (LocalContact) item;
            return localContact.getEmail();
        } else if (item instanceof GoogleContact) {
            GoogleContact googleContact = (GoogleContact) item;
            return googleContact.getEmail();
        }
        return "";
    }

    /**
     * Only UserBase items have a unique id; every other item, and null, gives null.
     */
    public String getUniqueId() {
        if (item instanceof UserBase) {
            UserBase user = (UserBase) item;
            return user.getUniqueId();
        }
        return null;
    }

    /**
     * Returns a team's member count, and 1 for any non-team item, including null.
     */
    public int getTeamType() {
        if (item instanceof TeamGroup) {
            TeamGroup team = (TeamGroup) item;
            return team.getMemberCount();
        }
        return 1;
    }

    /**
     * Phone number for users and local contacts; "" for every other item.
     */
    public String getPhoneNumber() {
        if (item instanceof UserBase) {
            UserBase user = (UserBase) item;
            return user.getPhoneNumber();
        } else if (item instanceof LocalContact) {
            return ((LocalContact) item).getPhoneNum();
        }

        return "";
    }

    public boolean isMyself() {
        if (item instanceof UserBase) {
            UserBase user = (UserBase) item;
            return user.isMyself();
        }

        return false;
    }

    /**
     * A BoardUser that is a team user is checked first and resolves to its team's id. Otherwise a
     * UserBase gives its user id and a TeamGroup its team id, with null for anything else.
     */
    public String getTeamId2() {
        if (item == null) {
            return null;
        }
        if (item instanceof BoardUser) {
            BoardUser user = (BoardUser) item;
            if (user.isTeamUser()) {
                return user.getTeam().getTeamId();
            }
        }
        if (item instanceof UserBase) {
            UserBase myself = (UserBase) item;
            return myself.getUserId();
        } else if (item instanceof TeamGroup) {
            return ((TeamGroup) item).getTeamId();
        }
        return null;
    }

    @Override
    public String toString() {
        // Goes through getDisplayName, so printing an entry also fills the display-name cache.
        return "ContactInfo{displayName=" + getDisplayName() + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes one wrapped value object chosen by item type, checking SortableItem before
     * GroupMember and UserBase. Group member and user entries then append the index int, which
     * CREATOR reads right after unwrapping. Google and local contacts are wrapped directly because
     * they are Parceler types themselves. Section, type, sort key, selection and visibility are
     * not written, since the factories recompute them on read.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (item instanceof SortableItem) {
            BizGroupUnitVO bizGroupUnitVO = new BizGroupUnitVO();
            bizGroupUnitVO.copyFrom((SortableItem) item);
            dest.writeParcelable(Parcels.wrap(bizGroupUnitVO), flags);
        } else if (item instanceof GroupMember) {
            BizGroupMemberVO bizGroupMemberVO = new BizGroupMemberVO();
            bizGroupMemberVO.copyFrom((GroupMember) item);
            dest.writeParcelable(Parcels.wrap(bizGroupMemberVO), flags);
            dest.writeInt(index);
        } else if (item instanceof UserBase) {
            UserObjectVO userObjectVO = new UserObjectVO();
            userObjectVO.copyFrom((UserBase) item);
            dest.writeParcelable(Parcels.wrap(userObjectVO), flags);
            dest.writeInt(index);
        }
        else if (item instanceof GoogleContact) {
            dest.writeParcelable(Parcels.wrap(item), flags);
        } else if (item instanceof LocalContact) {
            dest.writeParcelable(Parcels.wrap(item), flags);
        } else if (item instanceof TeamGroup) {
            UserTeamVO userTeamVO = new UserTeamVO();
            userTeamVO.copyFrom((TeamGroup) item);
            dest.writeParcelable(Parcels.wrap(userTeamVO), flags);
        }
    }

    public static final Creator<ContactInfo> CREATOR = new Creator<ContactInfo>() {
        @Override
        public ContactInfo createFromParcel(Parcel source) {
            // Unwraps whatever Parceler value the writer stored and rebuilds the entry through the
            // matching factory, so section, type and sort key are derived again. An unrecognized
            // value gives null.
            Object object = Parcels.unwrap(source.readParcelable(getClass().getClassLoader()));
            if (object instanceof UserObjectVO) {
                // User and member entries carry their index after the wrapped value
                ContactInfo<UserBase> cInfo = fromUserObject(((UserObjectVO) object).toUserObject());
                // Replaces the presence status that fromUserObject placed in index with the index
                // that was written.
                cInfo.setIndex(source.readInt());
                return cInfo;
            } else if (object instanceof BizGroupUnitVO) {
                return fromBizGroupUnit(((BizGroupUnitVO) object).toBizGroupUnit());
            } else if (object instanceof BizGroupMemberVO) {
                ContactInfo<GroupMember> cInfo = fromBizGroupMember(((BizGroupMemberVO) object).toBizGroupMember());
                cInfo.setIndex(source.readInt());
                return cInfo;
            } else if (object instanceof GoogleContact) {
                return fromGoogleContact((GoogleContact) object);
            } else if (object instanceof LocalContact) {
                return fromLocalContact((LocalContact) object);
            } else if (object instanceof UserTeamVO) {
                return fromUserTeam(((UserTeamVO) object).toUserTeam());
            }

            return null;
        }

        @Override
        public ContactInfo[] newArray(int size) {
            return new ContactInfo[size];
        }
    };

    /**
     * Typed view of the item, which is null unless the item is a UserBase.
     */
    public UserBase getUserObject() {
        if (item instanceof UserBase) {
            return (UserBase) item;
        } else {
            return null;
        }
    }

    /**
     * Trims each part, treats null as "", and trims the joined result so a missing part leaves no
     * stray space. For example, ("Ann ", null) gives "Ann", ("Ann", "Lee") gives "Ann Lee", and
     * (null, null) gives "".
     */
    public static String joinName(String firstName, String lastName) {
        String first = firstName == null ? "" : firstName.trim();
        String last = lastName == null ? "" : lastName.trim();
        return (first + " " + last).trim();
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public T getItem() {
        return item;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setSortKey(float sortKey) {
        this.sortKey = sortKey;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public void setItem(T item) {
        this.item = item;
    }

    // Accessors under the names callers use.

    public Object getEntity() {
        return item;
    }

    /**
     * Stores the user as the item with an unchecked cast, so the declared T is not enforced. The
     * cached display name, type, section and index stay as they were.
     */
    @SuppressWarnings("unchecked")
    public void setUser(BoardUser user) {
        this.item = (T) user;
    }

    /**
     * The team id for a team member, otherwise the user id (see getTeamId2).
     */
    public String getContactId() {
        return getTeamId2();
    }

    /**
     * User id for UserBase items only; unlike getContactId, it never returns a team id.
     */
    public String getUserId() {
        return item instanceof UserBase ? ((UserBase) item).getUserId() : null;
    }

    /**
     * A team's member count; 1 for anything else (see getTeamType).
     */
    public int getMemberCount() {
        return getTeamType();
    }

    public static String getInitials(RosterParticipant participant) {
        return app.util.UserNameUtil.getInitialsForContact(participant);
    }
}
