package mention;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.UserBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import app.binder.model.Bot;
import app.util.UserNameUtil;

/**
 * The people (members, bots) that can be mentioned while typing, for an auto-complete text view.
 * getItems() gives all of them; the list shows those whose name matches the text after "@".
 */
public class MentionAdapter extends BaseAdapter implements Filterable {

    private final Context context;
    private final List<Object> items = new ArrayList<>();
    private List<Object> shown = new ArrayList<>();
    private boolean notifyOnChange = true;
    private Binder2 binder;

    public MentionAdapter(Context context, List<?> items) {
        this.context = context;
        if (items != null) {
            this.items.addAll(items);
        }
        this.shown = new ArrayList<>(this.items);
    }

    public void setBinder(Binder2 binder) {
        this.binder = binder;
    }

    public List<Object> getItems() {
        return new ArrayList<>(items);
    }

    public void add(Object item) {
        synchronized (items) { items.add(item); }
        shown.add(item);
        if (notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    public void clear() {
        synchronized (items) { items.clear(); }
        shown.clear();
        if (notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    public void sort(Comparator<Object> comparator) {
        synchronized (items) { Collections.sort(items, comparator); }
        Collections.sort(shown, comparator);
        if (notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    public void setNotifyOnChange(boolean notifyOnChange) {
        this.notifyOnChange = notifyOnChange;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        notifyOnChange = true;
    }

    /** Shows only the people whose name contains the text (all of them for empty text). */
    public void filter(String text) {
        shown = matching(text);
        notifyDataSetChanged();
    }

    public void filterMembers(String text) {
        filter(text);
    }

    private List<Object> matching(CharSequence text) {
        String query = text == null ? "" : text.toString().trim().toLowerCase(Locale.ROOT);
        if (query.startsWith("@")) {
            query = query.substring(1); // the chat's input filters with the "@" typed
        }
        List<Object> out = new ArrayList<>();
        List<Object> snapshot;
        synchronized (items) {
            snapshot = new ArrayList<>(items);
        }
        for (Object item : snapshot) {
            if (query.isEmpty() || nameOf(item).toLowerCase(Locale.ROOT).contains(query)) {
                out.add(item);
            }
        }
        return out;
    }

    private String nameOf(Object item) {
        if (item instanceof UserBase) {
            return UserNameUtil.getNameOrDefault((UserBase) item);
        }
        if (item instanceof Bot) {
            String name = ((Bot) item).getName();
            return name == null ? "" : name;
        }
        return String.valueOf(item);
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public Object getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
        ((TextView) view).setText(nameOf(getItem(position)));
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<Object> found = matching(constraint);
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                shown = results.values == null ? new ArrayList<>() : (List<Object>) results.values;
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return nameOf(resultValue);
            }
        };
    }
}
