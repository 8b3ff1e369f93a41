/*
 * Decides from the current user's binder ownership and the numeric statuses of a workflow and its
 * steps whether a step may be added, edited or removed, and reads due dates and turn information
 * from the object behind each step. The checks build a WorkflowFolder from a step's board id and
 * workflow, and a Binder2 from the board id to ask whether its owner is the current user. Due-date
 * and turn lookups branch on step type: types 30, 40 and 41 cast the base object to
 * BinderTransaction, 60 to TaskEntity and 50 to SignatureFile. getEarliestDueDate and isYourTurn
 * loop over every step through the per-step methods, and isLastStep and getStepIndex sort the list
 * returned by getSteps in place by order number.
 */
package app.util;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.SignatureRequest;
import com.belrazo.binder.model.entity.TaskEntity;
import com.belrazo.binder.model.entity.WorkflowFolder;
import com.belrazo.util.Log;

import java.util.Collections;
import java.util.List;

import app.binder.process.TransactionStepRenderer;
import app.binder.model.BoardUser;
import app.binder.model.WorkflowStep;

public class WorkflowUtil {
    private static final String TAG = "WorkflowUtil";

    /**
     * Returns false for a null step, and false unless the current user owns the binder and the
     * flow status is 10 or 20; past that gate, parallel workflows accept a new step after any
     * step.
     */
    public static boolean canAddStepAfter(WorkflowStep workflowStep) {
        if (workflowStep == null) {
            Log.w(TAG, "canAddStepAfter: invalid step!");
            return false;
        }
        WorkflowFolder workflowFolder = new WorkflowFolder(workflowStep.getBoardId(), workflowStep.getWorkflow());
        boolean isOwner = new Binder2(workflowStep.getBoardId()).getOwner().isMyself();
        int flowStatus = workflowFolder.getStatus();
        Log.d(TAG, "canAddStepAfter: isOwner={}, flowStatus={}", isOwner, flowStatus);
        if (!isOwner
            || (flowStatus != 10 && flowStatus != 20)) {
            return false;
        }
        if (workflowFolder.isProcessInParallel()) {
            return true;
        }
        // In a sequential flow the step must have status 10 or 0, or be the last step with status
        // 20; for example, a status-20 step that is not last gives false.
        int stepStatus = workflowStep.getStatus();
        Log.d(TAG, "canAddStepAfter: stepStatus={}", stepStatus);
        return (stepStatus == 10 ||
                stepStatus == 0) ||
                (isLastStep(workflowFolder, workflowStep) && stepStatus == 20);
    }

    /**
     * Reads the step, creator and finished flag from a transaction, task or signature file; any
     * other entity type leaves the step and creator null and the flag false.
     */
    public static boolean canEditContent(EntityBase baseObject) {
        if (baseObject == null) {
            // A step from a template has no base object yet: there is no content to edit.
            return false;
        }
        WorkflowStep workflowStep = null;
        BoardUser owner = null;
        boolean ended = false;
        if (baseObject instanceof BinderTransaction) {
            BinderTransaction transaction = (BinderTransaction)baseObject;
            workflowStep = transaction.getWorkflowStep();
            owner = transaction.getCreator();
            ended = transaction.isFinished();
        } else if (baseObject instanceof com.belrazo.binder.model.entity.TaskEntity) {
            com.belrazo.binder.model.entity.TaskEntity task = (com.belrazo.binder.model.entity.TaskEntity)baseObject;
            workflowStep = task.getWorkflowStep();
            owner = task.getCreator();
            ended = task.isCompleted();
        } else if (baseObject instanceof SignatureFile) {
            SignatureFile signatureFile = (SignatureFile)baseObject;
            workflowStep = signatureFile.getWorkflowStep();
            owner = signatureFile.getCreator();
            ended = signatureFile.isFinished();
        }

        // A missing creator counts as not being the creator.
        boolean isCreator = (owner != null ? owner.isMyself() : false);
        // Ownership here comes from a Binder2 built from the object's own id.
        Binder2 mbBinder = new Binder2(baseObject.getObjectId());
        boolean isOwner = mbBinder.getOwner().isMyself();

        // Inside a workflow, creator and finished state are ignored: only the binder owner may
        // edit, and only while the flow status is 10 and the step status is 10 or 0.
        if (workflowStep != null) {
            WorkflowFolder workflowFolder = new WorkflowFolder(workflowStep.getBoardId(), workflowStep.getWorkflow());
            int flowStatus = workflowFolder.getStatus();
            int stepStatus = workflowStep.getStatus();
            Log.d(TAG, "canEditContent: flowStatus={}, stepStatus={}", flowStatus, stepStatus);
            return isOwner && flowStatus == 10 &&
                    (stepStatus == 10 || stepStatus == 0);
        }

        // Outside a workflow, either the creator or the binder owner may edit until the object is
        // finished or completed.
        if (!isCreator && !isOwner) {
            return false;
        }

        return !ended;
    }

    /**
     * Only the binder owner may remove a step, while the flow status is 10 and the step status is
     * below 20, so steps with status 0 or 10 qualify but not 20.
     */
    public static boolean canRemoveStep(WorkflowStep workflowStep) {
        if (workflowStep == null) {
            Log.w(TAG, "canRemoveStep: invalid step!");
            return false;
        }

        boolean canDeleteStep = false;
        WorkflowFolder workflowFolder = new WorkflowFolder(workflowStep.getBoardId(), workflowStep.getWorkflow());
        boolean isOwner = new Binder2(workflowStep.getBoardId()).getOwner().isMyself();
        Log.d(TAG, "canRemoveStep: isOwner={}", isOwner);
        if (isOwner) {
            int flowStatus = workflowFolder.getStatus();
            int stepStatus = workflowStep.getStatus();
            Log.d(TAG, "canRemoveStep: flowStatus={}, stepStatus={}", flowStatus, stepStatus);
            if (flowStatus == 10 &&
                    stepStatus < 20) {
                canDeleteStep = true;
            }
        }

        return canDeleteStep;
    }

    /**
     * Returns the one-based position of the step whose base object equals the given one in the
     * binder's last workflow, 0 when that workflow runs in parallel, and -1 for a null binder, a
     * non-standard binder, no workflow or no match.
     */
    public static int getStepIndex(Binder2 binder, EntityBase baseObject) {
        if (binder == null ) {
            return -1;
        }

        int index = -1;
        if (binder.isStandardType()) {
            WorkflowFolder lastWorkflow = binder.getLastWorkflow();
            if (lastWorkflow != null) {
                if (lastWorkflow.isProcessInParallel()) {
                    return 0;
                }

                List<WorkflowStep> steps = lastWorkflow.getSteps();
                // Sorting by order number gives positions; for example, steps with order numbers
                // 3, 1 and 2 sort to 1, 2, 3, and the object on the order-2 step yields index 2.
                Collections.sort(steps, (o1, o2) -> compareStepOrder(o1, o2));
                for (int i = 0; i < steps.size(); i++) {
                    // Steps without a base object are skipped, and matching uses equals rather
                    // than identity.
                    if (steps.get(i).getBaseObject() != null && steps.get(i).getBaseObject().equals(baseObject)) {
                        index = i + 1;
                        break;
                    }
                }
            }
        }

        return index;
    }

    /**
     * Returns 0 for a null folder, a flow or step status other than 10, an unhandled type, or a
     * step with no base object; otherwise the due date of the object behind the step.
     */
    public static long getStepDueDate(WorkflowFolder workflowFolder, WorkflowStep workflowStep) {
        if (workflowFolder == null ) {
            Log.w(TAG, "getStepDueDate: invalid workflow!");
            return 0L;
        }

        long dueDate = 0L;
        int flowStatus = workflowFolder.getStatus();
        if (flowStatus == 10 && workflowStep.getStatus() == 10) {
            switch (workflowStep.getType()) {
                // steps backed by a transaction
                case 30:
                case 40:
                case 41:
                    if (workflowStep.getBaseObject() != null) {
                        dueDate = ((BinderTransaction)workflowStep.getBaseObject()).getExpirationDate();
                    }
                    break;
                // step backed by a task
                case 60:
                    if (workflowStep.getBaseObject() != null && workflowStep.getBaseObject() != null) {
                        dueDate = ((TaskEntity)workflowStep.getBaseObject()).getDueDateMillis();
                    }
                    break;
                // step backed by a signature file
                case 50:
                    if (workflowStep.getBaseObject() != null && workflowStep.getBaseObject() != null) {
                        dueDate = ((SignatureFile)workflowStep.getBaseObject()).getDueDate();
                    }
                    break;
                default:
                    break;
            }
        }

        return dueDate;

    }

    /**
     * Keeps the smallest non-zero step due date, or 0 when the flow status is not 10 or no step
     * has one.
     */
    public static long getEarliestDueDate(WorkflowFolder workflowFolder) {
        long minDueDate = 0L;

        int flowStatus = workflowFolder.getStatus();
        if (flowStatus == 10) {
            for (WorkflowStep workflowStep : workflowFolder.getSteps()) {
                long stepDueDate = getStepDueDate(workflowFolder, workflowStep);
                // A zero minimum is replaced by whatever the next step gives; for example, due
                // dates 0, 500, 300 go 0, then 500, then 300, while 500 followed by 0 stays 500.
                if (minDueDate == 0L) {
                    minDueDate = stepDueDate;
                } else if (minDueDate> stepDueDate && stepDueDate != 0L) {
                    minDueDate = stepDueDate;
                }
            }
        }

        return minDueDate;
    }

    /**
     * Sorts by order number and compares the final step by equals; an empty step list gives false.
     */
    public static boolean isLastStep(@NonNull WorkflowFolder workflowFolder, @NonNull WorkflowStep workflowStep) {
        List<WorkflowStep> baseObjectList = workflowFolder.getSteps();
        Collections.sort(baseObjectList, (o1, o2) -> compareStepPosition(o1, o2));
        return  (baseObjectList.size() > 0 && baseObjectList.get(baseObjectList.size() - 1).equals(workflowStep));
    }

    /**
     * A step is the user's turn only when flow and step status are both 10 and the step's object
     * names the current user as the next actor.
     */
    public static boolean isStepYourTurn(WorkflowFolder workflowFolder, WorkflowStep workflowStep) {
        if (workflowFolder == null ) {
            Log.w(TAG, "isStepYourTurn: invalid workflow!");
            return false;
        }

        boolean myTurn = false;
        int flowStatus = workflowFolder.getStatus();
        if (flowStatus != 10) {
            return myTurn;
        }

        int stepStatus = workflowStep.getStatus();
        if (stepStatus == 10) {
            switch (workflowStep.getType()) {
                // steps backed by a transaction
                case 30:
                case 40:
                case 41:
                    if (workflowStep.getBaseObject() != null) {
                        // Transaction steps defer the decision to TransactionStepRenderer.
                        myTurn = TransactionStepRenderer.isMyTurnToFinish((BinderTransaction)workflowStep.getBaseObject());
                    }
                    break;
                // step backed by a task
                case 60:
                    if (workflowStep.getBaseObject() != null &&
                        ((TaskEntity)workflowStep.getBaseObject()).getAssignee() != null) {
                        myTurn = ((TaskEntity)workflowStep.getBaseObject()).getAssignee().isMyself();
                    }
                    break;
                // step backed by a signature file
                case 50:
                    if (workflowStep.getBaseObject() != null) {
                        // For a signature file only the next pending signee counts; when none is
                        // pending the result stays false.
                        SignatureRequest signatureRequest = ((SignatureFile)workflowStep.getBaseObject()).getNextPendingSignee();
                        if (signatureRequest != null) {
                            myTurn = signatureRequest.getActor().isMyself();
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        return myTurn;
    }

    /**
     * True as soon as any step passes isStepYourTurn; the flow status check up front spares the
     * loop when no step could pass.
     */
    public static boolean isYourTurn(WorkflowFolder workflowFolder) {
        int flowStatus = workflowFolder.getStatus();
        if (flowStatus != 10) {
            return false;
        }

        List<WorkflowStep> baseObjectList = workflowFolder.getSteps();
        for (WorkflowStep workflowStep : baseObjectList) {
            if (isStepYourTurn(workflowFolder, workflowStep)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns -1, 0 or 1 so that steps with equal order numbers compare as equal and keep their
     * relative order under the stable Collections.sort.
     */
    private static int compareStepOrder(WorkflowStep a1, WorkflowStep a2) {
        if (a1.getOrderNumber() == a2.getOrderNumber()) {
            return 0;
        }

        return a1.getOrderNumber() > a2.getOrderNumber() ? 1 : -1;
    }

    /**
     * Compares order numbers as floats through Float.compare.
     */
    private static int compareStepPosition(WorkflowStep a1, WorkflowStep a2) {
        return Float.compare(a1.getOrderNumber(), a2.getOrderNumber());
    }

    /**
     * The limit is inclusive: a workflow with exactly 200 steps counts as full.
     */
    public static boolean isStepLimitReached(@NonNull WorkflowFolder workflowFolder) {
        return workflowFolder.getTotalSteps() >= 200;
    }
}
