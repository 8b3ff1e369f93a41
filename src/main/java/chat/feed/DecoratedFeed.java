package chat.feed;

import android.text.TextUtils;

import app.binder.model.BoardUser;
import app.config2.ConfigManager;
import app.util.FeedMessageHelper;
import app.board.helpers.FileNameUtils;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderMessage;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.ResourceEntity;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.EntityStatus;
import com.belrazo.mepsdk.R;

import ezvcard.VCard;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DecoratedFeed {

    /**
     * Display type chosen by resolveType; it is -1 when nothing maps or the feed is null, and
     * createWithType can also set it directly.
     */
    public int type;

    private VCard vcard;
    private BinderFeed feed;
    private int pendingType = -1;
    private Object tag = null;
    private boolean selected = false;
    private boolean downloadable = false;
    private EntityStatus preview;
    private boolean expanded = false;
    private boolean pinned = false;
    public DecoratedFeed(BinderFeed feed) {
        this.feed = feed;
        resolveType();
    }

    /**
     * The given type overwrites the one the constructor resolved, but the downloadable flag set
     * during resolution stays as it was, so canDownload still follows the feed's own code.
     */
    public static DecoratedFeed createWithType(BinderFeed feed, int type) {
        DecoratedFeed decoratedFeed = new DecoratedFeed(feed);
        decoratedFeed.type = type;
        return decoratedFeed;
    }

    /**
     * Returns the first page's page type for feed codes 200 and 240, and 1 otherwise, including
     * for a null feed or a missing first page. resolveType only calls it for 200 and 201, so a 201
     * feed always gets 1 and is neither expired (60) nor previewable (20).
     */
    private int getStorageTier(BinderFeed feed) {

        if (feed == null) {
            return 1;
        }

        if (200 == feed.getType() || 240 == feed.getType()) {
            PageEntity binderPage = feed.getFirstPage();
            if (binderPage != null) {
                return binderPage.getPageType();
            }
        }
        return 1;
    }

    /**
     * True only when there is a binder and the resource status is 40.
     */
    private boolean isAdminRole() {

        if (!hasBinder()) return false;

        return getFeed().getResource().getStatus() == 40;
    }

    /**
     * Unlike isAdminRole, this returns true when there is no binder; otherwise it checks for
     * resource status 30.
     */
    private boolean isEditorRole() {

        if (!hasBinder()) return true;

        return getFeed().getResource().getStatus() == 30;
    }

    /**
     * Needs a non-null feed. It applies only to a meet feed with code 803 whose actor is someone
     * else: true when the meet's RSVP status is not 20 and the member list holds the current user
     * with status2 10 and without special access. A null meet, member info or member list gives
     * false.
     */
    public static boolean isSelfPendingMember(BinderFeed feed) {
        if (feed.isMeetFeed() && !feed.isActorMyself() && feed.getType() == 803) {
            UserBinder meet = feed.getMeet();
            if (meet != null && meet.getRsvpStatus() != 20) {
                Binder2 memberInfo = meet.getMemberInfo();
                if (memberInfo != null) {
                    List<BoardUser> members = memberInfo.getMembers();
                    if (members != null) {
                        for (BoardUser member : members) {
                            if (member.isMyself() && !member.isSpecialAccess() && (member.getStatus2() == 10)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }


    /**
     * True with no binder, when the resource name contains .zip in any letter case, or when the
     * status is 50. Only containment is checked, so a name like Report.ZIP.pdf also counts.
     */
    private boolean isArchiveType() {
        if (!hasBinder()) return true;

        if (StringUtils.containsIgnoreCase(getFeed().getResource().getName(), ".zip")) {
            return true;
        }

        return getFeed().getResource().getStatus() == 50;
    }

    /**
     * With no binder the result is the negation of canDownload; otherwise it is true for resource
     * status 10, 20, 30 or 40 and false for anything else.
     */
    private boolean isPrivilegedRole() {

        if (!hasBinder()) return !canDownload();

        int status = getFeed().getResource().getStatus();
        if (status == 10 || status == 20
                || status == 30 || status == 40) {
            return true;
        }

        return false;
    }

    // Maps the feed's type to the type used for display.
    public void resolveType() {

        // The reset to -1 means a null feed, an unmatched code or a non-meet feed in the default
        // branch ends as -1. downloadable is never reset, so a repeated call keeps a true value
        // from an earlier run.
        type = -1;

        if (feed == null) return;

        switch (feed.getType()) {
            case 200:
            case 201: {
                // A binder item kind of 6 overrides every page check and gives type 3 without
                // marking the item downloadable.
                if (FeedMessageHelper.getBinderItemKind(this.feed) == 6) {
                    this.type = 3;
                    break;
                }
                // Branch order matters: document page, then recent, then expired, then
                // previewable; anything else becomes the downloadable type 8. For example, a 200
                // feed whose first page is not a document, is not recent and has page type 20 ends
                // as type 12.
                PageEntity binderPage = this.feed.getFirstPage();
                if (binderPage != null && binderPage.isDocumentPageType()) {
                    this.type = 5;
                    this.downloadable = true;
                } else if (FeedMessageHelper.isRecent(this.feed)) {
                    this.type = 28;
                    this.downloadable = true;
                } else if (isExpired(this.feed)) {
                    this.type = 7;
                } else if (isPreviewable(this.feed)) {
                    this.type = 12;
                } else {
                    this.type = 8;
                    this.downloadable = true;
                }
                break;
            }
            case 1210:
            case 1211:
                this.type = 23;
                break;
            case 100:
                // Type 14 is chosen only when the enable_chat_beginning config flag is on.
                if (ConfigManager.getInstance().isEnabled(R.bool.enable_chat_beginning)) {
                    this.type = 14;
                    break;
                }
                // falls through when the chat beginning is disabled
            case 101:
            case 104:
            case 250:
            case 270:
            case 500:
            case 501:
            case 502:
            case 503:
            case 504:
            case 505:
            case 506:
            case 701:
            case 703:
            case 1202:
            case 1221:
                // Any nonzero reference count selects 31 over the plain 3, so a 101 feed with two
                // references shows as 31.
                if (this.feed.getReferenceCount() != 0) {
                    this.type = 31;
                } else {
                    this.type = 3;
                }
                break;
            case 102:
                // Rich comments are tested first, so a comment that matches both checks gets 24.
                if (FeedMessageHelper.isRichComment(this.feed)) {
                    this.type = 24;
                } else if (FeedMessageHelper.isTextComment(this.feed)) {
                    this.type = 0;
                } else {
                    this.type = 1;
                }
                break;
            case 230:
                this.type = 6;
                break;
            case 240:
                this.type = 26;
                break;
            case 260:
                // Compact style is tested before rich style, so a feed with both gets 15.
                if (this.feed.isCompactStyle()) {
                    this.type = 15;
                } else if (this.feed.isRichStyle()) {
                    this.type = 24;
                } else {
                    this.type = 2;
                }
                break;
            case 300:
                this.type = 10;
                break;
            case 805:
                this.type = 3;
                break;
            case 1000:
            case 1010:
                this.type = 19;
                break;
            case 1100:
                this.type = 20;
                break;
            case 1110:
                this.type = 21;
                break;
            case 1220:
                // The flow must not be null for a 1220 feed. A nonzero email subject value picks
                // 33 when a file name field is present and 32 when it is absent; zero gives 29.
                if (this.feed.getFlow().getEmailSubject() != 0) {
                    if (this.feed.getFlow().getFileNameField() != null) {
                        this.type = 33;
                    } else {
                        this.type = 32;
                    }
                } else {
                    this.type = 29;
                }
                break;
            case 1222:
            case 1225:
            case 1227:
            case 1229:
            case 1232:
                this.type = 31;
                break;
            case 1231:
            case 1206:
                this.type = 24;
                break;
            case 1302:
            case 1310:
            case 1320:
            case 1321:
            case 1331:
                this.type = 33;
                break;
            case 271:
            case 272:
            case 700:
            case 702:
                this.type = 18;
                break;
            case 600:
                this.type = 11;
                break;
            case 601:
            case 602:
            case 603:
            case 608:
            case 609:
            case 610:
                this.type = 34;
                break;
            case 604:
                if (this.feed.getTodo().getLastFeed() != null) {
                    this.type = 33;
                } else if (this.feed.getCreatedTime() == this.feed.getTodo().getCreatedTime()) {
                    this.type = 11;
                } else {
                    this.type = 34;
                }
                break;
            case 605:
                this.type = 25;
                break;
            case 606:
                if (this.feed.isTodoComment()) {
                    this.type = 3;
                } else {
                    this.type = 25;
                }
                break;
            case 1200: {
                // Decision order: no signature file gives 35, and status 20 with a standard
                // view-token actor gives 33. A status other than 20 gives 35 unless it is 30 on a
                // feed where isFeedSelfSign holds. What remains, status 20 with a non-standard
                // actor or status 30 self-signed, gives 22.
                SignatureFile sigFile = this.feed.getFeedSignatureFile();
                if (sigFile == null) {
                    this.type = 35;
                } else if (sigFile.getStatus() == 20 && this.feed.getViewTokenActor().isStandardType()) {
                    this.type = 33;
                } else if (sigFile.getStatus() != 20 && (sigFile.getStatus() != 30 || !this.feed.isFeedSelfSign())) {
                    this.type = 35;
                } else {
                    this.type = 22;
                }
                break;
            }
            case 1201:
            case 1204:
            case 1205:
            case 1208:
                this.type = 35;
                break;
            default: {
                // Unlisted codes are mapped only for meet feeds: 30 when isSelfPendingMember
                // holds, otherwise 9.
                if (feed.isMeetFeed()) {
                    if (isSelfPendingMember(feed)) {
                        this.type = 30;
                    } else {
                        this.type = 9;
                    }
                }
                break;
            }
        }
    }


    /**
     * Selection is kept only for type 10 items; for any other type the flag is forced to false
     * whatever b is.
     */
    public void updateSelected(boolean b) {
        if (type == 10) {
            this.selected = b;
        } else {
            this.selected = false;
        }
    }

    /**
     * Returns the raw feed code, or 0 without a feed, whereas type holds the display type.
     */
    public int getFeedType() {
        if (feed == null) {
            return 0;
        }

        return feed.getType();

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DecoratedFeed that = (DecoratedFeed) o;
        // Both wrappers must hold a feed, since feed.equals is called directly; type and flags are
        // ignored, in line with hashCode.
        return feed.equals(that.feed);
    }

    public EntityStatus getPreview() {

        // The preview is built once from the attached comment and then cached. It is cleared
        // whenever there is no attached comment with media, so a later call rebuilds it. While the
        // comment still has media, the cached value is returned unchanged.
        BinderMessage comment = FeedMessageHelper.getAttachedComment(getFeed());
        if (comment != null && comment.hasMedia()) {
            if (this.preview == null) {
                this.preview = EntityStatus.ofEntity(comment);
            }
        } else {
            this.preview = null;
        }

        return this.preview;
    }

    /**
     * False when there is no resource or when StringUtils.isEmpty holds for its id.
     */
    public boolean hasBinder() {

        // The role and state checks call this before reading the resource status, so the status is
        // read only when a resource exists.
        EntityBase entity = getFeed().getResource();
        if (entity == null || StringUtils.isEmpty(entity.getId())) {
            return false;
        }

        return true;
    }

    public boolean isPlaceholder() {
        // A missing feed counts as a placeholder, and so does code 603, which resolveType maps to
        // display type 34.
        if (this.feed == null || this.feed.getType() == 603) {
            return true;
        }
        return false;
    }

    public boolean hasUnsupportedName() {
        // True when the resource has no name or its lower-cased extension is not supported, and
        // false when there is no resource at all; for example, report.PDF is checked as pdf.
        ResourceEntity resource = this.feed.getResource();
        if (resource != null) {
            String extension = null;
            String name = resource.getName();
            if (!TextUtils.isEmpty(name)) {
                extension = FileNameUtils.getExtension(name).toLowerCase();
            }
            return (extension == null || !FileNameUtils.isSupported(extension));
        }
        return false;
    }

    /**
     * Server feeds always need action. Otherwise, with a binder the result is isRestricted, which
     * is true for status 40, 30 or 50 or a .zip name. Without a binder the isPrivilegedRole path
     * applies, and its result is the negation of canDownload.
     */
    public boolean needsAction() {

        if (getFeed().isServerFeed()) return true;

        if (hasBinder()) return isRestricted();

        return isPrivilegedRole();
    }

    /**
     * True for resource status 10 or 20, and false for other statuses or a missing resource.
     */
    public boolean isStandardRole() {

        ResourceEntity resource = getFeed().getResource();
        if (resource == null) {
            return false;
        }

        int status = getFeed().getResource().getStatus();

        return status == 20 || status == 10;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("DecoratedFeed{");
        sb.append("mFeed=").append(feed);
        sb.append(", mType=").append(type);
        sb.append('}');
        return sb.toString();
    }

    public static DecoratedFeed create(BinderFeed feed) {
        return new DecoratedFeed(feed);
    }

    /**
     * needsAction calls this only after hasBinder is true, so the no-binder branches of the three
     * checks do not apply on that path.
     */
    private boolean isRestricted() {
        return isAdminRole() || isEditorRole() || isArchiveType();
    }

    /**
     * Requires a feed that is not a server feed; canDownload combines this with the downloadable
     * flag.
     */
    private boolean isNotDraft() {
        return feed != null && !feed.isServerFeed();
    }

    private boolean isPreviewable(BinderFeed feed) {
        return getStorageTier(feed) == 20;
    }

    private boolean isExpired(BinderFeed feed) {
        return getStorageTier(feed) == 60;
    }

    public void setVcard(VCard vcard) {
        this.vcard = vcard;
    }

    public void setPinned(boolean value) {
        this.pinned = value;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public VCard getVcard() {
        return vcard;
    }

    public int getType() {
        return type;
    }

    public BinderFeed getFeed() {
        return feed;
    }

    public Object getTag() {
        return tag;
    }

    @Override
    public int hashCode() {
        return feed.hashCode();
    }

    public boolean isSingleMedia() {
        // Type 1 is what a 102 feed gets when it is neither a rich nor a text comment.
        return type == 1;
    }

    public boolean isPinned() {
        return pinned;
    }

    /**
     * True only when resolveType marked the item downloadable, which happens for display types 5,
     * 28 and 8, and the feed exists and is not a server feed.
     */
    public boolean canDownload() {
        return downloadable && isNotDraft();
    }

    public boolean hasEmbeddedFile() {
        // True when the feed exists and its actor is the current user.
        return feed != null && feed.isActorMyself();

    }

    public boolean isExpanded() {
        return expanded;
    }
}
