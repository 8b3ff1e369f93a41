package com.belrazo.binder.ui.pageview;

import android.app.Activity;

import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Conversations;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.content.Intent;
import android.view.View;
import com.belrazo.mepwl.Views;

import com.belrazo.binder.ui.annotation.pageview.layer.PositionCommentLayer;
import com.belrazo.binder.ui.page.image.ImagePageContainer;

import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static com.belrazo.mepwl.Views.withText;
import static org.junit.Assert.assertTrue;

/** A long press on a page opens the comment composer; the sent text becomes a position comment on the page,
 *  whose marker the page then shows and which opens the comment's thread. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class PageCommentTest {
    @Test
    public void longPressOnPageMakesComment() throws Exception {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();

        // the seed's conversation holding a picture
        Conversations.tap(Conversations.fileRow(Conversations.openFiles(app, home, "Site Survey"), "floor.png"));
        Activity pager = app.follow(1, 5000);
        assertTrue("page screen, got " + pager, pager instanceof PagerActivity);
        AppRunner.run(3000);

        // a long press on the page opens the composer of a comment at that point
        ImagePageContainer page = Conversations.onScreen(pager, ImagePageContainer.class);
        assertNotNull("page on screen", page);
        float x = page.getWidth() / 2f, y = page.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        AppRunner.run(1500);
        page.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        Activity composer = app.follow(1, 5000);
        AppRunner.run(1000);
        EditText input = composer.findViewById(R.id.et_input);
        assertTrue("comment field on screen", input.isShown() && input.isEnabled());
        input.setText("Move this wall");
        Conversations.tap(composer.findViewById(R.id.btn_send));
        AppRunner.run(2000);
        app.save(composer);

        // the engine holds the comment at a point of the page, and the page shows its marker
        Store store = new BinderSdkImpl().store();
        String boardId = "board-site";
        String comment = null;
        for (String id : Lists.ids(store, boardId, "page_position_comments")) comment = id;
        assertNotNull("comment made", comment);
        assertEquals("Move this wall", store.getString(boardId, comment, "text"));

        // the window goes on as the new comment's thread: its number as title and the comment, no placeholder text
        androidx.appcompat.widget.Toolbar bar = composer.findViewById(R.id.toolbar_flow_detail);
        assertEquals("1", String.valueOf(bar.getTitle()));
        assertNotNull("comment shown", withText(composer.getWindow().getDecorView(), "Move this wall"));
        assertNull("no placeholder", withText(composer.getWindow().getDecorView(), "Name and time"));

        // a reply sent in that window: the engine keeps it in the comment's thread, and the window lists it at once
        OpenPageCommentTest.reply(app, composer, store, boardId);

        // back to the page (the toolbar's back arrow): it shows the comment's marker, which opens its thread
        Conversations.tap(Views.find(bar, android.widget.ImageButton.class));
        AppRunner.run(1500);
        assertTrue("comment window closed", composer.isFinishing());
        app.save(pager);
        PositionCommentLayer markers = Conversations.onScreen(pager, PositionCommentLayer.class);
        assertEquals("one marker on the page", 1, markers.getChildCount());
        View marker = markers.getChildAt(0);
        assertEquals("the comment's marker", "Position1", String.valueOf(marker.getContentDescription()));
        assertTrue("marker shown", marker.isShown() && marker.isEnabled());
        t = SystemClock.uptimeMillis();
        marker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        marker.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        AppRunner.run(1000);
        Intent open = shadowOf(pager).getNextStartedActivity();
        assertNotNull("the marker opens the thread", open);
        Activity thread = app.launch(Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open);
        AppRunner.run(2000);
        app.save(thread);
        assertNotNull("thread shows the comment", withText(thread.getWindow().getDecorView(), "Move this wall"));
    }
}
