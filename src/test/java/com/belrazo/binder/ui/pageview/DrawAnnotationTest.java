package com.belrazo.binder.ui.pageview;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.belrazo.binder.ui.annotation.pageview.AnnotationView;
import com.belrazo.binder.ui.page.image.ImagePageContainer;
import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Conversations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Annotate a page: annotation tools -> pen -> a drag on the page draws a stroke the engine keeps and the page shows;
 * the eraser deletes it again. (The picture tool is not among the viewer's default tools, and the viewer offers no
 * button that changes them: no user reaches it there.) */
@RunWith(RobolectricTestRunner.class)
public class DrawAnnotationTest {
    @Test
    public void penStrokeBecomesPageElement() throws Exception {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();

        // the seed's conversation holding a picture
        Conversations.tap(Conversations.fileRow(Conversations.openFiles(app, home, "Site Survey"), "floor.png"));
        Activity pager = app.follow(1, 5000);
        assertTrue("page screen, got " + pager, pager instanceof PagerActivity);
        AppRunner.run(3000);

        // a tap on the page shows its toolbar -> annotate -> pen -> drag across the page
        ImagePageContainer page = Conversations.onScreen(pager, ImagePageContainer.class);
        assertNotNull("page on screen", page);
        float x = page.getWidth() / 2f, y = page.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        View annotate = pager.findViewById(R.id.page_annotation);
        for (int i = 0; i < 20 && !annotate.isShown(); i++) AppRunner.run(100);
        Conversations.tap(annotate);
        AppRunner.run(500);
        Conversations.tap(tool(pager, R.id.annotation_draw));
        AppRunner.run(500);
        t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x - 40, y - 20, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + 40, y + 20, 0));
        AppRunner.run(2000);
        app.save(pager);

        // the engine holds the stroke as an element of the page, and the page shows it under the engine's id
        Store store = new BinderSdkImpl().store();
        String boardId = "board-site";
        String element = null;
        for (String id : Lists.ids(store, boardId, "elements")) element = id;
        assertNotNull("element made", element);
        String svg = store.getString(boardId, element, "svg_tag");
        assertTrue("a path, got " + svg, svg != null && svg.startsWith("<path d=\"M"));
        AnnotationView annotations = Conversations.onScreen(pager, AnnotationView.class);
        annotations.selectElement(element);
        assertTrue("page shows the element", annotations.hasSelection());

        // eraser -> a tap on the stroke deletes it: the engine drops it, and so does the page
        Conversations.tap(tool(pager, R.id.annotation_eraser));
        AppRunner.run(500);
        t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        AppRunner.run(2000);
        assertFalse("engine dropped the element", Lists.ids(store, boardId, "elements").contains(element));
        annotations.selectElement(element);
        assertFalse("page dropped the element", annotations.hasSelection());
    }

    /** A tool of the tool list, which the selected tool's button opens when it is closed. */
    private static View tool(Activity pager, int id) {
        if (!pager.findViewById(id).isShown()) {
            Conversations.tap(pager.findViewById(R.id.page_detail_selected_tool));
            AppRunner.run(500);
        }
        return pager.findViewById(id);
    }
}
