/*
 * Shows meeting participants in a grid whose column width and count follow device type and
 * orientation, and turns some touches into a control tap for a registered listener. Touches on
 * both the root layout and the grid reach onTouch. A press on the root layout reports a tap at
 * once, while grid touches go through a gesture detector that reports flings and confirmed single
 * taps on empty grid space. Item clicks and long-press menus treat the invite entry specially and
 * hand real participants to the base fragment. setupGrid runs from onViewCreated, after
 * onCreateView has stored the root.
 */
package com.belrazo.binder.ui.meet.participant;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.core.view.GestureDetectorCompat;

import com.belrazo.binder.ui.common.GridSizes;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.meetsdk.MeetingParticipant;
import com.belrazo.mepsdk.R;
import app.binder.model.RosterParticipant;
import core.AppContext;

import java.util.List;

public class MeetControlFragment extends BaseParticipantFragment implements View.OnTouchListener {

    class GridGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Every fling reports a control tap, wherever it lands.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (controlListener != null) {
                controlListener.onControlTap();
            }

            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Only taps that hit no cell count, so taps on participants remain item clicks.
            if (gridView.pointToPosition((int) e.getX(), (int) e.getY()) == GridView.INVALID_POSITION) {
                if (controlListener != null) {
                    controlListener.onControlTap();
                }
            }

            return super.onSingleTapConfirmed(e);
        }
    }

    public interface ControlListener {

        public void onControlTap();
    }

    private GridView gridView;

    private ControlListener controlListener;

    /**
     * Built with the application context when the fragment object is created, before any view
     * exists.
     */
    GestureDetectorCompat gestureDetector = new GestureDetectorCompat(
            AppContext.getContext(),
            new GridGestureListener());

    private void setupGrid() {
        float scale = DimenUtil.getScale(AppContext.getContext());
        boolean isTablet = UiUtils.isTablet(AppContext.getContext());

        // Takes the first entry of the tablet or phone size table and scales it by the display
        // scale from DimenUtil.
        int columnWidth = (int) ((isTablet ? GridSizes.tabletSizes[0] : GridSizes.phoneSizes[0]) * scale);

        // listView comes from the base fragment, and this layout must supply a GridView there for
        // the cast to succeed.
        gridView = (GridView) listView;

        gridView.setColumnWidth(columnWidth);

        gridView.setOnTouchListener(this);
        gridView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

            @Override
            public void onCreateContextMenu(
                    ContextMenu menu,
                    View v,
                    ContextMenu.ContextMenuInfo menuInfo) {
                if (gridView == null) {
                    return;
                }

                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                int pos = info.position;

                RosterParticipant member = (RosterParticipant) gridView.getItemAtPosition(pos);

                // The invite placeholder and empty slots get no participant menu.
                if (member == null || member == ParticipantGridAdapter.inviteItem) {
                    return;
                }

                addParticipantMenuItems(menu, member, 13);
            }
        });

        gridView.setOnItemClickListener(MeetControlFragment.this);

        updateColumns(getResources().getConfiguration().orientation);
    }

    private void updateColumns(int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (gridView != null) {
                // Landscape takes its column count from a resource, and portrait always uses two.
                gridView.setNumColumns(getResources().getInteger(R.integer.row_grid_count));
            }
        } else {
            if (gridView != null) {
                gridView.setNumColumns(2);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateColumns(newConfig.orientation);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The invite entry opens the invite flow unless isAllMuted returns true. Any other item
        // goes to the base click handling.
        if (parent.getItemAtPosition(position) == ParticipantGridAdapter.inviteItem) {
            if (!isAllMuted()) {
                inviteMembers();
            }
        } else {
            super.onItemClick(parent, view, position, id);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.fragment_meet_control_layout) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // A down event on the root layout calls onFling directly, reporting a control tap
                // without waiting for a gesture to complete.
                new GridGestureListener().onFling(event, event, 0f, 0f);
            }
        } else {
            gestureDetector.onTouchEvent(event);
        }

        // Returning false leaves events unconsumed, so the grid still scrolls and delivers item
        // clicks.
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRootView.findViewById(R.id.fragment_meet_control_layout).setOnTouchListener(this);

        setupGrid();
    }

    public void setControlListener(ControlListener listener) {
        this.controlListener = listener;
    }

    @Override
    protected ParticipantListAdapter createAdapter() {
        return new ParticipantGridAdapter(getContext());
    }

    @Override
    public void showParticipants(List<MeetingParticipant> members) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in mRootView, which onViewCreated reads to find the root layout.
        mRootView = inflater.inflate(R.layout.fragment_meet_control, container, false);

        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
