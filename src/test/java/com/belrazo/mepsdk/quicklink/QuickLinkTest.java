package com.belrazo.mepsdk.quicklink;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.belrazo.mepwl.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.belrazo.mepwl.Views.withText;

/** The org's quick link (seed.json org tags) shows on home; tapping it opens the link in the
 *  app's quick-link browser. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuickLinkTest {
    @Test
    public void orgQuickLinkShowsOnHomeAndOpensItsPage() {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        AppRunner.run(2000);

        View link = withText(home.getWindow().getDecorView(), "Help Center");
        assertNotNull("home shows the quick link", link);
        while (!link.isClickable() && link.getParent() instanceof View) {
            link = (View) link.getParent();
        }
        link.performClick();
        Activity page = app.follow(1, 5000);
        assertTrue("quick-link browser, got " + page, page instanceof QuickLinkBrowser);
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://help.demo.localhost/", shadowOf(web).getLastLoadedUrl());
    }
}
