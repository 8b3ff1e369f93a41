package calendar.presenter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView holder base that routes a click on the whole item row to onItemClick with the
 * holder's adapter position, which can be RecyclerView.NO_POSITION if the item is being removed.
 * Subclasses render data through bind.
 */
public abstract class MeetItemViewHolder extends RecyclerView.ViewHolder {

    public MeetItemViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(v, getAdapterPosition());
            }
        });
    }

    public abstract void onItemClick(View view, int position);
    public abstract void bind(Object item, int status, int position);
}
