package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Row of dots for a horizontally paged list; the current page's dot is filled.
 */
public class HorizontalPagingIndicator extends View {

    private int pages;
    private int current;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public HorizontalPagingIndicator(Context context) {
        this(context, null);
    }

    public HorizontalPagingIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPageInfo(int pages, int current) {
        this.pages = pages;
        this.current = current;
        invalidate();
    }

    public void setPages(int pages, int current) {
        setPageInfo(pages, current);
    }

    /**
     * Follows the first visible item of the list as the current page.
     */
    public void attachToRecyclerView(RecyclerView recyclerView) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                if (rv.getLayoutManager() instanceof LinearLayoutManager) {
                    int pos = ((LinearLayoutManager) rv.getLayoutManager()).findFirstVisibleItemPosition();
                    if (pos >= 0 && pos != current) {
                        setPageInfo(pages, Math.min(pos, Math.max(0, pages - 1)));
                    }
                }
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pages <= 1) {
            return;
        }
        float r = getResources().getDisplayMetrics().density * 3;
        float gap = r * 4;
        float start = (getWidth() - gap * (pages - 1)) / 2f;
        float cy = getHeight() / 2f;
        for (int i = 0; i < pages; i++) {
            paint.setColor(i == current ? 0xFF616161 : 0xFFBDBDBD);
            canvas.drawCircle(start + i * gap, cy, r, paint);
        }
    }
}
