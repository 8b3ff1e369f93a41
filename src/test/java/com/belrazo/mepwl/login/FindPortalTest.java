package com.belrazo.mepwl.login;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.sdk.BinderSdkImpl;
import app.sdk.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** An unknown portal on the sign-in screen's portal page shows its inline message alone; then "find my
 *  portal" from that page: email, code, the orgs found, sign in there. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FindPortalTest {
    @Test
    public void findPortalByEmailOpensItsSignIn() {
        Store store = new BinderSdkImpl().store();
        AppRunner app = new AppRunner();
        Activity login = app.openSignIn();
        // a portal that does not exist: its inline message alone, no dialog over it
        ((EditText) login.findViewById(R.id.login_site_name)).setText("lost-harbor-42.localhost");
        View go = login.findViewById(R.id.login_continue);
        assertTrue("Continue can't be tapped", go.isShown() && go.isEnabled());
        go.performClick();
        AppRunner.run(1500);
        app.save(login);
        TextView notFound = login.findViewById(R.id.tv_url_error_msg);
        assertTrue("inline message shown", notFound.isShown());
        assertEquals("Portal URL not found", notFound.getText().toString());
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertFalse("no dialog over the message", dialog != null && dialog.isShowing());
        View help = login.findViewById(R.id.tv_portal_url_help);
        assertTrue("help link can't be tapped", help.isShown() && help.isEnabled());
        help.performClick();
        Activity portal = app.follow(1, 3000);
        assertTrue("portal help screen, got " + portal, portal instanceof PortalUrlHelpActivity);
        ((EditText) portal.findViewById(R.id.et_retrieve_portal_url_email)).setText("demo@example.com");
        View next = portal.findViewById(R.id.btn_retrieve_portal_url_continue);
        assertTrue("Continue can't be tapped", next.isShown() && next.isEnabled());
        next.performClick();
        AppRunner.run(1000);
        String code = store.getString("code:demo@example.com", Store.SELF, "verification_code");
        assertNotNull("no code sent", code);
        ViewGroup boxes = portal.findViewById(R.id.verify_code_view);
        for (int i = 0; i < boxes.getChildCount(); i++) {
            ((EditText) boxes.getChildAt(i)).setText(code.substring(i, i + 1));
        }
        AppRunner.run(2500);
        app.save(portal);
        RecyclerView portals = portal.findViewById(R.id.rv_portals);
        assertEquals(1, portals.getAdapter().getItemCount());
        View row = portals.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("demo.localhost", ((TextView) row.findViewById(R.id.tv_subtitle)).getText().toString());
        com.belrazo.mepwl.Contacts.tap(row);
        Activity signIn = app.follow(1, 3000);
        assertTrue("sign-in screen, got " + signIn, signIn instanceof OnBoardingActivity);
        assertEquals("demo.localhost", ((EditText) signIn.findViewById(R.id.login_site_name)).getText().toString());
        // the found portal's sign-in goes on to its password page
        AppRunner.signIn(signIn, "demo.localhost", "demo@example.com", "Demo1234");
        Activity home = app.follow(3, 10000);
        assertTrue("home screen, got " + home, home instanceof DashboardActivity);
    }
}
