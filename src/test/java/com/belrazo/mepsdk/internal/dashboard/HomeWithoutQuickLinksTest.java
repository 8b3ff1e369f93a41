package com.belrazo.mepsdk.internal.dashboard;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.sdk.BinderSdkImpl;
import app.sdk.Store;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Home rule: quick links are the org's "Quick_Links_Internal" tag; an org without it shows no quick-link widget.
 *  An org with a colored logo (its "Main_Color_Rectangle_Logo" tag) shows the logo the engine downloads. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeWithoutQuickLinksTest {
    @Test
    public void orgWithoutQuickLinksShowsNoQuickLinkWidget() throws Exception {
        new BinderSdkImpl().store().set("org-demo", Store.SELF, "group_tags", "{\"Main_Color_Rectangle_Logo\": \"1\"}");
        File logo = File.createTempFile("org-logo", ".png");
        try (FileOutputStream out = new FileOutputStream(logo)) {
            Bitmap.createBitmap(150, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        new BinderSdkImpl().store().set("org-demo", Store.SELF, "branding_main_color_rectangle_logo_path", logo.getPath());
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        AppRunner.run(2000);
        app.save(home);
        assertTrue("home screen, got " + home, home instanceof DashboardActivity);
        assertEquals(View.GONE, home.findViewById(R.id.recyclerView_quick_links).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.tv_quick_links).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_projects).getVisibility());
        Bitmap shown = ((BitmapDrawable) ((ImageView) home.findViewById(R.id.iv_logo_expand)).getDrawable()).getBitmap();
        assertEquals("org's logo on home", "150x50", shown.getWidth() + "x" + shown.getHeight());
    }
}
