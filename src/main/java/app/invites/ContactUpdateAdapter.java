/*
 * Shows a filterable list of contacts in a RecyclerView, each row saying the contact was added and
 * when, with a button that reports the click to the listener. setContacts stores the full list and
 * reruns the current query, while applyQuery records the query and searching flag and hands the
 * query to the Filter. ContactFilter builds a new list from allItems, and publishResults swaps it
 * into filteredItems, redraws and tells the listener the count and whether a query filtered
 * everything out. An empty query yields every item unless searching is set, in which case it
 * yields none; otherwise matching is a case-insensitive substring test on the name.
 */
package app.invites;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.belrazo.mepsdk.R;

import app.binder.model.UserRelation;
import core.AppContext;
import app.util.DateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ContactUpdateAdapter extends RecyclerView.Adapter<ContactUpdateAdapter.ContactViewHolder> {
    /**
     * Monitor held by ContactFilter while it reads searching and copies allItems for an empty
     * query.
     */
    protected final Object lock = new Object();

    /**
     * Full list as last passed to setContacts; the reference is stored as given, and filtering
     * reads from it.
     */
    private List<UserRelation> allItems = new ArrayList<>();
    /**
     * Rows actually displayed; replaced as a whole in publishResults, and getItemCount treats null
     * as empty.
     */
    private List<UserRelation> filteredItems = new ArrayList<>();

    protected Filter filter;

    /**
     * Read by matchesQuery and by publishResults, not taken from the Filter's constraint argument.
     */
    private String query;
    /**
     * When true, an empty query produces an empty result instead of the full list.
     */
    private boolean searching;

    private ContactUpdatesListener callback;
    /**
     * Receives row clicks and the result of each filter pass; every call site checks it for null.
     */
    private PendingInvitesFragment.ContactListener listener;

    /**
     * Forwards a row's button click to the listener; nothing happens when no listener is set.
     */
    private void notifyItemClicked(UserRelation contact, View view) {
        if (listener != null) {
            listener.onContactClicked(contact);
        }
    }

    /**
     * Creates the ContactFilter once and reuses it, so every applyQuery goes through the same
     * Filter instance.
     */
    public Filter getFilter() {
        if (filter == null) {
            filter = new ContactFilter();
        }
        return filter;
    }

    /**
     * A null or empty query matches everything, and a contact without a name never matches a
     * non-empty query. Both sides are lowercased with a fixed English locale, so query "AN"
     * matches the name "Joanna" regardless of the device locale.
     */
    protected boolean matchesQuery(UserRelation contact) {
        if (TextUtils.isEmpty(query)) {
            return true;
        }
        final String name = contact.getName();
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        return name.toLowerCase(Locale.ENGLISH).contains(query.toLowerCase(Locale.ENGLISH));
    }

    @Override
    public void onBindViewHolder(@NonNull ContactViewHolder holder, int position) {
        // Position indexes the filtered list, not allItems.
        final UserRelation contact = filteredItems.get(position);
        holder.titleView.setText(AppContext.formatString(R.string.x_has_been_added_to_your_contacts, contact.getName()));
        holder.subtitleView.setText(AppContext.formatString(R.string.Added_on_x,
                DateUtil.formatRelativeDay(contact.getCreatedTime())));
        // The click listener is set again on every bind because holders are recycled; the lambda
        // captures this row's contact.
        holder.actionButton.setOnClickListener(view -> {notifyItemClicked(contact, view);});

        // Only the final row gets the extra bottom margin; every other row is reset to the margin
        // captured when its holder was created, since a recycled holder may last have been bound
        // as the final row.
        if (position == getItemCount() - 1) {
            // last item, add bottom margin
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            layoutParams.bottomMargin = holder.itemView.getResources().getDimensionPixelSize(R.dimen.dimen_12);
            holder.itemView.setLayoutParams(layoutParams);
        } else {
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            layoutParams.bottomMargin = holder.defaultBottomMargin;
            holder.itemView.setLayoutParams(layoutParams);
        }
    }

    @NonNull
    @Override
    public ContactViewHolder onCreateViewHolder( @NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflating against the parent without attaching gives the root layout params from the
        // parent, which the holder reads as margin params.
        View root = inflater.inflate(R.layout.layout_item_inbox_entry, parent, false);

        return new ContactViewHolder(root);
    }

    /**
     * Both fields are stored before filtering because the filter reads them; the result arrives
     * later through publishResults, not on return.
     */
    public void applyQuery(String query, boolean searching) {
        this.query = query;
        this.searching = searching;
        final Filter filter = getFilter();
        if (filter != null) {
            filter.filter(this.query);
        }
    }

    /**
     * Refilters with the current query but resets searching to false, so an empty query then shows
     * every contact.
     */
    public void setContacts(List<UserRelation> items) {
        allItems = items;
        applyQuery(query, false);
    }

    @Override
    public int getItemCount() {
        return filteredItems != null ? filteredItems.size() : 0;
    }

    /**
     * Returns the live list the adapter displays, as set by the last publishResults.
     */
    public List<UserRelation> getFilteredItems() {
        return filteredItems;
    }

    public void setListener(PendingInvitesFragment.ContactListener listener) {
        this.listener = listener;
    }

    public void setCallback(ContactUpdatesListener callback) {
        this.callback = callback;
    }

    interface ContactUpdatesListener {

    }

    class ContactViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView, subtitleView;
        private MaterialButton actionButton;
        private final int defaultBottomMargin;

        public ContactViewHolder(@NonNull View root) {
            super(root);
            // Captures the layout's own bottom margin before any bind changes it; the cast relies
            // on the params produced by inflating with the parent.
            defaultBottomMargin = ((ViewGroup.MarginLayoutParams) root.getLayoutParams()).bottomMargin;
            titleView = root.findViewById(R.id.new_client_title);
            subtitleView = root.findViewById(R.id.new_client_subtitle);
            actionButton = root.findViewById(R.id.new_client_button);
        }


    }

    class ContactFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence cs) {
            final FilterResults results = new FilterResults();
            final List<UserRelation> items = new ArrayList<>();
            // With an empty constraint the list depends on the searching flag: searching gives
            // zero items, otherwise a copy of every item in allItems.
            if (cs == null || cs.length() == 0) {
                synchronized (lock) {
                    if (searching) {
                        items.clear();
                    } else {
                        items.clear();
                        items.addAll(allItems);
                    }
                }
                // The results refer to a new list, set on the adapter in publishResults.
                results.values = items;
                results.count = items.size();
            } else {
                items.clear();
                // A non-empty constraint is tested through matchesQuery, which uses the query
                // field; applyQuery passes that same field to the filter.
                for (int index = 0; index < allItems.size(); index++) {
                    final UserRelation contact = allItems.get(index);
                    if (matchesQuery(contact)) {
                        items.add(contact);
                    }
                }
                results.values = items;
                results.count = items.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults filterResults) {
            // Replaces the displayed list with the new list built in performFiltering, then
            // redraws every row.
            filteredItems = (List<UserRelation>) filterResults.values;
            notifyDataSetChanged();
            if (listener != null) {
                // The second argument is true only when nothing matched and a query is set: query
                // "zz" with no match gives (0, true), while an empty query with no contacts gives
                // (0, false).
                listener.onItemsChanged(filterResults.count,
                        filterResults.count == 0 && !TextUtils.isEmpty(query));
            }
        }
    }
}
