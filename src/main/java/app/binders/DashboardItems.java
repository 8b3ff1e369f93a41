/*
 * Groups per-category counts and lists of user transactions for DashboardView.showItemCounts; the
 * counts start at zero and the lists stay null until assigned.
 */
package app.binders;

import com.belrazo.binder.model.entity.UserBinderTransaction;

import java.util.List;

public class DashboardItems {

    public int approvalCount = 0;
    public int acknowledgementCount = 0;
    public int fileRequestCount = 0;
    public int transactionCount = 0;
    public List<UserBinderTransaction> approvalItems;
    public List<UserBinderTransaction> acknowledgementItems;
    public List<UserBinderTransaction> fileRequestItems;
    public List<UserBinderTransaction> transactionItems;
    public List<UserBinderTransaction> todoItems;
}
