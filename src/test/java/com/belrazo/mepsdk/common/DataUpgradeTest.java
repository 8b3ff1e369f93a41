package com.belrazo.mepsdk.common;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepwl.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.sdk.BinderSdkImpl;
import app.sdk.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The server still has to upgrade the demo user's data; after sign-in the app holds the user on the
 *  "Upgrading your data" screen until the server reports the upgrade done, then home is usable. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DataUpgradeTest {
    @Test
    public void upgradeScreenHoldsHomeUntilTheServerIsDone() {
        Store store = new BinderSdkImpl().store();
        store.set("user-demo", Store.SELF, "data_upgrade_pending", Boolean.TRUE);
        AppRunner app = new AppRunner();
        app.signInAsDemo();
        app.follow(1, 5000);

        DataUpgradingActivity gate = null;
        DashboardActivity home = null;
        for (Activity a : app.screens) {
            if (a instanceof DataUpgradingActivity) gate = (DataUpgradingActivity) a;
            if (a instanceof DashboardActivity) home = (DashboardActivity) a;
        }
        assertTrue("upgrade screen shown over home, screens: " + app.screens, gate != null && home != null);
        AppRunner.run(4000);
        assertFalse("engine finished the upgrade", store.getBoolean("user-demo", Store.SELF, "data_upgrade_pending"));
        assertTrue("upgrade screen closed", gate.isFinishing());
        AppRunner.run(1000);
        app.save(home);
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_projects).getVisibility());
        assertTrue(((RecyclerView) home.findViewById(R.id.recyclerView_projects)).getAdapter().getItemCount() >= 2);
    }
}
