package com.belrazo.mepsdk.internal.dashboard;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.belrazo.mepwl.Views.text;
import static com.belrazo.mepwl.Views.withText;

/** Job 14: after sign-in the home screen lists the demo user's conversations (seeded in the stand-in engine). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {
    @Test
    public void homeShowsTheUsersConversations() {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        assertTrue("home screen, got " + home, home instanceof DashboardActivity);
        AppRunner.run(2000);
        app.save(home);
        RecyclerView list = home.findViewById(R.id.recyclerView_projects);
        for (int t = 0; list.getAdapter().getItemCount() < 2 && t < 50; t++) AppRunner.run(100);
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_projects).getVisibility());
        assertTrue("binders listed: " + list.getAdapter().getItemCount(), list.getAdapter().getItemCount() >= 2);
        String shown = text(list);
        assertTrue("rows show: " + shown, shown.contains("Welcome to Demo Org") && shown.contains("Project Kickoff"));
        TextView group = withText(home.findViewById(R.id.recyclerView_conversations), "General");
        assertTrue("group conversation's name on screen", group != null && group.getGlobalVisibleRect(new Rect()));
        // nothing unread in the seed: no badge shows a count; the sign-in's progress box is gone
        for (RecyclerView rows : new RecyclerView[] {list, home.findViewById(R.id.recyclerView_conversations)}) {
            for (int i = 0; i < rows.getChildCount(); i++) {
                assertTrue("badge shown: " + text(rows.getChildAt(i)), !rows.getChildAt(i).findViewById(R.id.tv_unread_count).isShown());
            }
        }
        for (Activity done : app.screens) { // Android destroys the screens that finished (the sign-in screen)
            if (done.isFinishing() && !done.isDestroyed()) InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(done);
        }
        Dialog box = ShadowDialog.getLatestDialog();
        assertTrue("progress box showing", box == null || !box.isShowing());
    }
}
