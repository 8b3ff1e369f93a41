/*
 * Turns binder feed entries into what a feed list shows: whether an entry is displayed, who acted,
 * which users and items it names, comment and file counts, link data, and a one-line activity
 * message. Every method is static and keeps no state of its own. Each one reads the feed's getters
 * plus session singletons for the current user, server time, chat time window and group name.
 * buildActivityMessage is the hub: it picks a sender name, switches on the feed type, and fills
 * localized string templates using the name, comment, transaction-type, button and review helpers
 * defined here. getLatestMessage runs a binder's last feed through it, and the one-line wrappers
 * at the end expose the same helpers under other names.
 */
package app.util;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import core.AppContext;
import app.binder.model.BoardUser;
import app.binder.model.FeedItem;
import app.binder.model.WorkflowStep;
import app.board.SessionManager;
import app.board.helpers.CollectionUtils;
import app.callback.SessionManager2;
import app.sign.ElementTypes;
import util.StringUtils;

import com.belrazo.binder.model.entity.TodoEntity;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderMessage;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.ResourceEntity;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TaskEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Declares no fields, so every result depends only on the arguments and on the session singletons
 * as they are when the call is made.
 */
public class FeedMessageHelper {
    /**
     * Whether the feed is displayable in the UI
     */
    public static boolean isDisplayable(BinderFeed itemFeed) {
        // A null feed, and any type not listed in the switch below, leaves this false.
        boolean isDisplayable = false;
        if (itemFeed != null) {
            switch (itemFeed.getType()) {
                case 1222:
                    // Type 1222 is shown only when the feed carries a display status or its
                    // transaction has a nonzero type; with no display status and a type 0
                    // transaction, it is hidden.
                    if (!itemFeed.isDisplayStatusEmpty() || itemFeed.getTransaction().getType() != 0) {
                        isDisplayable = true;
                    }
                    break;
                case 230:
                case 604:
                case 608:
                case 609:
                case 602:
                case 605:
                case 606:
                case 607:
                case 610:
                case 611:
                case 802:
                case 803:
                case 806:
                case 805:
                case 801:
                case 804:
                case 1200:
                case 1202:
                case 1204:
                case 1205:
                case 1206:
                case 1207:
                case 1225:
                case 1229:
                case 1230:
                case 1227:
                case 1231:
                case 260:
                case 262:
                case 270:
                case 240:
                case 102:
                case 104:
                case 1302:
                case 1331:
                case 1208:
                case 1232:
                    // Every type in this list is shown unconditionally. A type missing here is
                    // hidden even if buildActivityMessage has wording for it, for example 200 or
                    // 500.
                    isDisplayable = true;
                    break;
                default:
                    break;
            }
        }
        return isDisplayable;
    }

    public static boolean isRecent(BinderFeed binderFeed) {
        // The answer comes entirely from EntityFileUtil.isMediaHolder applied to the feed's
        // resource; the feed itself is dereferenced directly, so it must be non-null.
        return EntityFileUtil.isMediaHolder(binderFeed.getResource());
    }

    /**
     * Whether the feed is pending for current user
     */
    public static boolean isPendingForSelf(@NonNull BinderFeed feed) {
        // Starts from whether the current user is the feed's actor; only a true value can be
        // narrowed by the page check below.
        boolean isPending = feed.isActorMyself();
        BinderPage boardPage = feed.getFirstPage();
        // When the first page has type 20, the binder is not on the legacy flow, and the actor is
        // the current user, pending also requires editor type 0. For example, a self actor with
        // editor type 1 gives false, while a first page of any other type keeps the plain actor
        // test.
        if (boardPage != null && boardPage.getPageType() == 20
                && !SessionManager2.getInstance().getBinderInfo().isLegacyFlow() && isPending) {
            return boardPage.getEditorType() == 0;
        }
        return isPending;
    }

    public static String getItemName(WorkflowStep step) {
        // Step types 30, 40 and 41 expect a BinderTransaction as the base object, 50 a
        // SignatureFile and 60 a TaskEntity; a base object of another class fails the cast with
        // ClassCastException. Any other step type gives an empty string.
        int type = step.getType();
        switch (type) {
            case 30:
            case 40:
            case 41:
                return ((BinderTransaction) step.getBaseObject()).getTitle();

            case 50:
                return ((SignatureFile) step.getBaseObject()).getName();

            case 60:
                return ((TaskEntity) step.getBaseObject()).getName();
        }
        return "";
    }

    public static String getTransactionTypeName(BinderFeed binderFeed) {
        // Sources are tried in a fixed priority: workflow step, then transaction, then to-do, then
        // signature file. The first one present decides, even when it yields an empty label.
        WorkflowStep step = binderFeed.getWorkflowStep();
        String typeName = "";
        if (step != null) {
            typeName = getItemTypeLabel(step);
        } else if (binderFeed.getTransaction() != null) {
            // Only transaction types 10, 20 and 30 have labels. Any other type leaves the empty
            // string, and the to-do and signature branches are not consulted.
            switch (binderFeed.getTransaction().getType()) {
                case 10:
                    typeName = AppContext.getString(R.string.Approval);
                    break;
                case 20:
                    typeName = AppContext.getString(R.string.Acknowledgement);
                    break;
                case 30:
                    typeName = AppContext.getString(R.string.File_Request);
                    break;
            }
        } else if (binderFeed.getTodo() != null) {
            typeName = AppContext.getString(R.string.To_Do_);
        } else if (binderFeed.getFeedSignatureFile() != null) {
            typeName = AppContext.getString(R.string.E_Sign);
        }
        return typeName;
    }

    /** The name of the step's action type (To-Do, E-Sign, ...). */
    public static String getActionTypeStringByWorkflowStep(WorkflowStep step) {
        // Delegates unchanged, so an unknown step type gives an empty string here too.
        return getItemTypeLabel(step);
    }

    public static String getItemTypeLabel(WorkflowStep step) {
        // Maps step 30 to File Request, 40 to Approval, 41 to Acknowledgement, 50 to E-Sign and 60
        // to To-Do. This is the same type set getItemName switches on, so both switches need the
        // same case when a type is added.
        int type = step.getType();
        switch (type) {
            case 30:
                return AppContext.getString(R.string.File_Request);

            case 50:
                return AppContext.getString(R.string.E_Sign);

            case 60:
                return AppContext.getString(R.string.To_Do_);

            case 40:
                return AppContext.getString(R.string.Approval);

            case 41:
                return AppContext.getString(R.string.Acknowledgement);
        }
        return "";
    }

    public static String getActorName(BinderFeed feed) {
        if (feed == null) {
            return "";
        }

        String actorName = "";
        int type = feed.getType();
        // Which user gets named depends on the type: 500 and unlisted types use the actor's
        // display name, 501 the first affected user, 502 to 506 the actor object, and 610 a quoted
        // to-do name.
        switch (type) {
            case 500:
                actorName = getSenderName(feed);
                break;

            case 501:
                BoardUser user = feed.getFirstEffectedUser();
                // A direct or team user is named by team name. Anyone else falls back to the
                // sender's display name, not to the affected user's own name.
                if (user != null && (user.isDirectUser() || user.isTeamUser())) {
                    actorName = user.getTeamName();
                } else {
                    actorName = getSenderName(feed);
                }
                break;
            case 502:
            case 503:
            case 504:
            case 505:
            case 506:
                user = feed.getActor2();
                if (user != null && (user.isDirectUser() || user.isTeamUser())) {
                    actorName = user.getTeamName();
                } else {
                    actorName = getSenderName(feed);
                }
                break;

            case 610:
                TaskEntity task = feed.getTodo();
                if (task != null) {
                    // Produces the to-do name wrapped in double quotes. A missing to-do gives just
                    // two quote characters, so this type never reaches the empty fallback below.
                    actorName = String.format("\"%s\"", task.getName());
                } else {
                    actorName = "\"\"";
                }
                break;
            default:
                actorName = getSenderName(feed);
                break;
        }

        // Empty results become the lowercased Member string, so a non-null feed never yields an
        // empty actor name.
        if (TextUtils.isEmpty(actorName)) {
            actorName = AppContext.getContext().getString(R.string.Member).toLowerCase();
        }
        return actorName;
    }

    public static BinderMessage getAttachedComment(BinderFeed feed) {
        // Each comment-bearing type reads a different getter: 102 the binder comment, 260 the page
        // comment, 605 the to-do comment. All other types give null; the feed must be non-null.
        switch (feed.getType()) {
            case 102:
                return feed.getBoardComment();
            case 260:
                return feed.getPageComment();
            case 605:
                return feed.getTodoComment();
            default:
                return null;
        }
    }

    public static String getAssigneeName(BinderFeed feed) {
        if (feed == null) {
            return "";
        }

        String userName;

        // Only the first affected user is considered. Direct users are named by team name, others
        // by their display name relative to the viewing actor. With no affected user the sender is
        // named instead, and a null or empty result becomes lowercased Member.
        BoardUser user = feed.getFirstEffectedUser();
        if (user != null) {
            if (user.isDirectUser()) {
                userName = user.getTeamName();
            } else {
                userName = UserNameUtil.getDisplayNameForBinder(user, feed.getViewTokenActor());
            }
        } else {
            userName = getSenderName(feed);
        }
        if (userName == null || TextUtils.isEmpty(userName)) {
            userName = AppContext.getContext().getString(R.string.Member).toLowerCase();
        }
        return userName;
    }

    public static List<String> getTeamNames(BinderFeed feed) {
        List<String> teamNames;
        if (feed != null) {
            teamNames = new ArrayList<>();
            List<BoardUser> effectedUsers = feed.getEffectedUsers();
            if (effectedUsers != null) {
                for (BoardUser user : effectedUsers) {
                    // Null entries and users whose resolved name is empty are skipped, so the list
                    // can be shorter than the affected users. A null feed or a null user list
                    // gives a new empty list.
                    if (user == null) {
                        continue;
                    }

                    String userName;
                    // Only direct users take the team name here; team users go through
                    // getDisplayNameForEvent, whereas getMemberNames gives them their team name.
                    if (user.isDirectUser()) {
                        userName = user.getTeamName();
                    } else {
                        userName = UserNameUtil.getDisplayNameForEvent(user, feed.getViewTokenActor());
                    }
                    if (!TextUtils.isEmpty(userName)) {
                        teamNames.add(userName);
                    }
                }
            }
            return teamNames;
        }
        return new ArrayList<>();
    }

    public static List<String> getMemberNames(BinderFeed feed) {
        List<String> memberNames;
        if (feed != null) {
            memberNames = new ArrayList<>();
            List<BoardUser> effectedUsers = feed.getEffectedUsers();
            if (effectedUsers != null) {
                for (BoardUser user : effectedUsers) {
                    if (user == null) {
                        continue;
                    }

                    String userName;
                    // Direct and team users are both named by team name, and the rest by their
                    // binder-relative display name. The order follows the affected-user list.
                    if (user.isDirectUser() || user.isTeamUser()) {
                        userName = user.getTeamName();
                    } else {
                        userName = UserNameUtil.getDisplayNameForBinder(user, feed.getViewTokenActor());
                    }
                    if (!TextUtils.isEmpty(userName)) {
                        memberNames.add(userName);
                    }
                }
            }
            return memberNames;
        }
        return new ArrayList<>();
    }

    /**
     * Gets the item kind regarding to the item feed.
     */
    public static int getBinderItemKind(BinderFeed feed) {
        // Returns a small code. It is 0 for a null feed, for any type other than 200, or for a
        // type 200 feed with a first page but no resource. It is 1 when both resource and first
        // page are missing, or when a hybrid board resource fails the checks below. Otherwise it
        // is 2, 4, 5 or 6, decided by the resource's name, status and pages.
        int nItemKind = 0;
        if (feed == null) {
            return 0;
        }
        if (feed.getType() == 200) {
            if (feed.getResource() != null || feed.getFirstPage() != null) {
                if (feed.getResource() == null) {
                    return nItemKind;
                }
                ResourceEntity resource = feed.getResource();
                int status = resource.getStatus();
                if (!FileTypeUtil.isHybridBoardExtension(FileTypeUtil.getExtension(resource.getName()))) {
                    if (!FileTypeUtil.isConvertible(resource.getName())) {
                        // Non-convertible files depend only on sequence: 0 gives 4 and anything
                        // else gives 5. Their status is never read.
                        if (resource.getSequence() == 0L) {
                            return 4;
                        }
                        return 5;
                    }
                    // For convertible files, status 40 gives 6 and any status other than 20, 30 or
                    // 40 gives 4. Statuses 20 and 30 go on to the page check below.
                    if (40 != status) {
                        if (30 != status && 20 != status) {
                            return 4;
                        }
                        // Preview is available only when all pages have been loaded
                        int size = feed.getPagesCount();
                        // Example: a pagesCount of 3 with 2 pages loaded gives 4, and with 3
                        // loaded gives 5. A pagesCount of 0 or less always gives 4.
                        if (size <= 0 || size != feed.getPages().size()) {
                            return 4;
                        }
                        return 5;
                    }
                    nItemKind = 6;
                    return nItemKind;
                }
                // Only hybrid board extensions reach here. With no first page and a nonzero page
                // count, status 40 gives 6 and any other status gives 2; otherwise the code falls
                // through to 1.
                if (feed.getFirstPage() == null && feed.getPagesCount() != 0) {
                    if (feed.getFirstPage() == null && 40 != status) {
                        return 2;
                    }
                    nItemKind = 6;
                    return nItemKind;
                }
            }
            nItemKind = 1;
        }
        return nItemKind;
    }

    public static String getItemTitle(BinderFeed feed) {
        if (feed != null) {
            // Title sources are tried in order: the link title for a first page of type 60, then
            // the feed's file, the resource's file, and the first page's parent file. The first
            // file found is used even when its name is empty.
            BinderPage page = feed.getFirstPage();

            // handle link type
            if (page != null && page.getPageType() == 60) {
                // Link pages return whatever getLinkTitle gives, which is empty unless the feed
                // type or pinned content type is 200 or 260.
                return getLinkTitle(feed);
            }

            BinderFile file = feed.getFile();
            ResourceEntity resource = feed.getResource();
            if (file == null && resource != null) {
                file = resource.getResourceFile();
            }

            if (file == null && page != null) {
                file = page.getParentFile();
            }
            if (file == null) {
                return "";
            }
            String name = file.getName();
            if (!TextUtils.isEmpty(name)) {
                return name;
            }

            BinderPage page2 = feed.getFirstPage();
            // A file with an empty name is titled Whiteboard only when the first page has type 0;
            // otherwise the title is empty.
            if (page2 != null && page2.getPageType() == 0) {
                return AppContext.getContext().getString(R.string.Whiteboard);
            }
        }

        return "";
    }

    public static String getFirstMemberName(BinderFeed feed) {
        if (feed == null) {
            return "";
        }

        String memberName = "";
        List<BoardUser> memberList = feed.getEffectedUsers();
        // Only index 0 is read. Direct users give the team name and others give
        // UserNameUtil.getGroupName. A null or empty list gives an empty string.
        if (memberList != null && !memberList.isEmpty()) {
            BoardUser user = memberList.get(0);
            if (user.isDirectUser()) {
                memberName = user.getTeamName();
            } else {
                memberName = UserNameUtil.getGroupName(user);
            }
        }
        return memberName;
    }

    public static String buildActivityMessage(BinderFeed feed, boolean overrideName) {
        // Returns an empty string for type 0 and for types 271, 1000 and 1010. Many cases also
        // leave it empty when an expected object or status is missing, so callers must handle an
        // empty result. The feed and its view-token actor are dereferenced before the switch and
        // must be non-null.
        Context ctx = AppContext.getContext();
        UserBinder binder = feed.getViewTokenActor().getUserBoard();
        int feedType = feed.getType();
        String message = "";
        if (feedType == 0) {
            return "";
        }
        String userName;
        // overrideName replaces the sender with the current session's group name, but only when
        // the actor is an internal user. getLatestMessage passes the binder's inbox flag here.
        if (overrideName && feed.getActor2().isInternalUser()) {
            userName = SessionManager.getInstance().getSessionInfo().getGroup().getName();
        } else {
            userName = getSenderName(feed);
        }

        switch (feedType) {
            case 200:
            case 201: {
                feed.getFileName();
                BinderPage page = feed.getFirstPage();
                // The first page's type picks the wording: 0 whiteboard, 10 photo, 20 note, 30
                // video, 40 audio, 60 link, 70 video clip, 90 location. Any other page type, or no
                // page at all, falls back to the added-a-file wording.
                if (page != null) {
                    int pageType = page.getPageType();
                    if (pageType == 0) {
                        message = ctx.getString(R.string.added_a_whiteboard, userName);
                    } else if (pageType == 10) {
                        message = ctx.getString(R.string.added_a_photo, userName);
                    } else if (pageType == 20) {
                        message = ctx.getString(R.string.added_a_note, userName);
                    } else if (pageType == 30) {
                        message = ctx.getString(R.string.added_a_video, userName);
                    } else if (pageType == 40) {
                        message = ctx.getString(R.string.added_an_audio, userName);
                    } else if (pageType == 60) {
                        message = ctx.getString(R.string.added_a_link, userName);
                    } else if (pageType == 70) {
                        message = ctx.getString(R.string.recorded_a_video_clip, userName);
                    } else if (pageType == 90) {
                        message = ctx.getString(R.string.shared_you_a_location, userName);
                    } else {
                        message = ctx.getString(R.string.added_a_file, userName);
                    }
                } else {
                    message = ctx.getString(R.string.added_a_file, userName);
                }
                break;
            }

            case 100:
                message = ctx.getString(R.string.user_started_this_conversation, userName);
                break;

            case 101:
                message = AppContext.getFormattedString(R.string.x_renamed_this_binder_to, userName, feed.getBoardName());
                break;

            case 102: {
                BinderMessage boardMessage = feed.getBoardComment();
                if (boardMessage != null) {
                    // Comments with media or a positive media duration get the BAM template with
                    // no text. Otherwise the plain text is placed after the sender, or the rich
                    // text when the plain text is empty.
                    if (boardMessage.hasMedia() || boardMessage.getMediaDuration() > 0) {
                        message = ctx.getString(R.string.BAM, userName);
                    } else {
                        String commentText = boardMessage.getText();
                        if (TextUtils.isEmpty(commentText)) {
                            commentText = boardMessage.getRichText();
                        }
                        message = ctx.getString(R.string.xxx_said, userName, commentText);
                    }
                }
                break;
            }

            case 104:
                message = AppContext.getFormattedString(R.string.deleted_a_message_, userName);
                break;

            case 230:
                message = AppContext.getFormattedString(R.string.Msg_Annotate_File, userName);
                break;

            case 240:
                message = ctx.getString(R.string.updated_a_Note, userName);
                break;

            case 250: {
                int pageCount = feed.getFilesCount();
                // Example: a files count of 3 fills deleted_n_files with 3, while a count of 1, 0
                // or less uses the single-file wording.
                if (pageCount > 1) {
                    message = ctx.getString(R.string.deleted_n_files, userName, pageCount);
                } else {
                    message = ctx.getString(R.string.deleted_a_file, userName);
                }
                break;
            }

            case 260:
            case 605: {
                // Types 260 and 605 share getAttachedComment, so 260 reads the page comment and
                // 605 the to-do comment. Deletion is checked before media, and a missing comment
                // leaves the message empty.
                BinderMessage comment = getAttachedComment(feed);
                if (comment != null) {
                    if (comment.isDeleted()) {
                        message = AppContext.getFormattedString(R.string.deleted_a_message_, userName);
                    } else if (comment.hasMedia() || comment.getMediaDuration() > 0) {
                        String media = AppContext.getString(R.string.feed_board_comment_voice_message);
                        message = AppContext.getFormattedString(R.string.commented, userName, media);
                    } else {
                        String text = BinderUtil.getTitle(comment);
                        message = AppContext.getFormattedString(R.string.commented, userName, text);
                    }
                }
                break;
            }

            case 300:
                message = AppContext.getFormattedString(R.string.x_sent_an_email, userName);
                break;

            case 600:
                message = AppContext.getFormattedString(R.string.added_a_to_do, userName);
                break;

            case 602:
                message = AppContext.getFormattedString(R.string.updated_a_to_do, userName);
                break;

            case 603:
                message = AppContext.getFormattedString(R.string.x_deleted_a_To_Do, userName);
                break;

            case 604: {
                FeedItem todoItem = feed.getFeedActivityFlow();
                BoardUser user;
                // The assignee comes from the activity-flow item when one exists, else from the
                // first affected user. Only the removal wording includes the sender; both assigned
                // wordings leave the sender out.
                if (todoItem != null) {
                    user = todoItem.getAssignee();
                } else {
                    user = feed.getFirstEffectedUser();
                }
                // A missing assignee, or one with an empty name, reads as the sender removing the
                // assignee. The current user as assignee gets the fixed assigned-to-you string.
                if (user == null || TextUtils.isEmpty(user.getName())) {
                    message = AppContext.getFormattedString(R.string.removed_the_assignee_from_a_todo, userName);
                } else {
                    String todoAssignee;
                    if (user.isMyself()) {
                        todoAssignee = AppContext.getString(R.string.Todo_assigned_to_you);
                        message = todoAssignee;
                    } else {
                        todoAssignee = UserNameUtil.getGroupName(user);
                        message = AppContext.getFormattedString(R.string.Todo_assigned_to_user, todoAssignee);
                    }
                }
                break;
            }

            case 607:
                message = AppContext.getFormattedString(R.string.set_due_date_to_a_to_do, userName);
                break;

            case 608:
                message = AppContext.getFormattedString(R.string.completed_a_to_do, userName);
                break;

            case 609:
                message = AppContext.getFormattedString(R.string.reopened_a_to_do, userName);
                break;

            case 610: {
                TaskEntity taskEntity = feed.getTodo();
                // This type names the to-do rather than the sender. A missing to-do fills the
                // template with an empty name.
                if (taskEntity != null) {
                    message = AppContext.getFormattedString(R.string.To_do_due_today, taskEntity.getName());
                } else {
                    message = AppContext.getFormattedString(R.string.To_do_due_today, "");
                }
                break;
            }

            case 1000:
            case 1010:
            case 271:
                break;

            case 1100: {
                // Invitees are all affected users joined by commas via getTeamNames. Approval
                // status 10 reads as waiting, 20 as approved and 30 as rejected, with the
                // approver's full name or an empty string; any other status leaves the message
                // empty.
                String memberNames = StringUtils.join(getTeamNames(feed), ", ");
                BoardUser approvalUser = feed.getApprovalUser();
                String approverName;
                if (approvalUser != null) {
                    approverName = UserNameUtil.getFullDisplayName(approvalUser);
                } else {
                    approverName = null;
                }
                if (TextUtils.isEmpty(approverName)) {
                    approverName = "";
                }
                int approvalStatus = feed.getApprovalStatus();
                if (approvalStatus == 10) {
                    message = AppContext.getFormattedString(R.string.FR_invite_waiting_approval, userName, memberNames,
                            BinderNameUtil.getBinderName(binder));
                } else if (approvalStatus == 20) {
                    message = AppContext.getFormattedString(R.string.FR_invite_approved, userName, memberNames,
                            BinderNameUtil.getBinderName(binder), approverName);
                } else if (approvalStatus == 30) {
                    message = AppContext.getFormattedString(R.string.FR_invite_rejected, userName, memberNames,
                            BinderNameUtil.getBinderName(binder), approverName);
                }
                break;
            }

            // Names only the first affected member, plus the binder name taken from the view-token
            // actor's user binder.
            case 1110:
                message = AppContext.getFormattedString(R.string.FR_Msg_remove_approval, userName, getFirstMemberName(feed),
                        BinderNameUtil.getBinderName(binder));
                break;

            case 1225:
                // With no transaction the message stays empty. A nonzero type uses the review
                // result text, while type 0 joins sender, clicked-button text and form title with
                // single spaces; for example X, Sent and Form give X Sent Form.
                if (feed.getTransaction() == null) {
                    break;
                }
                if (feed.getTransaction().getType() != 0) {
                    message = getReviewResultText(feed);
                } else {
                    String eFormName = feed.getTransaction().getTitle();
                    message = String.format("%1$s %2$s %3$s", userName, getClickedButtonText(feed), eFormName);
                }
                break;

            case 1227: {
                BinderTransaction binderTransaction = feed.getTransaction();
                // A transaction of nonzero type is named in the due-today template. A missing
                // transaction, or one of type 0, gets the expired string.
                if (binderTransaction != null && binderTransaction.getType() != 0) {
                    message = AppContext.getFormattedString(R.string.Transaction_due_today, binderTransaction.getTitle());
                } else {
                    message = AppContext.getString(R.string.Transaction_expired);
                }
                break;
            }

            case 1229:
                message = AppContext.getFormattedString(R.string.x_reopened_a_File_Request, userName);
                break;

            case 1320:
                message = ctx.getString(R.string.Flow_completed);
                break;

            case 1321:
                message = ctx.getString(R.string.Flow_canceled);
                break;

            case 272: {
                // The moved-file template includes the file name only when getFileName is
                // non-empty. Types 270 and 1202 below read getFileNameField instead.
                String fileName = feed.getFileName();
                if (!TextUtils.isEmpty(fileName)) {
                    message = AppContext.getFormattedString(R.string.x_moved_a_file_, userName, fileName);
                } else {
                    message = AppContext.getFormattedString(R.string.x_moved_a_file, userName);
                }
                break;
            }

            case 270:
            case 1202: {
                String fileName = feed.getFileNameField();
                if (!TextUtils.isEmpty(fileName)) {
                    message = AppContext.getFormattedString(R.string.x_renamed_a_file_, userName, fileName);
                } else {
                    message = AppContext.getFormattedString(R.string.x_renamed_a_file, userName);
                }
                break;
            }

            case 500: {
                // There are three outcomes. An added-to-conversation message appears when the
                // actor did not invite and every non-null affected user auto-joined. An invite
                // message appears when the first affected user differs from the actor. A joined
                // message appears otherwise.
                List<BoardUser> effectedUsers = feed.getEffectedUsers();
                List<String> memberNames = getMemberNames(feed);
                Iterator<BoardUser> iterator = effectedUsers != null ? effectedUsers.iterator() : new ArrayList<BoardUser>().iterator();
                // Starts true, so an empty or missing user list counts as all auto-joined. Null
                // entries are skipped, and the first user who did not auto-join ends the scan.
                boolean allAutoJoined = true;
                while (iterator.hasNext()) {
                    BoardUser next = iterator.next();
                    if (next != null && !next.isAutoJoined()) {
                        allAutoJoined = false;
                        break;
                    }
                }
                if (!feed.isInvitedByActor() && allAutoJoined) {
                    String names = StringUtils.join(memberNames, ", ");
                    // The singular template is used only when exactly one name resolved. Zero
                    // resolved names, for example when all are empty, take the plural form.
                    if (memberNames.size() == 1) {
                        message = ctx.getString(R.string.user_was_added_to_the_conversation, names);
                    } else {
                        message = ctx.getString(R.string.users_were_added_to_the_conversation, names);
                    }
                    break;
                }
                BoardUser actor = feed.getActor2();
                BoardUser effectedUser = feed.getFirstEffectedUser();
                // User ids are compared with Objects.equals, so two null ids count as the same
                // user and lead to the joined message.
                if (actor != null && effectedUser != null
                        && !Objects.equals(actor.getUserId(), effectedUser.getUserId())) {
                    // A first affected user of user type 100 gets the Msg_Add_Bot template, which
                    // names only that user via getAssigneeName. Any other type lists every member
                    // name.
                    if (effectedUser.getUserType() == 100) {
                        message = ctx.getString(R.string.Msg_Add_Bot, userName, getAssigneeName(feed));
                    } else {
                        String names = StringUtils.join(getMemberNames(feed), ", ");
                        message = ctx.getString(R.string.Msg_Invite_Binder_Member, userName, names);
                    }
                    break;
                }
                message = ctx.getString(R.string.x_joined, userName);
                break;
            }

            case 501:
                message = AppContext.getFormattedString(R.string.x_left, userName);
                break;

            case 502: {
                List<String> memberNames = getMemberNames(feed);
                // With no resolved names, the template receives an empty string from the join.
                message = ctx.getString(R.string.x_invite_binder_member, userName, String.join(", ", memberNames));
                break;
            }

            case 503:
                message = AppContext.getFormattedString(R.string.x_declined_to_join, userName);
                break;

            case 504:
                message = AppContext.getFormattedString(R.string.Msg_cancle_invitation, userName, getFirstMemberName(feed));
                break;

            case 505:
                message = AppContext.getFormattedString(R.string.x_remove_binder_member, userName, getFirstMemberName(feed));
                break;

            case 506: {
                BoardUser member = feed.getFirstEffectedUser();
                // The wording follows the first affected user: viewer, editor, or a generic role
                // change. Editors who are delegates get the delegate template, and a missing user
                // gets the generic one.
                if (member != null) {
                    if (member.isViewer()) {
                        message = AppContext.getFormattedString(R.string.x_changed_role_to_viewer, userName,
                                getFirstMemberName(feed));
                    } else if (member.isEditor()) {
                        message = AppContext.getFormattedString(member.isDelegate()
                                ? R.string.x_changed_role_to_delegate
                                : R.string.x_changed_role_to_editor, userName, getFirstMemberName(feed));
                    } else {
                        message = AppContext.getFormattedString(R.string.x_changed_role, userName, getFirstMemberName(feed));
                    }
                } else {
                    message = AppContext.getFormattedString(R.string.x_changed_role, userName, getFirstMemberName(feed));
                }
                break;
            }

            case 700: {
                // The folder cases pass getFolderName as is; 702 and 703 share the deleted-folder
                // wording.
                String folderName = feed.getFolderName();
                message = AppContext.getFormattedString(R.string.x_created_a_folder_, userName, folderName);
                break;
            }

            case 701: {
                String folderName = feed.getFolderName();
                message = AppContext.getFormattedString(R.string.x_renamed_a_folder_to, userName, folderName);
                break;
            }

            case 702:
            case 703: {
                String folderName = feed.getFolderName();
                message = AppContext.getFormattedString(R.string.x_deleted_a_folder_, userName, folderName);
                break;
            }

            case 800:
                // The meet cases fill their templates with the sender and the meet topic, except
                // 804, which uses only the topic.
                message = AppContext.getFormattedString(R.string.Msg_Schedule_to_Invite, userName, feed.getMeetTopic());
                break;
            case 801:
                message = AppContext.getFormattedString(R.string.Msg_Reschedule, userName, feed.getMeetTopic());
                break;
            case 802:
                message = AppContext.getFormattedString(R.string.Msg_Meet_Now_to_Started, userName, feed.getMeetTopic());
                break;
            case 803:
                message = AppContext.getFormattedString(R.string.Msg_Meet_Now_to_Ended, userName, feed.getMeetTopic());
                break;
            case 804:
                message = AppContext.getFormattedString(R.string.Msg_Recording_Ready, feed.getMeetTopic());
                break;
            case 805:
                message = ctx.getString(R.string.canceled_Meet, userName, feed.getMeetTopic());
                break;
            case 806:
                message = AppContext.getFormattedString(R.string.updated_Meet_name, userName, feed.getMeetTopic());
                break;

            case 1200: {
                // Without a signature file the message stays empty. Status 0 writes a message only
                // when the signee is completed, and 20 uses the SFM template. Status 30 gives
                // sign-now for a self-sign, else a completed message listing signers. Status 40
                // reports a decline when signees exist, else a cancel. Any other status leaves the
                // message empty.
                SignatureFile signatureFile = feed.getFeedSignatureFile();
                if (signatureFile == null) {
                    break;
                }
                String signers = ElementTypes.getSignatureSummary(feed);
                int status = signatureFile.getStatus();
                switch (status) {
                    case 0: {
                        if (feed.getFeedSignatureSignee().isCompleted()) {
                            message = AppContext.getFormattedString(R.string.SSM, userName, signers);
                        }
                        break;
                    }
                    case 20: {
                        message = AppContext.getFormattedString(R.string.SFM, userName);
                        break;
                    }
                    case 30: {
                        if (feed.isFeedSelfSign()) {
                            message = AppContext.getFormattedString(R.string.Msg_Sign_Now, userName);
                        } else {
                            message = AppContext.getFormattedString(R.string.Msg_Sign_Completed, signers);
                        }
                        break;
                    }
                    case 40: {
                        if (signatureFile.getSignees() != null && !signatureFile.getSignees().isEmpty()) {
                            message = AppContext.getFormattedString(R.string.declined_to_sign_a_document_file_name, userName);
                        } else {
                            message = AppContext.getString(R.string.E_Sign_canceled);
                        }
                        break;
                    }
                }
                break;
            }

            case 1201:
                message = AppContext.getFormattedString(R.string.x_deleted_an_E_Sign, userName);
                break;

            case 1204: {
                SignatureFile dueFile = feed.getFeedSignatureFile();
                // A missing signature file is treated like a due date of 0, which reads as a
                // removed due date. The actor is shown as You when it is the current user.
                long dueDate;
                if (dueFile != null) {
                    dueDate = dueFile.getDueDate();
                } else {
                    dueDate = 0L;
                }
                String actorName = feed.isActorMyself() ? AppContext.getString(R.string.You) : userName;
                if (dueDate == 0L) {
                    message = AppContext.getFormattedString(R.string.removed_the_due_date_, actorName);
                    break;
                }
                String dateText;
                // A due date falling today shows the today string; any other date goes through
                // DateTextUtil.formatDate with false. The self case uses its own template without
                // the sender.
                if (TimeUtil.isToday(dueDate)) {
                    dateText = AppContext.getString(R.string.today);
                } else {
                    dateText = DateTextUtil.formatDate(dueDate, false);
                }
                if (feed.isActorMyself()) {
                    message = AppContext.getFormattedString(R.string.You_have_set_a_due_date, dateText);
                } else {
                    message = AppContext.getFormattedString(R.string.x_has_set_a_due_date, userName, dateText);
                }
                break;
            }

            case 1205: {
                SignatureFile dueFile = feed.getFeedSignatureFile();
                // Names the signature file in the same due-today template that 1227 uses for
                // transactions.
                message = AppContext.getFormattedString(R.string.Transaction_due_today, dueFile.getName());
                break;
            }

            case 1220: {
                BinderTransaction transaction = feed.getTransaction();

                if (transaction != null) {
                    // Only the first loaded step's assignee is named: as You for the current user,
                    // else by group name. No steps, or no assignee, leaves the name empty.
                    List<BinderTransaction.Step> steps = transaction.loadSteps();
                    BoardUser assignee = null;
                    String assigneeName = "";
                    if (steps != null && !steps.isEmpty()) {
                        assignee = steps.get(0).getAssignee();
                    }
                    if (assignee != null) {
                        if (assignee.isMyself()) {
                            assigneeName = AppContext.getString(R.string.You);
                        } else {
                            assigneeName = UserNameUtil.getGroupName(assignee);
                        }
                    }
                    // Types 10, 20 and 30 get specific templates that include the assignee; any
                    // other type uses a generic template with only the sender.
                    if (transaction.getType() == 10) {
                        message = AppContext.getFormattedString(R.string.Added_an_Approval, userName, assigneeName);
                    } else if (transaction.getType() == 20) {
                        message = AppContext.getFormattedString(R.string.Added_an_Acknowledgement, userName, assigneeName);
                    } else if (transaction.getType() == 30) {
                        message = AppContext.getFormattedString(R.string.Added_a_File_Request, userName, assigneeName);
                    } else {
                        message = AppContext.getFormattedString(R.string.Added_Transaction, userName);
                    }
                }
                break;
            }

            case 1221: {
                // The type is read from the feed itself via getTransactionType, not from a
                // transaction object. It uses the same 10, 20 and 30 split with a generic
                // fallback.
                int type = feed.getTransactionType();
                if (type == 10) {
                    message = AppContext.getFormattedString(R.string.Deleted_Transaction_Approval, userName);
                } else if (type == 20) {
                    message = AppContext.getFormattedString(R.string.Deleted_Transaction_Acknowledgement, userName);
                } else if (type == 30) {
                    message = AppContext.getFormattedString(R.string.Deleted_Transaction_File_Request, userName);
                } else {
                    message = AppContext.getFormattedString(R.string.Last_Feed_Deleted_Transaction, userName);
                }
                break;
            }

            case 1222: {
                BinderTransaction transaction = feed.getTransaction();
                if (transaction != null) {
                    // The draft check comes before the type checks. A draft reports who edited it,
                    // You or the sender, plus the label from getTransactionTypeName.
                    if (feed.isTransactionDraft()) {
                        String actorName;
                        if (feed.isActorMyself()) {
                            actorName = AppContext.getString(R.string.You);
                        } else {
                            actorName = getSenderName(feed);
                        }
                        message = AppContext.getFormattedString(R.string.user_edited_this_type, actorName, getTransactionTypeName(feed));
                    } else if (transaction.getType() == 10) {
                        // For type 10 only statuses 30 and 40 write a message; any other status
                        // leaves it empty.
                        if (feed.getTransactionStatus() == 30) {
                            message = AppContext.getFormattedString(R.string.Approval_completed_title, transaction.getTitle());
                        } else if (feed.getTransactionStatus() == 40) {
                            message = AppContext.getFormattedString(R.string.Approval_canceled_title, transaction.getTitle());
                        }
                    } else if (transaction.getType() == 20) {
                        message = AppContext.getFormattedString(R.string.Acknowledgement_completed_for, transaction.getTitle());
                    } else if (transaction.getType() == 30) {
                        // For type 30, a non-null step list, even an empty one, reads as ready for
                        // review, and a null list reads as completed.
                        if (feed.getTransactionSteps() != null) {
                            message = AppContext.getString(R.string.File_Request_ready_for_review);
                        } else {
                            message = AppContext.getString(R.string.File_Request_completed);
                        }
                    } else {
                        List<? extends BinderTransaction.Step> steps = feed.getTransactionSteps();
                        // Other types show the display status's text field, read with optString so
                        // a missing key gives an empty string. This is skipped when the
                        // transaction is pending with steps present, and a null display status
                        // also leaves the message empty.
                        if (!feed.isTransactionPending() || steps == null) {
                            JSONObject displayStatus = feed.getDisplayStatus();
                            if (displayStatus != null) {
                                message = AppContext.getFormattedString(R.string.Transaction_Updated, displayStatus.optString("text"));
                            }
                        }
                    }
                }
                break;
            }

            case 606:
            case 1206:
            case 1231: {
                TodoEntity shape;
                // Each of these types reads its own reference: 606 the to-do, 1206 the signature,
                // 1231 the transaction. The reference's first item name fills the removal message.
                if (feed.getType() == 606) {
                    shape = feed.getTodoReference();
                } else if (feed.getType() == 1206) {
                    shape = feed.getSignatureReference();
                } else if (feed.getType() == 1231) {
                    shape = feed.getTransactionReference();
                } else {
                    shape = null;
                }
                String shapeName;
                if (shape != null) {
                    shapeName = BinderHelper.getFirstItemName(shape);
                } else {
                    shapeName = null;
                }

                // Any of the four attachment-deleted flags selects the removal template, whatever
                // the type. Otherwise 606 uses TATM, and 1206 and 1231 share the
                // added-an-attachment wording.
                if (feed.isFlowAttachmentDeleted() || feed.isTodoAttachmentDeleted()
                        || feed.isSignatureAttachmentDeleted() || feed.isTransactionAttachmentDeleted()) {
                    message = AppContext.getFormattedString(R.string.x_removed_an_attachment_file_name, userName, shapeName);
                } else {
                    if (feed.getType() == 606) {
                        message = AppContext.getFormattedString(R.string.TATM, userName);
                    } else if (feed.getType() == 1206) {
                        message = AppContext.getFormattedString(R.string.x_added_an_attachment, userName);
                    } else if (feed.getType() == 1231) {
                        message = AppContext.getFormattedString(R.string.x_added_an_attachment, userName);
                    } else {
                        message = AppContext.getFormattedString(R.string.Msg_Add_File, userName, shapeName);
                    }
                }
                break;
            }

            default:
                // Types with no case get a generic update-the-app string rather than an empty
                // message.
                message = ctx.getString(R.string.Update_app_to_view_this_message);
                break;
        }
        return message;
    }

    public static String getLatestMessage(UserBinder userBinder) {
        String latestFeedMsg = "";

        // A missing member info or last feed gives an empty string. Otherwise the last feed's
        // message is built with the binder's inbox flag as overrideName. userBinder must be
        // non-null.
        Binder2 binder = userBinder.getMemberInfo();
        if (binder == null) {
            return latestFeedMsg;
        }

        BinderFeed feed = binder.getLastFeed();
        if (feed == null) {
            return latestFeedMsg;
        }

        latestFeedMsg = buildActivityMessage(feed, binder.isInbox());

        return latestFeedMsg;
    }

    public static int getItemCount(BinderFeed feed) {
        int count = 0;
        if (feed == null) {
            return count;
        }

        // Comment counts come from one source, in priority order: the flow, then the to-do. A flow
        // whose base object is a page reads the first page's comment count, or 0 without a first
        // page; any other flow uses its total comments.
        FeedItem flow = feed.getFlow();
        TaskEntity taskEntity = feed.getTodo();

        if (flow != null) {
            if (flow.getBaseObject() instanceof BinderPage) {
                BinderPage firstPage = feed.getFirstPage();
                if (firstPage != null) {
                    count = firstPage.getCommentCount();
                }
            } else {
                count = flow.getTotalComments();
            }
        } else if (taskEntity != null) {
            count = taskEntity.getCommentCount();
        }
        return count;
    }

    /**
     * Counts the transaction references created before the given feed,
     * including deleted ones that still existed at the feed's time.
     */
    public static int countSubmittedFilesBefore(@NonNull BinderFeed feed, @NonNull BinderTransaction transaction) {
        // Both loops require creation strictly before the feed's time. Example with feed time 100:
        // active references created at 50 and 150 add 1. A deleted one created at 80 and updated
        // at 120 adds 1, and one created at 60 and updated at 90 adds nothing, for a total of 2.
        long feedTime = feed.getCreatedTime();
        int count = 0;

        // Count active steps
        for (TodoEntity step : transaction.getTransactionReferences()) {
            if (step.getCreatedTime() < feedTime) {
                count++;
            }
        }

        // Count deleted steps (include if they existed at feed creation time)
        for (TodoEntity deletedStep : transaction.getDeletedTransactionReferences()) {
            // A feed time equal to the updated time still counts, so a reference updated at
            // exactly the feed's time is included.
            if (deletedStep.getCreatedTime() < feedTime && feedTime <= deletedStep.getUpdatedTime()) {
                count++;
            }
        }
        return count;
    }

    public static String getClickedButtonText(BinderFeed feed) {
        String buttonText = "";
        if (feed == null) {
            return buttonText;
        }
        // Returns empty for a null feed, or when the steps, the action logs or the first step's
        // actions are empty. Only the first step and the first action log are used.
        List<? extends BinderTransaction.Step> steps = feed.getTransactionSteps();
        if (CollectionUtils.isEmpty(steps)) {
            return buttonText;
        }
        List<? extends BinderTransaction.ActionLog> actionLogs = feed.getTransactionStepLogs();
        if (CollectionUtils.isEmpty(actionLogs)) {
            return buttonText;
        }
        List<BinderTransaction.StepAction> stepActions = (steps).get(0).getActions();
        if (CollectionUtils.isEmpty(stepActions)) {
            return buttonText;
        }
        BinderTransaction.ActionLog startActionLog = actionLogs.get(0);
        for (BinderTransaction.StepAction action : stepActions) {
            // The first action whose id equals the log's clicked button id decides. Its feedMsg is
            // returned as is when non-empty; otherwise the default template is filled with the
            // actor's full name and the action text, or empty text when that is null. No match
            // leaves an empty string.
            if (action.id != null && action.id.equals(startActionLog.getClickButtonId())) {
                if (!TextUtils.isEmpty(action.feedMsg)) {
                    return action.feedMsg;
                } else {
                    if (action.text != null) {
                        buttonText = action.text;
                    }
                    buttonText = AppContext.getContext().getString(R.string.Default_Transaction_Button_Clicked,
                        UserNameUtil.getFullDisplayName(feed.getActor2()), buttonText);
                    break;
                }
            }
        }
        return buttonText;
    }

    public static String getReviewResultText(BinderFeed feed) {
        String eFormReviewResultText = "";
        if (feed == null) {
            return eFormReviewResultText;
        }

        List<? extends BinderTransaction.Step> steps = feed.getTransactionSteps();
        if (CollectionUtils.isEmpty(steps)) {
            return eFormReviewResultText;
        }

        List<? extends BinderTransaction.ActionLog> actionLogs = feed.getTransactionStepLogs();
        if (CollectionUtils.isEmpty(actionLogs)) {
            return eFormReviewResultText;
        }

        BinderTransaction.Step step = steps.get(0);

        List<BinderTransaction.StepAction> stepActions = step.getActions();
        if (CollectionUtils.isEmpty(stepActions)) {
            return eFormReviewResultText;
        }
        // The actor is named relative to the viewing actor, or as You for the current user. This
        // runs only after the empty checks have passed.
        String actorName = UserNameUtil.getDisplayNameForBinder(feed.getActor2(), feed.getViewTokenActor());
        if (feed.isActorMyself()) {
            actorName = AppContext.getString(R.string.You);
        }

        // index ends up as the matched action's position in the first step's action list. For
        // approvals, position 0 reads as declined and every later position as approved; for
        // example, a click on the action at position 1 gives the approved wording.
        int index = -1;
        BinderTransaction.ActionLog startActionLog = actionLogs.get(0);
        for (BinderTransaction.StepAction action : stepActions) {
            index++;
            if (action.id != null && action.id.equals(startActionLog.getClickButtonId())) {
                // The transaction is dereferenced here, so the feed must carry one;
                // buildActivityMessage checks for it before calling.
                if (feed.getTransaction().getType() == 10) {
                    if (index == 0) {
                        eFormReviewResultText = AppContext.getContext().getString(R.string.x_declined, actorName);
                    } else {
                        eFormReviewResultText = AppContext.getContext().getString(R.string.x_approved, actorName);
                    }
                } else if (feed.getTransaction().getType() == 20) {
                    eFormReviewResultText = AppContext.getContext().getString(R.string.x_acknowledged, actorName);
                } else if (feed.getTransaction().getType() == 30) {
                    // File-request wording depends on whether this step is the first in loadSteps.
                    // The first step reports submitted files counted by countSubmittedFilesBefore,
                    // using the 0, 1 or n template; later steps read as reviewed.
                    if (feed.getTransaction().loadSteps().indexOf(step) == 0) {
                        int fileCount = countSubmittedFilesBefore(feed, feed.getTransaction());
                        if (fileCount == 0) {
                            eFormReviewResultText = AppContext.getContext().getResources().getString(R.string.x_submitted_files, actorName);
                        } else if (fileCount == 1) {
                            eFormReviewResultText = AppContext.getContext().getResources().getString(R.string.submitted_1_file, actorName);
                        } else {
                            eFormReviewResultText = AppContext.getContext().getResources().getString(R.string.submitted_x_file, actorName, fileCount);
                        }
                    } else {
                        eFormReviewResultText = AppContext.getContext().getString(R.string.x_reviewed_a_File_Request, actorName);
                    }
                } else {
                    // Transaction types other than 10, 20 and 30 never set text and keep scanning,
                    // so for those types the result stays empty.
                    continue;
                }
                break;
            }
        }

        return eFormReviewResultText;
    }


    private static String getLinkTitle(BinderFeed feed) {
        String linkTitle = "";
        // Applies only when the feed type or pinned content type is 200 or 260 and the first page
        // has type 60; otherwise the title is empty. A link with no display name shows its page
        // type label instead.
        if (feed.getType() == 200 || feed.getPinnedContentType() == 200
                || feed.getType() == 260 || feed.getPinnedContentType() == 260) {
            BinderPage page = feed.getFirstPage();
            if (page != null && page.getPageType() == 60) {
                linkTitle = PageHelper.getDisplayName(page);
                if (TextUtils.isEmpty(linkTitle)) {
                    linkTitle = PageHelper.getPageTypeLabel(page);
                }
            }
        }

        return linkTitle;
    }

    public static String getLinkUrl(BinderFeed feed) {
        String linkUrl = "";
        // Uses the same gate as getLinkTitle and returns the page's URL as stored.
        if (feed.getType() == 200 || feed.getPinnedContentType() == 200
                || feed.getType() == 260 || feed.getPinnedContentType() == 260) {
            BinderPage page = feed.getFirstPage();
            if (page != null && page.getPageType() == 60) {
                linkUrl = page.getUrl();
            }
        }

        return linkUrl;
    }

    public static boolean isCommentHidden(BinderFeed feed) {
        if (feed == null) {
            return false;
        }
        // Looks only at the binder comment and only at hasMedia, so comments read through
        // getPageComment or getTodoComment never count here.
        BinderMessage feedComment = feed.getBoardComment();
        return feedComment != null && feedComment.hasMedia();
    }

    public static boolean isSignatureCompleted(BinderFeed indicatorFeed, BinderFeed feed) {
        // True only when feed equals indicatorFeed, has type 1200, and its signature file has
        // status 20, the status that buildActivityMessage words with the SFM template.
        if (feed != null && feed.getType() == 1200 && feed.equals(indicatorFeed)) {
            SignatureFile signatureFile = feed.getFeedSignatureFile();
            if (signatureFile != null) {
                return signatureFile.getStatus() == 20;
            }
        }
        return false;
    }

    public static boolean isWithinTimeWindow(long timestamp) {
        // The window comes from the chat manager. Example: window 60000, server time 1000000 and
        // timestamp 930000 give a difference of 70000, so the result is false. Because of the
        // absolute value, timestamps ahead of the server fail the same way.
        long timeWindow = SessionManager.getInstance().getChatManager().getTimeWindow();
        if (timeWindow == -1) { // No limits
            return true;
        }
        long serverTime = SessionManager2.getInstance().getBinderInfo().getServerTime();
        // A server time of zero or less is replaced by the device clock before comparing.
        if (serverTime <= 0) {
            serverTime = System.currentTimeMillis();
        }
        if (Math.abs(serverTime - timestamp) > timeWindow) {
            // Exceeded time window
            return false;
        }
        return true;
    }

    public static boolean isWithinCreatedWindow(BinderFeed feed, long window) {
        boolean within = false;
        if (feed != null) {
            long serverTime = SessionManager2.getInstance().getBinderInfo().getServerTime();
            // A null feed is never within the window, and -1 accepts any time. Otherwise the
            // absolute gap between the reported server time and the creation time must be at most
            // window.
            if (window == -1 || (Math.abs(serverTime - feed.getCreatedTime()) <= window)) {
                within = true;
            }
        }
        return within;
    }

    public static boolean isHidden(BinderFeed feed) {
        // Null feeds are not hidden; only flow replies are.
        return feed != null && feed.isFlowReply();
    }

    public static boolean isMyself(@NonNull BinderFeed feed) {
        // Same test isPendingForSelf starts from, without its page checks.
        return feed.isActorMyself();
    }

    public static String getSenderName(BinderFeed feed) {
        // Names the actor as seen by the feed's view-token actor; the feed must be non-null. Most
        // templates in buildActivityMessage use this as the sender.
        return UserNameUtil.getDisplayNameForBinder(feed.getActor2(), feed.getViewTokenActor());
    }

    // The helpers above under the names callers use.

    public static BinderMessage getMessage(BinderFeed feed) {
        // Same result as getAttachedComment: a comment only for types 102, 260 and 605, null
        // otherwise.
        return getAttachedComment(feed);
    }

    public static BinderMessage toMessage(BinderFeed feed) {
        // Identical to getMessage; both go to getAttachedComment.
        return getAttachedComment(feed);
    }

    public static String getTriggerName(BinderFeed feed) {
        // Returns getActorName's result, including its lowercased Member fallback.
        return getActorName(feed);
    }

    public static String getTypeName(BinderFeed feed) {
        // Follows the same source priority as getTransactionTypeName.
        return getTransactionTypeName(feed);
    }

    public static String getActionText(BinderFeed feed) {
        // Empty unless the clicked button matches an action of a type 10, 20 or 30 transaction.
        return getReviewResultText(feed);
    }

    public static String getStepText(BinderFeed feed) {
        // Returns the matched action's feedMsg or the filled default template, or an empty string.
        return getClickedButtonText(feed);
    }

    public static int getFileCount(@NonNull BinderFeed feed, @NonNull BinderTransaction transaction) {
        // Uses the same time bounds as countSubmittedFilesBefore for active and deleted
        // references.
        return countSubmittedFilesBefore(feed, transaction);
    }

    /** A comment feed whose comment carries rich text. */
    public static boolean isRichComment(BinderFeed feed) {
        // Reads only the binder comment, whatever the feed type, and is true when its rich text is
        // non-empty.
        BinderMessage comment = feed == null ? null : feed.getBoardComment();
        return comment != null && !TextUtils.isEmpty(comment.getRichText());
    }

    /** A comment feed whose comment is plain text (no voice note or other media). */
    public static boolean isTextComment(BinderFeed feed) {
        // True for any binder comment without media, even one whose text is empty; a media
        // duration alone does not make it false.
        BinderMessage comment = feed == null ? null : feed.getBoardComment();
        return comment != null && !comment.hasMedia();
    }
}
