/*
 * Adapter for place suggestions in an autocomplete field. Its Filter asks filterItems for matches
 * and publishes them into items, which getCount and getItem read instead of the ArrayAdapter's own
 * storage.
 */
package app.location;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;

public class PlaceSearchAdapter extends ArrayAdapter<PlaceSearchAdapter.Suggestion> {
    private final  static String TAG = PlaceSearchAdapter.class.getSimpleName();
    public String filterText = "";
    /**
     * Null until a filter publishes results; getCount then reports 0.
     */
    public ArrayList<Suggestion> items;

    public static class Suggestion {
        public CharSequence title;
        public CharSequence subtitle;

        /**
         * An AutoCompleteTextView writes the subtitle into the field when a suggestion is picked,
         * because the default filter converts results with toString.
         */
        @Override
        public String toString() {
            return subtitle.toString();
        }

        public Suggestion() {

        }

        public Suggestion(CharSequence title, CharSequence subtitle) {
            this.title = title;
            this.subtitle = subtitle;
        }
    }

    public PlaceSearchAdapter(Context context, int resource) {
        super(context, resource);
    }

    /**
     * Returns null here, which performFiltering treats as no matches.
     */
    public ArrayList<Suggestion> filterItems(CharSequence constraint) {
        return null;
    }

    @Override
    public Suggestion getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // Results stay empty, with count 0, for a null constraint or when nothing matches.
                if (constraint != null) {
                    ArrayList<Suggestion> found = filterItems(constraint);
                    if (found != null) {
                        // Assign the data to the FilterResults
                        filterResults.values = found;
                        filterResults.count = found.size();
                    }
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence contraint, FilterResults results) {
                // items is replaced only for a non-null constraint. A count of 0 invalidates the
                // data set instead of reporting a change.
                if (contraint != null) {
                    items = results == null ? null : (ArrayList<Suggestion>) results.values;
                }
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }
}
