package support;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.startup.InitializationProvider;

import com.belrazo.mepsdk.support.SupportActivity;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Contacts;
import com.belrazo.mepwl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.sdk.BinderSdkImpl;
import app.sdk.Store;
import app.sdk.handlers.SupportHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The welcome screen's "Contact us" (offered where the org lets no client sign up: Acme, the portal
 *  used last) and a client's "contact support" on the account page send the typed message to support;
 *  the engine holds it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactSupportTest {
    @Test
    public void questionTypedInTheSupportFormReachesSupport() {
        // what the library's startup provider does on a device: the app learns when it is in the foreground
        Robolectric.setupContentProvider(InitializationProvider.class);
        AppRunner app = new AppRunner();
        app.launch(com.belrazo.mepwl.splash.SplashActivity.class, null);
        app.agree();
        Activity welcome = app.follow(3, 5000);
        tap(welcome.findViewById(R.id.btn_login));
        AppRunner.signIn(app.follow(1, 3000), "acme.localhost", "kira@example.com", "Kira1234");
        Activity account = Contacts.openAccount(app, app.follow(3, 10000));
        tap(account.findViewById(R.id.profile_logout));
        AppRunner.run(300);
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // the welcome screen of Acme, the portal used last: Contact us in place of Sign Up
        welcome = app.follow(2, 5000);
        View contactUs = welcome.findViewById(R.id.btn_contact_us);
        for (int t = 0; t < 50 && !contactUs.isShown(); t++) AppRunner.run(100);
        app.save(welcome);
        assertFalse("Acme lets no client sign up", welcome.findViewById(R.id.unlocking_signup).isShown());
        tap(contactUs);
        Activity contact = app.follow(1, 3000);
        AppRunner.run(500);
        ((EditText) contact.findViewById(R.id.et_contact_us_name)).setText("Paul Prospect");
        ((EditText) contact.findViewById(R.id.et_contact_us_email)).setText("paul@example.com");
        ((EditText) contact.findViewById(R.id.et_contact_us_message)).setText("Can Acme open an account for me?");
        app.save(contact);
        tap(contact.findViewById(R.id.btn_contact_us_send));
        for (int t = 0; !contact.isFinishing() && t < 20; t++) AppRunner.run(100);
        assertTrue("the form closes once sent", contact.isFinishing());
        Store store = new BinderSdkImpl().store();
        List<String> received = new ArrayList<>();
        for (String id : store.itemIds(SupportHandler.INBOX, "contact_us")) {
            received.add(store.getString(SupportHandler.INBOX, id, "email") + ": " + store.getString(SupportHandler.INBOX, id, "message"));
        }
        assertTrue("support received " + received, received.contains("paul@example.com: Can Acme open an account for me?"));

        // back on the welcome screen the client logs in again and asks support from the account page
        app.screens.add(welcome);
        tap(welcome.findViewById(R.id.btn_login));
        AppRunner.signIn(app.follow(1, 3000), "acme.localhost", "kira@example.com", "Kira1234");
        account = Contacts.openAccount(app, app.follow(3, 10000));
        tap(account.findViewById(R.id.profile_contact_support));
        Activity support = app.follow(1, 3000);
        assertTrue("support form, got " + support, support instanceof SupportActivity);

        tap(support.findViewById(R.id.support_category_question));
        ((EditText) support.findViewById(R.id.edit_contact_support_details)).setText("How do I export a chat?");
        assertEquals(support.getString(R.string.Contact_Support), String.valueOf(((androidx.appcompat.widget.Toolbar) support.findViewById(R.id.toolbar_contact_support)).getTitle()));
        tap(support.findViewById(R.id.iv_action));
        for (int t = 0; !support.isFinishing() && t < 20; t++) AppRunner.run(100);
        assertTrue("the form closes once sent", support.isFinishing());

        received.clear();
        for (String id : store.itemIds("support_inbox", "feedback")) {
            received.add(store.getString("support_inbox", id, "message"));
        }
        assertTrue("support received " + received, received.toString().contains("How do I export a chat?"));

        // the screen turns (is recreated) while a question is being sent: the form still closes once sent
        ActivityController<SupportActivity> turned = Robolectric.buildActivity(SupportActivity.class, support.getIntent()).setup();
        AppRunner.run(1000);
        tap(turned.get().findViewById(R.id.support_category_question));
        ((EditText) turned.get().findViewById(R.id.edit_contact_support_details)).setText("Can I pin a chat?");
        tap(turned.get().findViewById(R.id.iv_action));
        turned.recreate();
        for (int t = 0; !turned.get().isFinishing() && t < 20; t++) AppRunner.run(100);
        assertTrue("the turned form closes once sent", turned.get().isFinishing());
    }

    static void tap(android.view.View v) {
        assertTrue("on screen: " + v, v != null && v.isShown());
        assertTrue("enabled: " + v, v.isEnabled());
        v.performClick();
    }
}
