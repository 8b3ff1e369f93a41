/*
 * Wraps a UserBase member with a nullable selection flag and a display name computed on first use.
 */
package app.meet;

import app.util.UserNameUtil;

import com.belrazo.binder.model.entity.UserBase;

public class MemberItem<T extends UserBase> {
    private T member;
    /**
     * Null means no selection has been set, as distinct from true or false.
     */
    private Boolean selected =null;
    private String displayName;

    public MemberItem(T member) {
        this.member = member;
    }

    /**
     * The first call caches the result: an empty string for a null member, otherwise
     * UserNameUtil's name or email. Later calls return the cached value, even after the member
     * changes.
     */
    public String getDisplayName() {
        if(displayName != null){
            return displayName;
        }
        if(member==null){
            displayName = "";
            return displayName;
        }
        if (member instanceof UserBase) {
            displayName = UserNameUtil.getNameOrEmail((UserBase) member);
        }

        return displayName;
    }

    public static MemberItem<UserBase> of(UserBase contact) {
        return new MemberItem<>(contact);
    }

    public T getMember() {
        return member;
    }

    public Boolean getSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }
}
