package com.belrazo.binder.ui.pageview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;

import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.annotation.pageview.layer.BackgroundLayer;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Conversations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tap a file on a conversation's FILES tab; the page viewer opens (no "file deleted" alert) and shows the image the engine keeps. */
@RunWith(RobolectricTestRunner.class)
public class PageViewTest {
    @Test
    public void tappedFileOpensItsPage() throws Exception {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();

        // the seed's conversation holding a picture
        Conversations.tap(Conversations.fileRow(Conversations.openFiles(app, home, "Site Survey"), "floor.png"));
        Activity pager = app.follow(1, 5000);
        assertTrue("page screen, got " + pager, pager instanceof PagerActivity);
        AppRunner.run(3000);
        app.save(pager);
        Intent over = shadowOf(pager).getNextStartedActivity();
        assertTrue("no alert over the page, got " + over, over == null || !over.getComponent().getClassName().equals(MXAlertDialog.class.getName()));

        // the page shows the image the engine keeps for the file
        BackgroundLayer page = Conversations.onScreen(pager, BackgroundLayer.class);
        assertNotNull("page on screen", page);
        assertTrue("page image shown", page.getDrawable() instanceof BitmapDrawable);
        String shown = shadowOf(((BitmapDrawable) page.getDrawable()).getBitmap()).getCreatedFromPath();
        assertTrue("shows the kept bytes, got " + shown, shown != null && shown.contains("engine-files") && shown.endsWith("floor.png"));
    }
}
