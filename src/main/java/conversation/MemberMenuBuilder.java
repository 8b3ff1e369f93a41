/*
 * Adds context-menu entries for a member of a binder, judged from the rights of the current user
 * me. Read-only binders and suspended social binders get no entries at all. Each entry has its own
 * id from 1 to 4: transfer ownership, resend invite, reassign actions, and a remove entry whose
 * rules and label depend on the binder type. Members whose role is protected by settings cannot be
 * removed by a user who came from a team, except through the admin paths.
 */
package conversation;

import android.view.Menu;

import androidx.annotation.NonNull;

import app.binder.model.BoardUser;
import app.binder.model.KeyValue;
import app.board.SessionManager;
import app.callback.BinderRepository;
import app.callback.ProfileInteractorImpl;
import app.util.BinderActionUtil;
import app.util.BinderUtil2;

import com.belrazo.binder.model.entity.Binder2;
import config.AppConfig;
import com.belrazo.mepsdk.R;

final class MemberMenuBuilder {
    /**
     * Every entry shares group 0 and order 0, so callers can tell entries apart only by item id.
     */
    static void addMenuItems(@NonNull Menu menu, @NonNull BoardUser member, @NonNull BoardUser me, @NonNull Binder2 binder, boolean selectViewer) {
        if (BinderUtil2.isReadOnlyBinder(binder)) return;
        if (isSocialSuspended(binder)) return;
        boolean isGroup = BinderUtil2.isGroupBinder(binder);
        boolean isSelectType = binder.isStandardType();
        boolean owner = me.isOwner();
        boolean admin = me.isSpecialAccess();
        boolean team = me.isFromTeam();

        // Transfer needs the feature flag, a group or standard binder, and me being both admin and
        // owner; the member must be an enabled, writable editor with no role and must not be me.
        if (AppConfig.isOwnershipTransferEnabled() && (isGroup || isSelectType) && admin && owner && !member.isMyself()) {
            if (member.isEditor() && !member.isDisabled() && !member.isReadOnly() && !member.hasRole()) {
                menu.add(0, 1, 0, R.string.Transfer_Ownership);
            }
        }

        if (isSelectType && admin && !member.isMyself() && !member.isReadOnly()) {
            // Only members with status 10 get the resend entry.
            if (member.getStatus2() == 10) {
                menu.add(0, 2, 0, R.string.Resend_Invite);
            }
        }

        // Shown only when the member has actions assigned; me may reassign my own actions, or
        // anyone's when admin and owner.
        if (BinderUtil2.canReassignActions(binder) && ((admin && owner) || member.isMyself())) {
            if (BinderActionUtil.isAssignedToUser(binder, member.getUserId())) {
                menu.add(0, 3, 0, R.string.Reassign_Actions_to);
            }
        }

        // Removal needs the chat feature and me being admin, owner or moderator; the member must
        // not have special access, be disabled or be me. Each binder type then adds its own rule.
        if (SessionManager.getInstance().getChatManager().canOwnerRemoveMember()) {
            if ((admin || owner || me.isModerator())) {
                if (!member.isSpecialAccess() && !member.isDisabled() && !member.isMyself()) {
                    if (binder.isInbox()) {// for Inbox
                        if ((!team || !isLockedByPolicy(member)) && member.isEditor()) {
                            menu.add(0, 4, 0, R.string.Remove);
                        }
                    } else if (binder.isRelation() || BinderUtil2.isServiceBinder(binder)) {// for Relation
                        // Relation and service binders offer removal only to admins and only when
                        // viewers are selected.
                        if (admin) {
                            if (selectViewer) {
                                menu.add(0, 4, 0, R.string.Remove);
                            }
                        }
                    } else if (binder.isConversation()) {
                        // no remove option for conversations
                    } else { // Normal binder
                        if (isSelectType) {
                            // Standard binders offer Remove Viewer only to owners while viewers
                            // are selected, and not for a protected member when me came from a
                            // team.
                            if (owner && (!team || !isLockedByPolicy(member)) && selectViewer) {
                                menu.add(0, 4, 0, R.string.Remove_Viewer);
                            }
                        } else if (isGroup) {
                            // Group binders let admins remove any member, and owners remove any
                            // member except a protected one when me came from a team.
                            if (admin || (owner && (!team || !isLockedByPolicy(member)))) {
                                menu.add(0, 4, 0, R.string.Remove);
                            }
                        } else if (owner && (!team || !isLockedByPolicy(member)) && member.isEditor()) {
                            menu.add(0, 4, 0, R.string.Remove);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only social binders are checked: a repository is built for the binder and its tags are
     * searched for the suspension tag with value "1"; any other value, or no such tag, gives
     * false.
     */
    private static boolean isSocialSuspended(@NonNull Binder2 binder) {
        if (!BinderUtil2.isSocialBinder(binder)) return false;
        BinderRepository repo = new BinderRepository(binder);
        for (KeyValue kv : repo.retrieveTags()) {
            if ("API_BELRAZO_SOCIAL_SUSPENDED".equals(kv.getName()) && "1".equals(kv.getValue())) return true;
        }
        return false;
    }

    /**
     * A member with no role is never locked; a member with a role is locked when that role is in
     * the protected roles of the binder info.
     */
    private static boolean isLockedByPolicy(@NonNull BoardUser user) {
        if (user.hasRole()) {
            if (ProfileInteractorImpl.getInstance().getBinderInfo().getProtectedRoles().contains(user.getRole())) return true;
        }
        return false;
    }
}
