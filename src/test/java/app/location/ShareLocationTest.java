package app.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;

import static com.belrazo.mepwl.Views.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** In a conversation's Files tab, Add -> Location shows where the device is; Save posts that place to the
 *  conversation (the engine holds a location file). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareLocationTest {
    @Test
    public void savedLocationIsPostedToTheConversation() {
        // the device: location allowed, its GPS knows where it is
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.60621);
        here.setLongitude(-122.33207);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);

        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        AppRunner.run(2000);
        tap(row(home.findViewById(R.id.recyclerView_projects), "Project Kickoff"));
        Activity chat = app.follow(1, 5000);
        AppRunner.run(2000);
        tap(((TabLayout) chat.findViewById(R.id.tabs)).getTabAt(1).view);
        AppRunner.run(1500);
        tap(chat.findViewById(R.id.btn_add_file));
        AppRunner.run(1000);
        tap(row(chat.findViewById(R.id.add_file_recyclerView), chat.getString(R.string.Location)));
        Activity map = app.follow(1, 5000);
        String label = "";
        for (int t = 0; t < 20 && !label.contains("47.60621"); t++) {
            AppRunner.run(100);
            label = String.valueOf(((TextView) map.findViewById(R.id.tv_map_select_address)).getText());
        }
        app.save(map);
        assertTrue("the place shown: " + label, label.contains("47.60621, -122.33207"));
        // the nearby list's selected place (the first, where the device is) carries the tick mark
        View first = ((ListView) map.findViewById(R.id.map_poi_list)).getChildAt(0);
        assertTrue("the selected place is ticked", first != null && first.isShown()
                && first.findViewById(R.id.map_select_iv).isShown());

        Toolbar toolbar = map.findViewById(R.id.toolbar_map);
        assertEquals(map.getString(R.string.Location), String.valueOf(toolbar.getTitle()));
        assertTrue(toolbar.isShown() && toolbar.getMenu().findItem(R.id.menu_item_text).isVisible()
                && toolbar.getMenu().findItem(R.id.menu_item_text).isEnabled());
        toolbar.getMenu().performIdentifierAction(R.id.menu_item_text, 0);
        AppRunner.run(500);
        assertTrue("the map screen closes", map.isFinishing());
        ShadowActivity picked = shadowOf(map);
        shadowOf(chat).receiveResult(map.getIntent(), picked.getResultCode(), picked.getResultIntent());

        Store store = new BinderSdkImpl().store();
        List<String> geo = new ArrayList<>();
        for (int t = 0; t < 40 && geo.isEmpty(); t++) {
            AppRunner.run(250);
            for (String id : Lists.ids(store, "board-project", "files")) {
                if ("geo_location".equals(store.get("board-project", id, "file_type"))) geo.add(store.getString("board-project", id, "name"));
            }
        }
        app.save(chat);
        assertTrue("the conversation holds the place", !geo.isEmpty());
    }

    static void tap(View v) {
        assertNotNull(v);
        assertTrue("on screen: " + v, v.isShown());
        assertTrue("enabled: " + v, v.isEnabled());
        v.performClick();
    }
}
