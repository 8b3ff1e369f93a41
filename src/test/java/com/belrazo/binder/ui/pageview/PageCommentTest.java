package com.belrazo.binder.ui.pageview;

import android.app.Activity;

import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Conversations;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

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
import static org.junit.Assert.assertTrue;

/** Job 22: a long press on a page opens the comment composer; the sent text becomes a position comment on the page. */
@RunWith(RobolectricTestRunner.class)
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
        ((EditText) composer.findViewById(R.id.et_input)).setText("Move this wall");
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
        PositionCommentLayer markers = Conversations.onScreen(pager, PositionCommentLayer.class);
        assertEquals("marker on the page", 1, markers.getChildCount());
    }
}
