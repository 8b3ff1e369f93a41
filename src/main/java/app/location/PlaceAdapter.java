/*
 * Shows places as list rows, each with a title, an optional address line and a selection icon.
 * newView inflates a row and stores a ViewHolder as its tag, and bindView fetches that holder and
 * fills it from the Place at that position. The icon follows the public selectedPosition and moves
 * only when rows are bound again.
 */
package app.location;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import core.AppContext;

import com.belrazo.binder.ui.common.ArrayListAdapter;
import com.belrazo.mepsdk.R;

public class PlaceAdapter extends ArrayListAdapter<Place> {
    /**
     * Starts at 0, so the first row shows as selected until this is changed.
     */
    public int selectedPosition = 0;

    public PlaceAdapter(Context context) {
        super(context);
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        ((ViewHolder) view.getTag()).bind(context, (Place) super.getItem(position), position);
    }

    @Override
    protected View newView(Context context, int cursor, ViewGroup container, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.map_place_list_item, null);
        view.setTag(new ViewHolder(view));
        return view;
    }

    public class ViewHolder {
        public TextView titleView;
        public TextView addressView;
        public ImageView selectIcon;
        public Space spaceView;

        public ViewHolder(View view) {
            this.titleView = (TextView) view.findViewById(R.id.map_title);
            this.addressView = (TextView) view.findViewById(R.id.map_address);
            this.selectIcon = (ImageView) view.findViewById(R.id.map_select_iv);
            this.spaceView = (Space) view.findViewById(R.id.map_space);
        }

        public void bind(Context context, Place place, int position) {
            String title = place.getTitle();
            String address = place.getAddress();
            // No text at all: show a placeholder built from the square_brackets format and hide
            // the spacer and the address line (8 is View.GONE).
            if (TextUtils.isEmpty(title) && TextUtils.isEmpty(address)) {
                this.titleView.setText(AppContext.formatString(R.string.square_brackets, Integer.valueOf(R.string.Location)));
                this.spaceView.setVisibility(8);
                this.addressView.setVisibility(8);
            } else if (TextUtils.isEmpty(title) && !TextUtils.isEmpty(address)) {
                this.titleView.setText(address);
                this.spaceView.setVisibility(8);
                this.addressView.setVisibility(8);
            } else {
                this.titleView.setText(title);
                this.addressView.setText(address);
                this.spaceView.setVisibility(0);
                this.addressView.setVisibility(0);
            }
            if (position == PlaceAdapter.this.selectedPosition) {
                this.selectIcon.setVisibility(0);
            } else {
                // 4 is View.INVISIBLE, so unselected rows keep the icon's space and stay aligned
                // with the selected row.
                this.selectIcon.setVisibility(4);
            }
        }
    }
}
