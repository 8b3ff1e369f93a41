/*
 * Keeps the transactions of the user's transaction boards as a list subscription and answers
 * queries over them. Each board record is expanded into its transactions through
 * UserBinder.retrieveTransactions. Finished transactions older than the cutoff are dropped, both
 * on the full load and on change messages. getValues ranks the values of one filter key by how
 * often they occur, and getTransactions picks the transactions whose extra fields match a keyword.
 * Both queries can be limited to finished or unfinished transactions.
 */
package app.board;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.collection.ArraySet;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserBinderTransaction;
import com.belrazo.util.Log;

import meeting.sdk.BinderSdk;

import api.ResponseData;

import util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class TransactionFeedCache extends ListSubscription<UserBinderTransaction> {
    private static final String TAG = "w";
    // Finished transactions last updated before this time (30 days ago) are left out.
    private final long cutoffTime;
    /**
     * Sorts by count from highest to lowest. Because Collections.sort is stable, equal counts keep
     * their first-seen order.
     */
    private final Comparator<CountedValue> countComparator = new Comparator<CountedValue>() {
        @Override
        public int compare(CountedValue o1, CountedValue o2) {
            return Integer.compare(o2.count, o1.count);
        }
    };
    /**
     * Passes unfinished transactions, and is chosen when isActive is false.
     */
    private final TransactionFilter failureFilter = new TransactionFilter() {
        @Override
        public boolean test(UserBinderTransaction transaction) {
            return !transaction.isFinished();
        }
    };
    private final ArraySet<TransactionFeedListener> listeners3 = new ArraySet<>();
    /**
     * Passes finished transactions, and is chosen when isActive is true.
     */
    private final TransactionFilter successFilter = new TransactionFilter() {
        @Override
        public boolean test(UserBinderTransaction transaction) {
            return transaction.isFinished();
        }
    };

    public interface TransactionFeedListener {
        void cleanup();
    }

    private interface TransactionFilter {
        boolean test(UserBinderTransaction userBinderTransaction);
    }

    TransactionFeedCache(@NonNull BinderSdk client2) {
        super(client2, client2.getServerUrl(), "transaction_boards");
        // The cutoff is fixed when the cache is built and does not move forward while the cache
        // lives. 2592000000 ms is 30 × 24 × 3600 × 1000.
        this.cutoffTime = System.currentTimeMillis() - 2592000000L;
    }

    /**
     * Counter for one distinct value. It starts at 1 because the constructor already counts the
     * first occurrence.
     */
    private static class CountedValue<T> {
        int count;
        T value;

        CountedValue(T value2) {
            this.count = 0;
            this.value = value2;
            increment();
        }

        void increment() {
            this.count++;
        }
    }

    @Override
    protected void reset() {
        Iterator<TransactionFeedListener> iterator = this.listeners3.iterator();
        while (iterator.hasNext()) {
            iterator.next().cleanup();
        }
        this.listeners3.clear();
    }

    // Returns the distinct values of the given filter key, most frequent first.
    private List<String> countValues(TransactionFilter filter, @NonNull String itemName) {
        List<CountedValue<String>> counts = new ArrayList<>(this.items.size());
        for (UserBinderTransaction transaction : this.items) {
            if (filter == null || filter.test(transaction)) {
                Map<String, String> values = transaction.getFilter();
                if (values != null && values.containsKey(itemName)) {
                    String value = values.get(itemName);
                    CountedValue<String> existingCount = null;
                    Iterator<CountedValue<String>> iterator = counts.iterator();
                    while (true) {
                        if (!iterator.hasNext()) {
                            break;
                        }
                        CountedValue<String> count = iterator.next();
                        if (((String) count.value).equals(value)) {
                            existingCount = count;
                            break;
                        }
                    }
                    if (existingCount == null) {
                        counts.add(new CountedValue<>(value));
                    } else {
                        existingCount.increment();
                    }
                }
            }
        }
        Collections.sort(counts, this.countComparator);
        List<String> result = new ArrayList<>(counts.size());
        for (CountedValue<String> count2 : counts) {
            result.add((String) count2.value);
        }
        return result;
    }

    private List<UserBinderTransaction> filterByKey(TransactionFilter filter, @NonNull String key) {
        // Keeps transactions that pass the filter, have a non-empty list view and have at least
        // one extra field matching key. The break adds each transaction once, even when several of
        // its fields match.
        List<UserBinderTransaction> result = new ArrayList<>(this.items.size());
        for (UserBinderTransaction binder : this.items) {
            if ((filter == null || filter.test(binder)) && !TextUtils.isEmpty(binder.getListView())) {
                for (String extraField : binder.getExtraFields()) {
                    if (StringUtils.matches(extraField, key)) {
                        result.add(binder);
                        break;
                    }
                }
            }
        }
        return result;
    }

    @Override
    protected Collection<UserBinderTransaction> convertItems(@NonNull Collection<ResponseData> messages) {
        Collection<UserBinderTransaction> list = new ArrayList<>();
        for (ResponseData data : messages) {
            String id = data.getString("id");
            Collection<UserBinderTransaction> binderTransactionList = new UserBinder(this.binderId, id).retrieveTransactions();
            if (binderTransactionList.size() != 1) {
                Log.w(TAG, "Unexpected transaction count={}", Integer.valueOf(binderTransactionList.size()));
            }
            for (UserBinderTransaction transaction : binderTransactionList) {
                if (!isExpired(transaction)) {
                    list.add(transaction);
                }
            }
        }
        return list;
    }

    @Override
    protected void splitChanges(@NonNull Collection<ResponseData> messages, @NonNull Collection<UserBinderTransaction> list, @NonNull Collection<UserBinderTransaction> list2, @NonNull Collection<UserBinderTransaction> list3) {
        for (ResponseData data : messages) {
            UserBinder binder = new UserBinder(this.binderId, data.getString("id"));
            String operatorType = data.getString("operation");
            if ("ADD".equals(operatorType) || "UPDATE".equals(operatorType)) {
                for (UserBinderTransaction transaction : binder.retrieveTransactions()) {
                    if (this.items.contains(transaction)) {
                        list2.add(transaction);
                    } else if (!isExpired(transaction)) {
                        this.items.add(transaction);
                        list.add(transaction);
                    }
                }
            } else if ("DELETE".equals(operatorType)) {
                Iterator<UserBinderTransaction> iterator = this.items.iterator();
                while (iterator.hasNext()) {
                    UserBinderTransaction transaction2 = iterator.next();
                    if (binder.equals(transaction2.getBinder())) {
                        iterator.remove();
                        list3.add(transaction2);
                    }
                }
            }
        }
    }

    public List<String> getValues(Boolean isActive, @NonNull String filterName) {
        // A null isActive counts over all transactions; successFilter and failureFilter cover the
        // other two cases.
        if (isActive == null) {
            return countValues(null, filterName);
        }
        return countValues(isActive.booleanValue() ? this.successFilter : this.failureFilter, filterName);
    }

    public List<UserBinderTransaction> getTransactions(Boolean isActive, @NonNull String keyword) {
        if (isActive == null) {
            return filterByKey(null, keyword);
        }
        return filterByKey(isActive.booleanValue() ? this.successFilter : this.failureFilter, keyword);
    }

    private boolean isExpired(@NonNull UserBinderTransaction transaction) {
        // Unfinished transactions never expire. For example, a finished transaction last updated
        // 31 days before the cache was built is expired, while one updated 29 days before is kept.
        return transaction.isFinished() && this.cutoffTime > transaction.getUpdatedTime();
    }

    public void addListener(TransactionFeedListener listener) {
        // Listeners are held in a set, and reset cleans them up and removes them.
        this.listeners3.add(listener);
    }

    public void removeListener(TransactionFeedListener listener) {
        this.listeners3.remove(listener);
    }
}
