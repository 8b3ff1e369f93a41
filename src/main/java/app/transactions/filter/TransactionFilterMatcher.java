/*
 * Decides whether a transaction passes a set of TaskCondition filters, such as those built by the
 * filter screen's buildFilterList. The constructor copies the conditions and spreads them into
 * per-category fields, using -1 for an unset time bound and null for an unset amount bound or
 * currency. matches then requires every category check to pass against the transaction's string
 * filter map and its creation time. A category with no condition passes automatically, and every
 * range check excludes its end points.
 */
package app.transactions.filter;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.UserBinderTransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TransactionFilterMatcher {

    private List<String> subCategories = new ArrayList<>();
    private List<String> beneficiaries = new ArrayList<>();
    private long createdFrom = -1;
    private long createdTo = -1;
    private long dueFrom = -1;
    private long dueTo = -1;
    private Double amountMin = null;
    private Double amountMax = null;
    private String currency = null;

    /**
     * The conditions given to the constructor. matches only checks whether this list is empty; the
     * checks themselves use the fields above.
     */
    private List<TaskCondition> filters = new ArrayList<>();

    public TransactionFilterMatcher(List<TaskCondition> filters) {
        this.filters.clear();
        // Copies the elements, so later changes to the caller's list do not alter this matcher.
        this.filters.addAll(filters);

        // set local arrays and fields from current filter values
        for (TaskCondition condition : this.filters) {
            switch (condition.getType()) {
                case 101:
                    beneficiaries.add(condition.getDisplayText());
                    break;
                case 100:
                    subCategories.add(condition.getDisplayText());
                    break;
                case 102:
                    createdFrom = condition.getStartTime();
                    createdTo = condition.getEndTime();
                    break;
                case 103:
                    dueFrom = condition.getStartTime();
                    dueTo = condition.getEndTime();
                    break;
                case 104:
                    amountMin = condition.getLowerBoundValue();
                    amountMax = condition.getUpperBoundValue();
                    break;
                // A later 105 condition replaces an earlier one, so when several currencies are
                // selected, only the last one is matched.
                case 105:
                    currency = condition.getDisplayText();
                    break;
            }
        }
    }

    private boolean isCreatedWithin(UserBinderTransaction task) {
        long createdTime = task.getCreatedTime();
        // Only both bounds at -1 counts as unset. With from 1000 and to 2000, a time of 1500
        // passes, but 1000 and 2000 do not.
        if ((createdFrom == -1 && createdTo == -1) || (createdFrom < createdTime && createdTo > createdTime)) {
            return true;
        }
        return false;
    }

    public boolean matches(UserBinderTransaction task) {
        // A transaction without a filter map never matches. A matcher built from an empty list
        // rejects every transaction.
        Map<String, String> filterMap = task.getFilter();

        if (filterMap == null) {
            return false;
        }

        if (filters != null && filters.size() > 0) {
            return matchesSubCategory(filterMap) && matchesBeneficiary(filterMap) && isCreatedWithin(task)
                    && isDueWithin(filterMap) && matchesCurrency(filterMap) && isAmountWithin(filterMap);
        } else {
            return false;
        }
    }


    private boolean isAmountWithin(Map<String, String> filterMap) {
        // The amount is checked only when both bounds are set. With bounds 10 and 100, an amount
        // of "50" passes but "100" does not.
        if (amountMin == null || amountMax == null) {
            return true;
        }
        return (filterMap.containsKey("amount") && amountMin < Double.valueOf(filterMap.get("amount"))
                && amountMax > Double.valueOf(filterMap.get("amount")));
    }

    private boolean matchesBeneficiary(Map<String, String> filterMap) {
        if (beneficiaries.size() == 0) {
            return true;
        }
        return (filterMap.containsKey("beneficiary") && beneficiaries.contains(filterMap.get("beneficiary")));
    }
    private boolean matchesCurrency(Map<String, String> filterMap) {
        if (currency == null) {
            return true;
        }
        return (filterMap.containsKey("currency") && TextUtils.equals(filterMap.get("currency"), currency));
    }

    private boolean isDueWithin(Map<String, String> filterMap) {
        if (dueFrom == dueTo && dueFrom == -1) {
            return true;
        }
        // Reads the due time as the long stored under due_date and compares it the same way as the
        // creation time.
        return (filterMap.containsKey("due_date")
                && dueFrom < Long.parseLong(filterMap.get("due_date")) &&
                dueTo > Long.parseLong(filterMap.get("due_date")));
    }

    private boolean matchesSubCategory(Map<String, String> filterMap) {
        if (subCategories.size() == 0) {
            return true;
        }
        return (filterMap.containsKey("sub_category") && subCategories.contains(filterMap.get("sub_category")));
    }
}
