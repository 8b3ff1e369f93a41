package com.belrazo.binder.ui.pageview;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.belrazo.binder.ui.annotation.pageview.layer.PositionCommentLayer;
import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Conversations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.belrazo.mepwl.Views.withText;

/** A tap on a page's comment marker opens the comment's thread; a reply is kept and listed there. */
@RunWith(RobolectricTestRunner.class)
public class OpenPageCommentTest {
    @Test
    public void replyToPageComment() throws Exception {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();

        // the seed's conversation: files screen -> a picture whose page has one position comment -> its marker
        String boardId = "board-site";
        Store store = new BinderSdkImpl().store();
        Conversations.tap(Conversations.fileRow(Conversations.openFiles(app, home, "Site Survey"), "plan.png"));
        Activity pager = app.follow(1, 5000);
        assertTrue("page screen, got " + pager, pager instanceof PagerActivity);
        AppRunner.run(3000);
        PositionCommentLayer markers = Conversations.onScreen(pager, PositionCommentLayer.class);
        assertEquals("marker on the page", 1, markers.getChildCount());

        // the user first nudges the marker (a drag); a later tap with a finger's slight jitter is still a tap
        drag(markers.getChildAt(0), 40);
        AppRunner.run(1000);
        assertEquals("marker on the page after the drag", 1, markers.getChildCount());

        // a tap on the marker opens the comment's thread
        View marker = markers.getChildAt(0);
        long t = SystemClock.uptimeMillis();
        marker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        marker.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 6, 5, 0));
        marker.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 6, 5, 0));
        Activity thread = app.follow(1, 5000);
        AppRunner.run(2000);
        assertNotNull("comment shown", withText(thread.getWindow().getDecorView(), "Move this wall"));

        reply(app, thread, store, boardId);
        assertEquals("no second marker", 1, Lists.ids(store, boardId, "page_position_comments").size());
    }

    /** The user's finger moves the marker by the given distance in two steps and lifts. */
    static void drag(View marker, int by) {
        long t = SystemClock.uptimeMillis();
        marker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        marker.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 5 + by / 2, 5 + by / 2, 0));
        marker.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 5 + by, 5 + by, 0));
        marker.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 5 + by, 5 + by, 0));
    }

    /** A reply sent in a comment's thread window: the engine keeps it in the comment's thread and the window lists it. */
    static void reply(AppRunner app, Activity thread, Store store, String boardId) {
        EditText input = thread.findViewById(R.id.et_input);
        assertTrue("reply field on screen", input.isShown() && input.isEnabled());
        input.setText("Will do");
        Conversations.tap(thread.findViewById(R.id.btn_send));
        AppRunner.run(2000);
        app.save(thread);
        String reply = null;
        for (String id : Lists.ids(store, boardId, "page_comment_replies")) reply = id;
        assertNotNull("reply kept", reply);
        assertEquals("Will do", store.getString(boardId, reply, "text"));
        assertNotNull("reply listed", withText(thread.getWindow().getDecorView(), "Will do"));
    }
}
