package com.belrazo.mepsdk.internal.dashboard;

import android.app.Activity;
import android.view.View;

import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.sdk.BinderSdkImpl;
import app.sdk.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Home rule: quick links are the org's "Quick_Links_Internal" tag; an org without it shows no quick-link widget. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeWithoutQuickLinksTest {
    @Test
    public void orgWithoutQuickLinksShowsNoQuickLinkWidget() {
        new BinderSdkImpl().store().set("org-demo", Store.SELF, "group_tags", "{}");
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        AppRunner.run(2000);
        app.save(home);
        assertTrue("home screen, got " + home, home instanceof DashboardActivity);
        assertEquals(View.GONE, home.findViewById(R.id.recyclerView_quick_links).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.tv_quick_links).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_projects).getVisibility());
    }
}
