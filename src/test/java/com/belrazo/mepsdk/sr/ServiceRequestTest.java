package com.belrazo.mepsdk.sr;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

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
import static org.robolectric.Shadows.shadowOf;

/** Home's service requests -> the list -> "+" -> the org's only request type (seed.json) is chosen, a title
 *  and a description -> Submit; the engine holds the request, the list shows it with its type, and it opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServiceRequestTest {
    @Test
    public void submittedRequestIsListedAndOpens() {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        AppRunner.run(2000);
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_service_requests).getVisibility());
        home.findViewById(R.id.sr_channel_layout).performClick();
        Activity list = app.follow(1, 5000);
        assertTrue("service request list, got " + list, list instanceof SRListActivity);
        assertEquals(list.getString(R.string.Service_Requests), String.valueOf(((Toolbar) list.findViewById(R.id.toolbar)).getTitle()));

        list.findViewById(R.id.sr_create_fab).performClick();
        Activity form = app.follow(1, 3000);
        AppRunner.run(1000);
        assertEquals("IT Support", ((TextView) form.findViewById(R.id.et_sr_types)).getText().toString());
        ((EditText) form.findViewById(R.id.et_sr_title)).setText("Printer broken");
        ((EditText) form.findViewById(R.id.et_sr_desc)).setText("Third floor printer jams");
        shadowOf(form).clickMenuItem(R.id.menu_item_sr_submit);
        AppRunner.run(2000);
        assertTrue("form closed", form.isFinishing());
        Store store = new BinderSdkImpl().store();
        String request = null;
        for (String board : store.objectIds("board")) {
            if (store.getBoolean(board, Store.SELF, "is_sr")) request = board;
        }
        assertEquals("Printer broken", store.getString(request, Store.SELF, "name"));

        app.save(list);
        RecyclerView rows = list.findViewById(R.id.sr_recyclerview);
        // sort -> the Submit date row applies that order and closes the sheet
        list.findViewById(R.id.sr_sort).performClick();
        android.app.Dialog sort = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        sort.findViewById(R.id.menu_submit_date_layout).performClick();
        AppRunner.run(500);
        assertTrue("sort sheet closed by the Submit date row", !sort.isShowing());
        View row = row(rows, "Printer broken");
        assertTrue("row shows its type: " + texts(row), texts(row).contains("IT Support"));
        row.performClick();
        Activity detail = app.follow(1, 5000);
        AppRunner.run(2000);
        app.save(detail);
        assertEquals("the code names no title, so not the app's name either", "", com.belrazo.mepwl.Views.title(detail.findViewById(R.id.toolbar)));
        assertTrue("detail shows: " + texts(detail.getWindow().getDecorView()),
                texts(detail.getWindow().getDecorView()).contains("Third floor printer jams"));
    }

    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(name)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name + " in " + texts(list));
    }

    private static String texts(View v) {
        StringBuilder out = new StringBuilder();
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(texts(((ViewGroup) v).getChildAt(i)));
        return out.toString();
    }
}
