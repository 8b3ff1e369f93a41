package support;

import android.app.Activity;
import android.widget.EditText;

import com.belrazo.mepsdk.support.SupportActivity;
import com.google.android.material.tabs.TabLayout;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import app.sdk.BinderSdkImpl;
import app.sdk.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 61: a client's "contact support" on the Account tab of home (the org has a support address in
 *  seed.json) sends the typed question to support; the engine holds it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactSupportTest {
    @Test
    public void questionTypedInTheSupportFormReachesSupport() {
        AppRunner app = new AppRunner();
        app.launch(com.belrazo.mepwl.splash.SplashActivity.class, null);
        app.agree();
        Activity welcome = app.follow(3, 5000);
        tap(welcome.findViewById(R.id.btn_login));
        AppRunner.signIn(app.follow(1, 3000), "cleo@example.com", "Cleo1234");
        Activity home = app.follow(3, 10000);
        AppRunner.run(1000);
        TabLayout tabs = home.findViewById(R.id.tab_layout);
        tap(tabs.getTabAt(tabs.getTabCount() - 1).view);
        AppRunner.run(1000);
        tap(home.findViewById(R.id.profile_contact_support));
        Activity support = app.follow(1, 3000);
        assertTrue("support form, got " + support, support instanceof SupportActivity);

        tap(support.findViewById(R.id.support_category_question));
        ((EditText) support.findViewById(R.id.edit_contact_support_details)).setText("How do I export a chat?");
        assertEquals(support.getString(R.string.Contact_Support), String.valueOf(((androidx.appcompat.widget.Toolbar) support.findViewById(R.id.toolbar_contact_support)).getTitle()));
        tap(support.findViewById(R.id.iv_action));
        for (int t = 0; !support.isFinishing() && t < 20; t++) AppRunner.run(100);
        assertTrue("the form closes once sent", support.isFinishing());

        Store store = new BinderSdkImpl().store();
        List<String> received = new ArrayList<>();
        for (String id : store.itemIds("support_inbox", "feedback")) {
            received.add(store.getString("support_inbox", id, "message"));
        }
        assertTrue("support received " + received, received.toString().contains("How do I export a chat?"));
    }

    static void tap(android.view.View v) {
        assertTrue("on screen: " + v, v != null && v.isShown());
        assertTrue("enabled: " + v, v.isEnabled());
        v.performClick();
    }
}
