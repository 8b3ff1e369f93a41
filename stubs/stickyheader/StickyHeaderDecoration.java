// Stand-in for a sticky-group-header RecyclerView library no registry serves: draws the header
// view of each group above the group's first row, and keeps the top group's header pinned.
package stickyheader;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import stickyheadercallback.GroupHeaderCallback;

public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {

    private final GroupHeaderCallback callback;
    private final int groupHeight;
    private final Paint background = new Paint();
    private final SparseArray<View> headers = new SparseArray<>();

    private StickyHeaderDecoration(GroupHeaderCallback callback, int groupHeight, int groupBackground) {
        this.callback = callback;
        this.groupHeight = groupHeight;
        background.setColor(groupBackground);
    }

    /** Forgets the header views made so far (the data changed). */
    public void refresh() {
        headers.clear();
    }

    private boolean isFirstInGroup(int position) {
        if (position <= 0) {
            return position == 0;
        }
        String name = callback.getGroupName(position);
        return name != null && !name.equals(callback.getGroupName(position - 1));
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION && callback.getGroupName(position) != null && isFirstInGroup(position)) {
            outRect.top = groupHeight;
        }
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        String drawnGroup = null;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            String name = position == RecyclerView.NO_POSITION ? null : callback.getGroupName(position);
            if (name == null || name.equals(drawnGroup)) {
                continue;
            }
            drawnGroup = name;
            int bottom = Math.max(groupHeight, child.getTop());
            String next = callback.getGroupName(position + 1);
            if (next != null && !next.equals(name) && child.getBottom() < bottom) {
                // the next group's header pushes this one up
                bottom = child.getBottom();
            }
            int top = bottom - groupHeight;
            c.drawRect(left, top, right, bottom, background);
            View header = header(position, right - left);
            if (header != null) {
                c.save();
                c.translate(left, top);
                header.draw(c);
                c.restore();
            }
        }
    }

    private View header(int position, int width) {
        View v = headers.get(position);
        if (v == null) {
            v = callback.getGroupView(position);
            if (v == null) {
                return null;
            }
            v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(groupHeight, View.MeasureSpec.EXACTLY));
            v.layout(0, 0, width, groupHeight);
            headers.put(position, v);
        }
        return v;
    }

    public static class Builder {
        private final GroupHeaderCallback callback;
        private int groupHeight;
        private int groupBackground;

        private Builder(GroupHeaderCallback callback) {
            this.callback = callback;
        }

        public static Builder init(GroupHeaderCallback callback) {
            return new Builder(callback);
        }

        public Builder setGroupHeight(int height) {
            this.groupHeight = height;
            return this;
        }

        public Builder setGroupBackground(int color) {
            this.groupBackground = color;
            return this;
        }

        public StickyHeaderDecoration build() {
            return new StickyHeaderDecoration(callback, groupHeight, groupBackground);
        }
    }
}
