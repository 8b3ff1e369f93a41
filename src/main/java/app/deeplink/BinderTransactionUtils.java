package app.deeplink;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import app.binders.DashboardItems;
import app.transactions.filter.TaskCondition;
import app.transactions.filter.TransactionFilterMatcher;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinderTransaction;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.vo.BinderTransactionVO;

import org.parceler.Parcels;

import transaction.TransactionPageFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class BinderTransactionUtils {
    /**
     * Split {@link UserBinderTransaction} list into 3 sub lists, all the lists are in the same order as the original one.
     *
     * @param transactions      The original list
     * @param acknowledgements  Store UserBinderTransaction in which current user is a sequential assignee
     * @param fileRequests      Store UserBinderTransaction in which current user is not a sequential assignee
     * @param finished          Store finished UserBinderTransaction
     */
    public static void partitionTransactions(@NonNull Collection<UserBinderTransaction> transactions,
                                             @NonNull Collection<UserBinderTransaction> acknowledgements,
                                             @NonNull Collection<UserBinderTransaction> fileRequests,
                                             @NonNull Collection<UserBinderTransaction> finished) {
        // Finished is checked first, so a finished transaction never lands in the other lists. An
        // unfinished one counts as an acknowledgement only when it is both my turn and sequential
        // (mode 10).
        for (UserBinderTransaction t : transactions) {
            if (t.isFinished()) {
                finished.add(t);
            } else if (t.isMyTurn() && t.getAssignmentMode() == 10) { // sequential
                acknowledgements.add(t);
            } else {
                fileRequests.add(t);
            }
        }
    }

    /**
     * Split the transactions into the dashboard lists and count the pending items and unread feeds.
     */
    public static DashboardItems splitTransactions(@NonNull Collection<UserBinderTransaction> transactions) {

        // Same partition as partitionTransactions. The two item counters count
        // accessed-before-created entries; the other two sum unread feeds. For example, one
        // mine-sequential item with 2 unread plus one other with 5 unread gives
        // acknowledgementCount 2 and approvalCount 5.
        DashboardItems dashboardItems=new DashboardItems();
        List<UserBinderTransaction> acknowledgements=new ArrayList<>();
        List<UserBinderTransaction> fileRequests=new ArrayList<>();
        List<UserBinderTransaction> finished=new ArrayList<>();
        List<UserBinderTransaction> todoList=new ArrayList<>();

        for (UserBinderTransaction t : transactions) {
            if (t.isFinished()) {
                finished.add(t);
            } else if (t.isMyTurn() && t.getAssignmentMode() == 10) { // sequential
                acknowledgements.add(t);
                if (t.isAccessedBeforeCreated() && !t.isFinished()){
                    dashboardItems.transactionCount+=1;
                }
                dashboardItems.acknowledgementCount += t.getUnreadFeedCount();
            } else {
                fileRequests.add(t);
                if (t.isAccessedBeforeCreated() && !t.isFinished()){
                    dashboardItems.fileRequestCount+=1;
                }
                dashboardItems.approvalCount+= t.getUnreadFeedCount();
            }


            // The to-do list takes unfinished accessed-before-created items from both branches, in
            // input order.
            if (t.isAccessedBeforeCreated() && !t.isFinished()){
                todoList.add(t);
            }

        }
        dashboardItems.todoItems=todoList;
        // A copy of all input transactions, finished ones included.
        dashboardItems.approvalItems=new ArrayList<>(transactions);
        dashboardItems.acknowledgementItems=acknowledgements;
        dashboardItems.fileRequestItems=fileRequests;
        // transactionItems holds the finished transactions.
        dashboardItems.transactionItems=finished;
        return  dashboardItems;
    }

    /**
     * Filter the given {@link UserBinderTransaction} list with the {@link TaskCondition} conditions.
     * <p/>
     * Warning: the original list will be changed, and all the {@link UserBinderTransaction} list
     * items which match the conditions will be left.
     *
     * @param transactions The original list to filter
     * @param conditions   The {@link TaskCondition} conditions to filter
     */
    public static void filterTransactions(@NonNull Collection<UserBinderTransaction> transactions, List<TaskCondition> conditions) {
        // Null or empty conditions leave the collection untouched. Otherwise it must support
        // Iterator.remove, or an unmodifiable collection throws UnsupportedOperationException.
        if (conditions != null && conditions.size() > 0) {
            TransactionFilterMatcher matcher = new TransactionFilterMatcher(conditions);
            for (Iterator<UserBinderTransaction> iter = transactions.iterator(); iter.hasNext(); ) {
                UserBinderTransaction item = iter.next();
                if (!matcher.matches(item)) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * Find current user's not completed step in a sequential transaction.
     *
     * @param transaction The transaction
     * @return Not completed step if the current user is a not completed sequential assignee of the transaction, {@code null} for others.
     */
    public static final BinderTransaction.Step findMySequentialStep(UserBinderTransaction transaction) {
        if (transaction.getAssignmentMode() != 10) {
            return null;
        }
        List<BinderTransaction.Step> steps = transaction.loadSteps();
        Integer order = null;
        // The first open step sets the current level. Meeting an open step with a higher order
        // number ends the search with null, so only open steps at that first level can be
        // returned.
        for (BinderTransaction.Step step : steps) {
            boolean locked;
            // With attachment limit 100, a step that has any action logs counts as done even
            // before it finishes.
            if (transaction.getAttachmentLimit() == 100) {
                locked = step.hasActionLogs() || step.isFinishedStep();
            } else {
                locked = step.isFinishedStep();
            }
            // If the step is fulfilled
            if (locked) {
                continue;
            }

            int o = step.getOrderNumber();
            if (order == null) {
                order = o;
            } else if (o > order) {
                // If it is a step in the next level, but all the previous steps which it depends on are not self
                return null;
            }

            // A step with a null assignee is skipped but still fixes the current level.
            UserBase user = step.getAssignee();
            if (user != null && user.isMyself()) {
                return step;
            }
        }
        return null;
    }

    /**
     * Start transaction detail activity
     *
     * @param context     Context
     * @param transaction UserBinderTransaction
     */
    public static void openTransactionDetail(Context context, UserBinderTransaction transaction) {
        BinderTransactionVO vo = new BinderTransactionVO();
        vo.copyFrom(transaction);
        Bundle args = new Bundle();
        // The receiving fragment must read this same key.
        args.putParcelable("BinderTransactionVO",
                Parcels.wrap(vo));
        String fragmentName = TransactionPageFragment.class.getName();
        DimenUtil.startFragmentActivity(context,
                BinderNavigator.getActivityClass(8),
                fragmentName, args, TransactionPageFragment.TAG);
    }
}
