/*
 * Renders region choices as rows showing the label, with a check icon on the row that matches the
 * label and number given at construction. newView inflates each row and stores a ViewHolder as its
 * tag, and bindView fetches that holder to fill the row for a position.
 */
package app.ixvalor;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.ui.common.ArrayListAdapter;
import com.belrazo.mepsdk.R;

import app.binder.model.Choice;

public class RegionListAdapter extends ArrayListAdapter<Choice> {

    /**
     * Label and code of the current selection; either may be null.
     */
    private String location;
    private String number;

    public RegionListAdapter(Context context, String location, String number) {
        super(context);
        this.location = location;
        this.number = number;
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        Choice c = getItem(position);
        // Relies on the view coming from newView, since only those views carry a ViewHolder tag.
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.bind(c);
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int itemViewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.dial_in_item, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.locationView = view.findViewById(R.id.tv_location);
        holder.selectedIcon = view.findViewById(R.id.iv_select);
        view.setTag(holder);
        return view;
    }

    private class ViewHolder {
        public TextView locationView;
        public ImageView selectedIcon;

        public void bind(Choice choice) {
            locationView.setText(choice.getLabel());

            // Both label and code must match, so two regions that share a label are told apart by
            // their number.
            selectedIcon.setVisibility(TextUtils.equals(choice.getLabel(), location) && TextUtils.equals(choice.getCode(), number) ? View.VISIBLE : View.GONE);
        }
    }
}
