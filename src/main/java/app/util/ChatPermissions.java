package app.util;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.sdk.chat.controller.ChatConfig;

import java.util.List;

import app.binder.model.BoardUser;

/**
 * What the current user may do in a binder. Anything needs an active binder; changes also need
 * an unrestricted one; deleting the binder needs its owner (or the owner's delegate).
 */
public class ChatPermissions {

    private final Binder2 binder;
    private final boolean owner;

    public ChatPermissions(Binder2 binder, boolean ownerDelegate) {
        this.binder = binder;
        this.owner = ownerDelegate || (binder != null && binder.isOwner());
    }

    public ChatPermissions(Binder2 binder, UserBinder userBinder) {
        this.binder = binder;
        this.owner = (binder != null && binder.isOwner()) || (userBinder != null && userBinder.isOwner());
    }

    public ChatPermissions(Binder2 binder, UserBase user) {
        this(binder, false);
    }

    private boolean canView() {
        return binder != null && !binder.isInactive();
    }

    private boolean canWrite() {
        return canView() && !binder.isRestricted();
    }

    public boolean isVisible() {
        return canView();
    }

    public boolean canComment() {
        return canWrite();
    }

    public boolean canAddTodo() {
        return canWrite();
    }

    public boolean canCreateApproval() {
        return canWrite();
    }

    public boolean canCreateAcknowledgement() {
        return canWrite();
    }

    public boolean canRename() {
        return canWrite();
    }

    public boolean canMove() {
        return canWrite();
    }

    public boolean canMoveItems() {
        return canWrite();
    }

    public boolean canCopy() {
        return canWrite();
    }

    public boolean canPin() {
        return canWrite();
    }

    public boolean canDeleteFile() {
        return canWrite();
    }

    public boolean canDeleteFolder() {
        return canWrite();
    }

    public boolean canDeleteBinder() {
        return canView() && owner;
    }

    public boolean canDownload() {
        return canView();
    }

    public boolean canDownloadSignFile() {
        return canView();
    }

    public boolean canShare() {
        return canView();
    }

    public boolean canShareFile() {
        return canView();
    }

    public boolean canShareSignFile() {
        return canView();
    }

    public boolean canCopyAddress() {
        return canView();
    }

    // Binder-wide rules, as BinderUtil2 has them.

    public static long getEffectiveModifyExpireTime(ChatConfig config) {
        return BinderUtil2.getEffectiveModifyExpireTime(config);
    }

    public static long getEffectiveDeleteExpireTime(ChatConfig config) {
        return BinderUtil2.getEffectiveDeleteExpireTime(config);
    }

    public static long getFileDeleteExpireTime(ChatConfig config) {
        return BinderUtil2.getFileDeleteExpireTime(config);
    }

    public static boolean isLargeGroup(Binder2 binder) {
        return BinderUtil2.isLargeGroup(binder);
    }

    public static boolean containsContact(List<BoardUser> members, UserBase contact) {
        return BinderUtil2.containsContact(members, contact);
    }
}
