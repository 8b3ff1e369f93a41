package app.deeplink;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class UserOrders {
    /**
     * Stays null until the first addOrder call or until Gson fills it, so readers must handle
     * null.
     */
    @com.google.gson.annotations.SerializedName("orders")
    private Map<String, BinderOrderSet> binderOrders;

    public final static class BinderOrderSet {

        @com.google.gson.annotations.SerializedName("file")
        private SortOrder fileOrder;

        @com.google.gson.annotations.SerializedName("actions")
        private SortOrder actionsOrder;

        @com.google.gson.annotations.SerializedName("todo")
        private SortOrder todoOrder;

        /**
         * Set order.
         */
        void setOrder(SortOrder order) {
            Log.d("UserOrder", "setOrder: order={}", order);

            // The orderBy value picks the slot; for example, "creation_time" goes to actionsOrder.
            // A later order for the same slot replaces the earlier one, and unknown values are
            // dropped. A null order or orderBy throws NullPointerException.
            switch (order.orderBy) {
                case "date":
                case "name":
                case "type":
                    // file sort order
                    this.fileOrder = order;
                    break;
                case "actions_due_date":
                case "actions_alphabet":
                case "creation_time":
                    // action sort order
                    this.actionsOrder = order;
                    break;
                case "due_date":
                case "importance":
                case "alphabet":
                case "assignee":
                    // todo sort order
                    this.todoOrder = order;
                    break;
                default:
                    break;
            }
        }

        public SortOrder getFileOrder() {
            return this.fileOrder;
        }

        public SortOrder getActionsOrder() {
            return this.actionsOrder;
        }
    }

    void addOrder(String binderId, SortOrder order) {
        Log.d("UserOrder", "add: binderId={}, order={}", binderId, order);
        // Created even when the binder id turns out to be empty.
        if (binderOrders == null) {
            binderOrders = new HashMap<>();
        }

        // Orders with a null or empty binder id are logged and discarded.
        if (!TextUtils.isEmpty(binderId)) {
            BinderOrderSet userOrder = binderOrders.get(binderId);
            if (userOrder == null) {
                userOrder = new BinderOrderSet();
                binderOrders.put(binderId, userOrder);
            }
            userOrder.setOrder(order);
        } else {
            Log.w("UserOrder", "add: empty user id!");
        }
    }

    /**
     * Returns null both before any map exists and when the binder id has no entry.
     */
    public BinderOrderSet getBinderOrders(String binderId) {
        if (binderOrders == null) {
            return null;
        }
        return binderOrders.get(binderId);
    }

    public final static class SortOrder {
        @com.google.gson.annotations.SerializedName("order_by")
        private String orderBy;

        /**
         * Defaults to false, so a SortOrder built without setAscending counts as descending.
         */
        @com.google.gson.annotations.SerializedName("asc")
        private boolean ascending;

        public SortOrder setAscending() {
            this.ascending = true;
            return this;
        }

        public SortOrder setOrderBy(String orderBy) {
            this.orderBy = orderBy;
            return this;
        }

        public SortOrder setDescending() {
            this.ascending = false;
            return this;

        }

        public String getOrderBy() {
            return orderBy;
        }

        public boolean isAscending() {
            return ascending;
        }

        @Override
        public String toString() {
            // For example, orderBy "date" with ascending true gives "Order by date asc".
            return "Order by " + orderBy + " " + (ascending ? "asc" : "desc");
        }
    }

    /**
     * Alias of getBinderOrders with identical null behavior.
     */
    public BinderOrderSet getBinderOrderSet(String binderId) {
        return getBinderOrders(binderId);
    }
}
