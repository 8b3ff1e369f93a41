/*
 * Shows a list of entry types, each with an icon, a title and an on/off switch, and lets the user
 * flip the switches and save them. The entries arrive as one encoded string argument, which
 * decodeEntries turns into FeedKey objects. The presenter built in onCreate holds those objects;
 * when the view attaches in onViewCreated, it hands them back through setListItems to the adapter,
 * which sorts them. Row clicks toggle the flag on the adapter's FeedKey in place, and the Done
 * menu item passes every adapter item to the presenter for storage. The presenter lives from
 * onCreate to onDestroy, while its link to the view only spans onViewCreated to onDestroyView.
 */
package app.addfile;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.binder.ui.base.BaseListFragment;
import com.belrazo.binder.ui.common.ArrayListAdapter;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import chat.feed.FeedKey;
import core.AppContext;

public class AppListFragment extends BaseListFragment implements AppListView, View.OnClickListener {

    /**
     * Created in onCreate and released in onDestroy, so it survives view re-creation; it is null
     * after onDestroy, hence the null checks below.
     */
    private AppSelectionPresenter presenter;
    /**
     * Created anew in each onViewCreated and null before the first view exists, which
     * onListItemClick guards against.
     */
    private AppAdapter adapter;

    /**
     * Backs the ListView with FeedKey rows, picks one of two row layouts by visibility, and
     * reorders rows through sortItems.
     */
    private static class AppAdapter extends ArrayListAdapter<FeedKey> {

        /**
         * Kept on the row's tag so bindView can reuse the three looked-up views instead of
         * searching the row again.
         */
        private static class RowViewHolder {
            final ImageView icon;
            final TextView label;
            final SwitchCompat toggle;

            RowViewHolder(@NonNull View view) {
                icon = view.findViewById(R.id.icon);
                label = view.findViewById(R.id.text);
                toggle = view.findViewById(R.id.switch_app_state);
            }

            /**
             * Icon and title are both looked up from the entry's type, and the switch mirrors the
             * flag, so rebinding after a toggle updates the switch.
             */
            void bind(@NonNull FeedKey entry) {
                int feedId = entry.getType();
                icon.setImageResource(AddMenuHelper.MenuResources.getIcon(feedId));
                label.setText(AppContext.getString(AddMenuHelper.MenuResources.getTitle(feedId)));
                toggle.setChecked(entry.isFlagged());
            }
        }

        // entries of type 40 are sorted first
        private Comparator<FeedKey> comparator = new Comparator<FeedKey>() {
            @Override
            public int compare(FeedKey o1, FeedKey o2) {
                if (o1.getType() == 40) {
                    return -1;
                }
                if (o2.getType() == 40) {
                    return 1;
                }
                return 0;
            }
        };

        AppAdapter(Context context) {
            super(context);
        }

        @Override
        protected void bindView(View view, Context context, int position) {
            // newView sets the tag on every row it creates, so the cast holds for recycled rows
            // too.
            RowViewHolder holder = (RowViewHolder) view.getTag();
            FeedKey item = getItem(position);
            holder.bind(item);
        }

        @Override
        public long getItemId(int position) {
            FeedKey item = getItem(position);
            //NOTE this requires unique ids for all setting entries
            return item.getType();
        }

        @Override
        public int getItemViewType(int position) {
            FeedKey item = getItem(position);
            // Visible entries get type 0 and the plain row layout; hidden ones, such as cloud
            // sources and type 8 from decodeEntries, get type 1 and the layout without a color
            // filter.
            if (item.isVisible()) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        protected View newView(Context context, int position, ViewGroup parent, int viewType) {
            View view;
            if(getItemViewType(position)==0){
                view = LayoutInflater.from(context).inflate(R.layout.row_app, null);
            }else {
                view = LayoutInflater.from(context).inflate(R.layout.row_app_no_colorfilter, null);
            }
            RowViewHolder holder = new RowViewHolder(view);
            view.setTag(holder);
            return view;
        }

        @Override
        public int getViewTypeCount() {
            // Must match the two values getItemViewType returns, so the ListView only recycles a
            // row into a slot that uses the same layout.
            return 2;
        }

        /**
         * Called after every addAll, so type-40 entries move to the top of the list.
         */
        void sortItems() {
            this.sort(comparator);
        }
    }

    /**
     * Writes type=flag pairs joined by ';'. For example, type 3 flagged and type 5 not flagged
     * give "3=true;5=false", and an empty list gives an empty string. This is the format
     * decodeEntries parses.
     */
    public static String encodeEntries(@NonNull List<FeedKey> available) {
        // Capacity is an estimate of eight characters per entry; the builder grows if more are
        // needed.
        StringBuilder sb = new StringBuilder(available.size() * 8);
        int i = 0;
        for (FeedKey entry : available) {
            sb.append(entry.getType()).append("=").append(entry.isFlagged());
            // Comparing the counter with the size puts the separator between entries but not after
            // the last one.
            if (++i != available.size()) { //not the last item
                sb.append(";");
            }
        }
        return sb.toString();
    }

    private static List<FeedKey> decodeEntries(@NonNull String input) {
        // "3=true;5=false" splits into two pieces, and each piece is split again on '=' into a
        // type and a flag.
        String[] lines = input.split(";");
        List<FeedKey> result = new ArrayList<>(lines.length);
        for (String line : lines) {
            String[] ids = line.split("=");
            // Pieces that do not split into exactly two parts, such as an empty piece, "3" or
            // "3=a=b", are skipped rather than failing.
            if (ids.length != 2) continue;

            // A non-numeric type throws NumberFormatException, which is not caught here.
            int type = Integer.parseInt(ids[0]);
            // Boolean.valueOf yields true only for "true", ignoring case, so any other flag text
            // reads as false.
            FeedKey entry = new FeedKey(type,Boolean.valueOf(ids[1]));

            // cloud sources and type 8 are marked as not visible
            if (AddMenuHelper.isCloudSource(type)){
                entry.setVisible(false);
            }else if (type == 8){
                entry.setVisible(false);
            }

            result.add(entry);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String decoded = super.getArguments().getString("available-entries");
        // A missing or empty argument gives an empty list instead of being decoded.
        List<FeedKey> available = TextUtils.isEmpty(decoded) ? new ArrayList<>(0)
                : decodeEntries(decoded);
        // The presenter keeps this list and passes it to setListItems once the view attaches.
        presenter = new SharedPrefsAppPresenter(AppContext.getContext(), available);
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Only the view link is dropped; the presenter and its entries stay for the next
        // onViewCreated.
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_repositories, container, false);
        // Stored in the base class's rootView field.
        rootView = view;
        return view;
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        if (adapter == null) {
            return;
        }
        FeedKey item = adapter.getItem(position);
        if (item != null) {
            // Changes the FeedKey held by the adapter; nothing is stored until Done is pressed,
            // and notifyDataSetChanged rebinds the rows so the switch follows.
            item.setFlagged(!item.isFlagged());
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        MaterialToolbar toolbar = rootView.findViewById(R.id.toolbar_repositories);
        // The navigation icon acts like the back key and leaves without saving.
        toolbar.setNavigationOnClickListener(this::goBack);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Only the Done item is handled here; returning false leaves other items to other
                // handlers.
                if (menuItem.getItemId() == R.id.mi_done) {
                    saveSelection();
                    return true;
                } else {
                    return false;
                }
            }
        });

        // The adapter must exist before attachView, because attachView calls setListItems at once
        // and that method uses the adapter.
        adapter = new AppAdapter(getHostContext());
        super.getListView().setAdapter(adapter);
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public void setListItems(List<FeedKey> available) {
        // Null or empty input leaves the adapter untouched.
        if (available == null || available.isEmpty()) {
            return;
        }
        // Items are appended rather than replacing existing rows, then reordered by sortItems.
        adapter.addAll(available);
        adapter.sortItems();
    }

    @Override
    public void onClick(View v) {
    }

    private void goBack(View v) {
        final Activity activity = requireActivity();
        activity.onBackPressed();
    }

    private void saveSelection() {
        List<FeedKey> entries = new ArrayList<>();
        // Collects the rows in their current sorted order and drops null items, so the presenter
        // gets every toggled flag.
        for (int i = 0, size = adapter.getCount(); i < size; i++) {
            FeedKey entry = adapter.getItem(i);
            if (entry != null) {
                entries.add(entry);
            }
        }
        // After onDestroy the presenter is null, so nothing is stored, but the close call below
        // still runs.
        if (presenter != null) {
            presenter.saveEntries(entries);
        }
        DimenUtil.close(getHostContext());
    }
}
