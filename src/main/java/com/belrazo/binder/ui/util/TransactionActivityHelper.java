/*
 * Turns a BinderFeed event into a one-line, localized activity sentence, and builds the assignee
 * rows shown for a transaction's steps. getTransactionMessage and getActivityMessage each switch
 * on the feed type code and pick a string resource. They fill it with an actor name, a due date, a
 * file name or a count, and return an empty string when no case matches or a case produces
 * nothing. When the current user triggered the feed, most name slots get the localized "You"
 * instead. addAssigneeItem inflates one row per call and appends it to a parent, so callers call
 * it once per step in display order. All methods are static and keep no state between calls.
 */
package com.belrazo.binder.ui.util;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.SignatureRequest;
import com.belrazo.binder.model.entity.TaskEntity;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.mepsdk.R;

import app.board.helpers.CollectionUtils;
import core.AppContext;
import app.binder.model.BoardUser;
import util.StringUtils;
import app.util.BinderHelper;
import app.util.DateTimeUtils;
import app.util.DateUtil;
import app.util.FeedMessageHelper;
import app.util.UserAvatarUtil;
import app.util.UserNameUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Builds transaction assignee rows and feed activity messages.
 */

public class TransactionActivityHelper {

    /**
     * Builds the text for transaction feed events, resolving every resource through AppContext so
     * no Context is passed in. Branches that break instead of returning give the caller "".
     */
    public static String getTransactionMessage(BinderFeed message) {
        String result = "";
        switch (message.getFeedType()) {
            case 1222: {
                BinderTransaction transaction = message.getTransaction();
                if (transaction != null) {
                    // An edit event overrides every type and status branch below; it names the
                    // edited item with FeedMessageHelper.getTypeName.
                    if (message.isTransactionEdited()) {
                        String name = message.isFromMyself() ? AppContext.getString(R.string.You)
                                : FeedMessageHelper.getTriggerName(message);
                        return AppContext.formatString(R.string.user_edited_this_type, name,
                                FeedMessageHelper.getTypeName(message));
                    }
                    // Type 10 produces text only for status 30 or 40; any other status falls out
                    // to the break and the method returns "".
                    if (transaction.getType() == 10) {
                        if (transaction.getStatus() == 30) {
                            return AppContext.getString(R.string.Approval_completed);
                        } else if (transaction.getStatus() == 40) {
                            return AppContext.getString(R.string.Approval_canceled);
                        }
                    } else if (transaction.getType() == 20) {
                        return AppContext.getString(R.string.Acknowledgement_completed);
                    } else if (transaction.getType() == 30) {
                        // For type 30, a non-null step list on the feed selects the
                        // ready-for-review text, even if the list is empty; a null list selects
                        // the completed text.
                        if (message.getSteps() != null) {
                            return AppContext.getString(R.string.File_Request_ready_for_review);
                        }
                        return AppContext.getString(R.string.File_Request_completed);
                    } else {
                        // For all other types, text appears only when this is not a step update or
                        // the feed has no steps. Then the custom JSON's "text" field fills
                        // Transaction_Updated, and optString gives "" if the key is absent. A null
                        // custom data object yields no text.
                        List<BinderTransaction.Step> steps = message.getSteps();
                        if (!message.isStepUpdate() || steps == null) {
                            JSONObject jsonObject = message.getCustomData();
                            if (jsonObject != null) {
                                String rolloverText = jsonObject.optString("text");
                                return AppContext.formatString(R.string.Transaction_Updated, rolloverText);
                            }
                        }
                    }
                }
                break;
            }
            // Types other than 10, 20 and 30 get "<name> <action>" from a positional format. Types
            // 10 and 20 defer wholly to FeedMessageHelper.getStepText, so triggerName is unused
            // there.
            case 1225: {
                String trigger = FeedMessageHelper.getTriggerName(message);
                String triggerName = "";
                if (message.isFromMyself()) {
                    triggerName = AppContext.getString(R.string.You);
                } else {
                    triggerName = trigger;
                }

                BinderTransaction transaction = message.getTransaction();
                // Precondition: the feed carries a transaction, since getTransaction() is
                // dereferenced directly here.
                if (transaction.getType() != 30) {
                    if (transaction.getType() != 20 && transaction.getType() != 10) {
                        return String.format("%1$s %2$s",
                                triggerName, FeedMessageHelper.getActionText(message));
                    }
                    return FeedMessageHelper.getStepText(message);
                }
                List<BinderTransaction.Step> inProgressSteps = message.getSteps();
                // For type 30, both the in-progress steps and the action logs must be non-empty;
                // otherwise the case breaks and the method returns "".
                if (CollectionUtils.isEmpty(inProgressSteps) || CollectionUtils.isEmpty(message.getActionLogs())) {
                    break;
                }
                BinderTransaction.Step currentStep = inProgressSteps.get(0);
                // Only the first in-progress step is looked up in the transaction's own step list
                // via equals. Any index but 0, including -1 for a step not found, is reported as a
                // review rather than a submission.
                if (message.getTransaction().getSteps().indexOf(currentStep) != 0) {
                    return AppContext.formatString(R.string.x_reviewed, triggerName);
                }

                // The file count picks one of three strings: 0 gives the generic submitted-files
                // text, 1 the singular text, and 3, for example, gives submitted_x_file filled
                // with the name and 3. These go through the application Resources rather than
                // AppContext.formatString.
                int fileCount = FeedMessageHelper.getFileCount(message, message.getTransaction());

                if (fileCount == 0) {
                    return AppContext.getContext().getResources().getString(R.string.x_submitted_files, triggerName);
                } else if (fileCount == 1) {
                    return AppContext.getContext().getResources().getString(R.string.submitted_1_file, triggerName);
                } else {
                    return AppContext.getContext().getResources().getString(R.string.submitted_x_file, triggerName, fileCount);
                }
            }
            // Reopen events vary only in the actor name.
            case 1229: {
                String name = FeedMessageHelper.getTriggerName(message);
                if (message.isFromMyself()) {
                    name = AppContext.getString(R.string.You);
                }
                return AppContext.formatString(R.string.x_reopened, name);
            }
            case 1230: {
                String setter = FeedMessageHelper.getTriggerName(message);
                long dueDateTime = message.getTransactionDueDate();
                String dueDateText = "";
                String messageText = "";

                String name = setter;
                if (message.isFromMyself()) {
                    name = AppContext.getString(R.string.You);
                }
                // A due date of 0 means the date was removed. Any other value is shown as the word
                // "today" when DateUtil.isToday matches, and otherwise formatted by
                // DateTimeUtils.formatDate with false.
                if (dueDateTime == 0) {
                    messageText = AppContext.formatString(R.string.removed_the_due_date_, name);
                } else {
                    if (DateUtil.isToday(dueDateTime)) {
                        dueDateText = AppContext.getString(R.string.today);
                    } else {
                        dueDateText = DateTimeUtils.formatDate(dueDateTime, false);
                    }

                    // The self case uses a resource with no name slot, so the "You" held in name
                    // is only used for the removal text above.
                    if (message.isFromMyself()) {
                        messageText = AppContext.formatString(R.string.You_have_set_a_due_date, dueDateText);
                    } else {
                        messageText = AppContext.formatString(R.string.x_has_set_a_due_date, setter, dueDateText);
                    }
                }

                return messageText;
            }
            case 1227: {
                BinderTransaction transaction = message.getTransaction();
                // Starts from the generic expired text and replaces it only when a transaction
                // exists with a non-zero type. The due date then selects the due-today or
                // was-due-on text.
                String messageText = AppContext.getString(R.string.Transaction_expired);
                if (transaction != null && transaction.getType() != 0) {
                    long dueDate = message.getTransactionDueDate();
                    if (DateUtil.isToday(dueDate)) {
                        messageText = AppContext.getString(R.string.This_is_due_today);
                    } else {
                        messageText = AppContext.formatString(R.string.This_was_due_on, DateTimeUtils.formatDate(dueDate, false));
                    }
                }
                return messageText;
            }
            case 1232: {
                // Creation events read getCreatedTransaction, not getTransaction, and name the
                // first step's assignee. With no steps or no assignee, assignedToMe is false and
                // the to-user text gets an empty name.
                BinderTransaction tx = message.getCreatedTransaction();
                if (tx != null) {
                    List<BinderTransaction.Step> steps = tx.getSteps();
                    BoardUser assignee = null;
                    if (steps != null && !steps.isEmpty()) {
                        BinderTransaction.Step step = steps.get(0);
                        assignee = step.getAssignee();
                    }

                    String assigneeName = "";
                    if (assignee != null) {
                        assigneeName = UserNameUtil.getDisplayName(assignee);
                    }
                    boolean assignedToMe = assignee != null && assignee.isMyself();

                    // Only types 10, 20 and 30 set text; any other type returns "" from inside
                    // this case instead of reaching the break.
                    int txType = tx.getType();
                    String text = "";
                    if (txType == 10) {
                        if (assignedToMe) {
                            text = AppContext.getString(R.string.Approval_assigned_to_you);
                        } else {
                            text = AppContext.formatString(R.string.Approval_assigned_to_user, assigneeName);
                        }
                    } else if (txType == 20) {
                        if (assignedToMe) {
                            text = AppContext.getString(R.string.Acknowledgement_assigned_to_you);
                        } else {
                            text = AppContext.formatString(R.string.Acknowledgement_assigned_to_user, assigneeName);
                        }
                    } else if (txType == 30) {
                        if (assignedToMe) {
                            text = AppContext.getString(R.string.File_request_assigned_to_you);
                        } else {
                            text = AppContext.formatString(R.string.File_request_assigned_to_user, assigneeName);
                        }
                    }

                    return text;
                }
                // Reached only when getCreatedTransaction returned null.
                break;
            }
            default:
                break;
        }
        return result;
    }

    /**
     * Builds the text for the remaining feed types, one resource per case. actorName is computed
     * once up front. Most cases drop it straight into a single-slot resource, and several swap it
     * for "You" when the feed came from the current user. Only case 1331 returns from inside the
     * switch; the rest assign result and break.
     */
    public static String getActivityMessage(BinderFeed message) {
        String actorName = UserNameUtil.getActorName(message);
        String result = "";
        switch (message.getFeedType()) {
            // Both feed codes share the same deleted-message text.
            case 104:
            case 262:
                result = AppContext.formatString(R.string.deleted_a_message_, actorName);
                break;
            case 604: {
                BoardUser taskAssignee = message.getTaskAssignee();
                String assigneeName = "";
                String taskAssigneeUserName = UserNameUtil.getTaskAssigneeName(message);
                // The assignee counts as present only when the user object exists and its name is
                // non-empty; otherwise the text says the actor removed the assignee. The shown
                // name comes from UserNameUtil.getTaskAssigneeName, not from taskAssignee
                // directly.
                if (taskAssignee != null && !StringUtils.isEmpty(taskAssignee.getName())) {
                    if (taskAssignee.isMyself()) {
                        assigneeName = AppContext.getString(R.string.Todo_assigned_to_you);
                    } else {
                        assigneeName = AppContext.formatString(R.string.Todo_assigned_to_user, taskAssigneeUserName);
                    }
                } else {
                    assigneeName = AppContext.formatString(R.string.x_removed_the_assignee, actorName);
                }

                result = assigneeName;
                break;
            }
            case 1231: {
                // The attachment-deletion cases 1231, 606 and 1206 share one resource. They differ
                // only in where the file name is read from: the transaction, task or signature
                // attachment.
                String file = BinderHelper.getFileName(message.getTransactionAttachment());
                result = AppContext.formatString(R.string.Msg_Delete_Attachment, actorName, file);
                break;
            }
            case 608: {
                String triggerName = "";
                if (message.isFromMyself()) {
                    triggerName = AppContext.getString(R.string.You);
                } else {
                    triggerName = actorName;
                }
                result = AppContext.formatString(R.string.x_completed_this_to_do, triggerName);
                break;
            }
            case 609: {
                String triggerName = "";
                if (message.isFromMyself()) {
                    triggerName = AppContext.getString(R.string.You);
                } else {
                    triggerName = actorName;
                }
                result = AppContext.formatString(R.string.x_reopened_this_to_do, triggerName);
                break;
            }
            case 607: {
                TaskEntity task = message.getTask();
                long dueDateTime = 0;
                if (task != null) {
                    dueDateTime = task.getDueDate();
                }
                String dueDateText = "";
                String messageText = "";
                String triggerName = actorName;
                if (message.isFromMyself()) {
                    triggerName = AppContext.getString(R.string.You);
                } else {
                    triggerName = actorName;
                }
                // This uses the same due-date rule as the transaction case. A missing task or an
                // unset date leaves 0, which gives the removal text.
                if (dueDateTime == 0) {
                    messageText = AppContext.formatString(R.string.removed_the_due_date_, triggerName);
                } else {
                    if (DateUtil.isToday(dueDateTime)) {
                        dueDateText = AppContext.getString(R.string.today);
                    } else {
                        dueDateText = DateTimeUtils.formatDate(dueDateTime, false);
                    }
                    if (message.isFromMyself()) {
                        messageText = AppContext.formatString(R.string.You_have_set_a_due_date, dueDateText);
                    } else {
                        // actorName fills this slot directly. triggerName would differ only in the
                        // self case, which the line above handles with a resource that has no name
                        // slot.
                        messageText = AppContext.formatString(R.string.x_has_set_a_due_date, actorName, dueDateText);
                    }
                }
                result = messageText;
                break;
            }
            case 610: {
                long setDueTime = message.getTaskDueDate();
                // Picks the due-today or was-due-on text by DateUtil.isToday on the feed's task
                // due date.
                String dueText = DateUtil.isToday(setDueTime) ? AppContext.getString(R.string.This_is_due_today) :
                        AppContext.formatString(R.string.This_was_due_on, DateTimeUtils.formatDate(setDueTime, false));
                result = dueText;
                break;
            }
            case 611: {
                result = AppContext.formatString(R.string.deleted_a_message_, actorName);
                break;
            }
            case 1331: {
                String listName = "";
                // Only the UPDATE_STEP and ADD_STEP actions produce text, using the edited or
                // added resource with the feed's type name. TextUtils.equals tolerates a null
                // action, and any other action returns "".
                if (TextUtils.equals(message.getWorkflowUpdateAction(), "UPDATE_STEP")) {
                    String name = actorName;
                    if (message.isFromMyself()) {
                        name = AppContext.getString(R.string.You);
                    }
                    listName = FeedMessageHelper.getTypeName(message);
                    listName = AppContext.formatString(R.string.user_edited_this_type, name, listName);
                } else if (TextUtils.equals(message.getWorkflowUpdateAction(), "ADD_STEP")) {
                    String name = actorName;
                    if (message.isFromMyself()) {
                        name = AppContext.getString(R.string.You);
                    }
                    listName = FeedMessageHelper.getTypeName(message);
                    listName = AppContext.formatString(R.string.user_added_this_type, name, listName);
                }
                return listName;
            }
            case 270: {
                // Shares its resource with case 1202.
                result = AppContext.formatString(R.string.Msg_Flow_Rename_File, actorName);
                break;
            }
            case 606: {
                String fileName = BinderHelper.getFileName(message.getTaskAttachment());
                result = AppContext.formatString(R.string.Msg_Delete_Attachment, actorName, fileName);
                break;
            }
            case 240: {
                result = AppContext.formatString(R.string.updated_the_note, actorName);
                break;
            }
            case 230: {
                result = AppContext.formatString(R.string.added_an_annotation, actorName);
                break;
            }
            case 602: {
                String name = actorName;
                if (message.isFromMyself()) {
                    name = AppContext.getString(R.string.You);
                }
                // The item slot is filled with the localized To_Do_ resource rather than a type
                // name from the feed.
                result = AppContext.formatString(R.string.user_edited_this_type, name, AppContext.getString(R.string.To_Do_));
                break;
            }

            //start meet
            case 802: {
                result = AppContext.formatString(R.string.started_the_meet, actorName);
                break;
            }
            //end meet
            case 803: {
                result = AppContext.formatString(R.string.ended_the_meet, actorName);
                break;
            }
            //cancel meet
            case 805: {
                result = AppContext.formatString(R.string.canceled_the_meet, actorName);
                break;
            }
            case 804: {
                // The only meet case with no actor name slot.
                result = AppContext.getString(R.string.Msg_Recording_Ready_in_Flow);
                break;
            }
            case 801: {
                result = AppContext.formatString(R.string.Msg_Reschedule_in_Flow, actorName);
                break;
            }
            case 806: {
                result = AppContext.formatString(R.string.Msg_Rename_Meet, actorName);
                break;
            }
            case 1202: {
                result = AppContext.formatString(R.string.Msg_Flow_Rename_File, actorName);
                break;
            }
            case 1201: {
                result = AppContext.formatString(R.string.deleted_a_file, actorName);
                break;
            }
            case 1206: {
                String fileName = BinderHelper.getFileName(message.getSignatureAttachment());
                result = AppContext.formatString(R.string.Msg_Delete_Attachment, actorName, fileName);
                break;
            }
            case 1207: {
                String name = actorName;
                if (message.isFromMyself()) {
                    name = AppContext.getString(R.string.You);
                }
                result = AppContext.formatString(R.string.user_edited_this_type, name, AppContext.getString(R.string.E_Sign));
                break;
            }
            case 1208: {
                SignatureFile file = message.getSignatureFile();
                if (file != null) {
                    // For sequential files, only the signer of the first request is named.
                    // Precondition: the request list is non-empty and its first signer is
                    // non-null, since both are dereferenced.
                    if (file.isSequential()) {
                        SignatureRequest request = file.getSignatureRequests().get(0);
                        UserBase user = request.getSigner();
                        String signer = user.isMyself() ? AppContext.getString(R.string.You) :
                                UserNameUtil.getUserName(user);
                        int messageID = R.string.E_Sign_assigned_to;
                        result = AppContext.formatString(messageID, signer);
                    } else {
                        List<SignatureRequest> requests = file.getSignatureRequests();
                        List<UserBase> signers = new ArrayList<UserBase>();
                        boolean isMyself = false;
                        // Collects the distinct signers in request order, using equals through
                        // contains, and records whether the current user appears anywhere.
                        for (SignatureRequest request : requests) {
                            UserBase user = request.getSigner();
                            if (!signers.contains(user)) {
                                signers.add(user);
                            }
                            if (user.isMyself()) {
                                isMyself = true;
                            }
                        }

                        // The name shown is the first distinct signer, or "You" if the current
                        // user is any signer, even when not first. Precondition: at least one
                        // request exists, since get(0) is called.
                        UserBase lastSigner = signers.get(0);
                        String signer = isMyself ? AppContext.getString(R.string.You) :
                                UserNameUtil.getUserName(lastSigner);
                        int messageID = R.string.E_Sign_assigned_to_assignee_and_one_other;
                        // The resource depends on the distinct signer count. 1 gives the plain
                        // assigned text and 2 the one-other text. 4, for example, gives the
                        // number-others text filled with 3.
                        if (signers.size() == 1) {
                            messageID = R.string.E_Sign_assigned_to;
                            result = AppContext.formatString(messageID, signer);
                        } else if (signers.size() == 2) {
                            result = AppContext.formatString(messageID, signer);
                        } else {
                            messageID = R.string.E_Sign_assigned_to_assignee_and_number_others;
                            result = AppContext.formatString(messageID, signer, signers.size() - 1);
                        }
                    }

                }
                break;
            }
            case 1200: {
                // The actor is switched to "You" before the status switch so every branch below
                // can use it. Precondition: getSignatureFile() is non-null, since its status is
                // read directly.
                if (message.isFromMyself()) {
                    actorName = AppContext.getString(R.string.You);
                }
                SignatureFile file = message.getSignatureFile();
                int status = file.getStatus();
                switch (status) {
                    case 0: {
                        // Status 0 yields text only once the feed's signee has completed;
                        // otherwise result stays "".
                        if (message.getSignee().isCompleted()) {
                            result = AppContext.formatString(R.string.x_signed, actorName);
                        }
                        break;
                    }
                    case 20: {
                        result = AppContext.getString(R.string.Created_a_document_to_sign);
                        break;
                    }
                    case 30: {
                        // Status 30 separates a single sign action from completion of the whole
                        // file.
                        if (message.isSignAction()) {
                            result = AppContext.formatString(R.string.x_signed, actorName);
                        } else {
                            result = AppContext.getString(R.string.E_Sign_completed);
                        }
                        break;
                    }
                    case 40: {
                        List<SignatureRequest> requests = file.getSignatureRequests();
                        // Status 40 with remaining requests reads as the actor declining; with a
                        // null or empty list it reads as a plain cancel.
                        if (requests != null && !requests.isEmpty()) {
                            result = AppContext.formatString(R.string.x_decline_to_sign, actorName);
                        } else {
                            result = AppContext.getString(R.string.E_Sign_canceled);
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 1204: {
                SignatureFile file = message.getSignatureFile();
                long dueDateTime = 0;
                // Same due-date pattern as the to-do case, reading the date from the signature
                // file; a null file leaves 0 and gives the removal text.
                if (file != null) {
                    dueDateTime = file.getDueDate();
                }
                String dueDateText = "";
                String messageText = "";
                String triggerName = actorName;
                if (message.isFromMyself()) {
                    triggerName = AppContext.getString(R.string.You);
                } else {
                    triggerName = actorName;
                }
                if (dueDateTime == 0) {
                    messageText = AppContext.formatString(R.string.removed_the_due_date_, triggerName);
                } else {
                    if (DateUtil.isToday(dueDateTime)) {
                        dueDateText = AppContext.getString(R.string.today);
                    } else {
                        dueDateText = DateTimeUtils.formatDate(dueDateTime, false);
                    }
                    if (message.isFromMyself()) {
                        messageText = AppContext.formatString(R.string.You_have_set_a_due_date, dueDateText);
                    } else {
                        messageText = AppContext.formatString(R.string.x_has_set_a_due_date, actorName, dueDateText);
                    }
                }
                result = messageText;
                break;
            }
            case 1205: {
                SignatureFile file = message.getSignatureFile();
                long dueTime = 0;
                // A null file leaves dueTime at 0, which then goes through isToday and formatDate
                // like any other value.
                if (file != null) {
                    dueTime = file.getDueDate();
                }
                String text = "";
                if (DateUtil.isToday(dueTime)) {
                    text = AppContext.getString(R.string.This_is_due_today);
                } else {
                    String optTime = DateTimeUtils.formatDate(dueTime, false);
                    text = AppContext.formatString(R.string.This_was_due_on, optTime);
                }
                result = text;
                break;
            }
            default:
                break;
        }
        return result;
    }

    /**
     * Inflates one assignee row for a step, fills in the order number, avatar and name, then sets
     * the status icon, label and colours, and appends the row to root. order is the number
     * displayed. activeOrder is matched against step.getOrderNumber() to find the in-progress
     * step, and closeOrder against order - 1 to find the step right after the last closed one.
     */
    public static void addAssigneeItem(Context context, ViewGroup root, BinderTransaction transaction, BinderTransaction.Step step, int activeOrder, int order, int closeOrder, boolean isPage2) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent, so the row joins a layout only through the addView at the end.
        View view = inflater.inflate(R.layout.layout_transaction_assignee_item_2, null, false);
        MXAvatarImageView avatarImageView = (MXAvatarImageView) view.findViewById(R.id.iv_avatar);
        ImageView statusView = (ImageView) view.findViewById(R.id.iv_status);
        TextView statusText = (TextView) view.findViewById(R.id.tv_status);
        TextView stepText = (TextView) view.findViewById(R.id.tv_order_num);
        TextView assigneeText = (TextView) view.findViewById(R.id.tv_assign_name);
        stepText.setText(String.valueOf(order));

        BoardUser assignee = step.getAssignee();
        // Without an assignee, the avatar and name views keep their layout defaults.
        if (assignee != null) {
            avatarImageView.setAvatar(UserAvatarUtil.getAvatarPath(assignee), UserNameUtil.getInitials(assignee));
            avatarImageView.setEnabled(true);
            assigneeText.setText(UserNameUtil.getDisplayName(assignee));
        }

        // This branch hides the status icon and derives state from the step's action logs and the
        // transaction status, ignoring the step's own status. The checks run in order: any action
        // log means Completed, then transaction status 50, then 40, and otherwise Waiting.
        if (isPage2) {

            statusView.setVisibility(View.GONE);
            List<BinderTransaction.ActionLog> actionLogs = step.getActionLogs();
            if (actionLogs != null && !actionLogs.isEmpty()) {
                String statusName = context.getString(R.string.Completed);
                statusText.setText(statusName);
                // Every finished branch repeats this greyed look: a disabled avatar plus the
                // disable colour on the status, name and order texts.
                avatarImageView.setEnabled(false);
                statusText.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                assigneeText.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                stepText.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
            } else if (transaction.getStatus() == 50) {
                String statusName = context.getString(R.string.Transaction_expired_);
                statusText.setText(statusName);
                statusView.setVisibility(View.GONE);
                avatarImageView.setEnabled(false);
                statusText.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                assigneeText.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                stepText.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
            } else if (transaction.getStatus() == 40) {
                String statusName = context.getString(R.string.Transaction_canceled);
                statusText.setText(statusName);
                statusView.setVisibility(View.GONE);
                avatarImageView.setEnabled(false);
                statusText.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                assigneeText.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                stepText.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
            } else {
                statusText.setText(context.getString(R.string.Waiting_));
            }

        } else {
            // The step status decides first. 20 shows the done icon with Completed, and 30 shows
            // the cancel icon with Declined; both grey out the row.
            int status = step.getStatus();
            if (status == 20) {
                statusView.setVisibility(View.VISIBLE);
                statusView.setImageResource(R.drawable.ic_progress_done);
                String statusName = context.getString(R.string.Completed);
                statusText.setText(statusName);
                avatarImageView.setEnabled(false);
                statusText.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                assigneeText.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                stepText.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
            } else if (status == 30) {
                statusView.setVisibility(View.VISIBLE);
                statusView.setImageResource(R.drawable.ic_progress_cancel);
                String statusName = context.getString(R.string.Declined);
                statusText.setText(statusName);
                avatarImageView.setEnabled(false);
                statusText.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                assigneeText.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                stepText.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
            } else {
                statusText.setVisibility(View.VISIBLE);
                String subName = "";

                // Any other step status falls back to the transaction. Statuses 30, 50 and 40 each
                // grey the row with their own label, and only when none applies is the step
                // compared to activeOrder.
                if (transaction.getStatus() == 30) {
                    subName = context.getString(R.string.No_action_required);
                    statusText.setText(subName);
                    statusView.setVisibility(View.GONE);
                    avatarImageView.setEnabled(false);
                    statusText.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                    assigneeText.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                    stepText.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                } else if (transaction.getStatus() == 50) {
                    String statusName = context.getString(R.string.Transaction_expired_);
                    statusText.setText(statusName);
                    statusView.setVisibility(View.GONE);
                    avatarImageView.setEnabled(false);
                    statusText.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                    assigneeText.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                    stepText.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                } else if (transaction.getStatus() == 40) {
                    String statusName = context.getString(R.string.Transaction_canceled);
                    statusText.setText(statusName);
                    statusView.setVisibility(View.GONE);
                    avatarImageView.setEnabled(false);
                    statusText.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                    assigneeText.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                    stepText.setTextColor(context.getResources().getColor(R.color.color_transaction_disable));
                } else if (activeOrder == step.getOrderNumber()) {
                    subName = context.getString(R.string.In_progress_);
                    statusText.setText(subName);
                } else {
                    // For example, with closeOrder 2, order 3 shows Up Next and order 4 shows
                    // Waiting. A row that is neither active nor next waits.
                    if (closeOrder != (order - 1)) {
                        subName = context.getString(R.string.Waiting_);
                        statusText.setText(subName);
                    } else {
                        subName = context.getString(R.string.Up_Next);
                        statusText.setText(subName);
                    }
                }
            }
        }

        // With a null root, the row is built and then discarded.
        if (root != null) {
            root.addView(view);
        }
    }

    /**
     * Shows a one-button alert through MXAlertDialog with the expired title and message. The
     * dismiss callback is empty, so closing the dialog triggers nothing more.
     */
    public static void showTransactionExpiredDialog(Context context) {
        MXAlertDialog.showAlert(context,
                context.getString(R.string.The_transaction_has_expired),
                context.getString(R.string.No_action_can_be_performed),
                R.string.Dismiss, new MXAlertDialog.Callback() {
                    @Override
                    public void onDismiss() {

                    }
                });
    }

}
