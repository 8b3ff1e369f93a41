/*
 * Turns a list of selected contacts into one invitees object by sorting each contact's item into
 * user ids, unique ids or team ids. A null list gives null. An empty list gives an object whose
 * three lists are all unset. Each id list is created only when its first id is added. Duplicates
 * are kept, and items of any other type are skipped.
 */
package app.deeplink;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.vo.ContactInfo;

import app.binder.model.TeamGroup;

import java.util.ArrayList;
import java.util.List;

public class InviteesConverter {

    public static InviteesVO toInvitees(List<ContactInfo> contacts) {
        InviteesVO invitees = null;
        if (contacts != null) {
            invitees = new InviteesVO();
            for (ContactInfo info : contacts) {
                Object item = info.getItem();
                if (item instanceof UserBase) {
                    UserBase user = (UserBase) item;
                    // The current user is never added as an invitee.
                    if (!user.isMyself()) {
                        // The user id wins when present. The unique id is used only when the user
                        // id is empty, and a user with neither id is dropped.
                        if (!TextUtils.isEmpty(user.getUserId())) {
                            if (invitees.getUserIds() == null) {
                                invitees.setUserIds(new ArrayList<>());
                            }

                            invitees.getUserIds().add(user.getUserId());
                        } else if (!TextUtils.isEmpty(user.getUniqueId())) {
                            if (invitees.getUniqueIds() == null) {
                                invitees.setUniqueIds(new ArrayList<>());
                            }

                            invitees.getUniqueIds().add(user.getUniqueId());
                        }
                    }
                } else if (item instanceof TeamGroup) {
                    TeamGroup group = (TeamGroup) item;
                    // A team whose id is empty is dropped.
                    if (!TextUtils.isEmpty(group.getTeamId())) {
                        if (invitees.getTeamIds() == null) {
                            invitees.setTeamIds(new ArrayList<>());
                        }

                        invitees.getTeamIds().add(group.getTeamId());
                    }
                }
            }
        }

        return invitees;
    }
}
