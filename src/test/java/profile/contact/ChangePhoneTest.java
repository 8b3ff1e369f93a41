package profile.contact;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.profile.editor.EditEmailPhoneActivity;
import com.belrazo.mepsdk.provision.InviteTest;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Contacts;
import com.belrazo.mepwl.Views;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.sdk.BinderSdkImpl;
import app.sdk.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The phone number: home -> profile button -> my profile -> the phone row's pencil -> a new number -> Continue ->
 *  the code sent to it -> the engine keeps the new number and the profile shows it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChangePhoneTest {
    @Test
    public void changedPhoneNumberIsKeptWithTheRightCode() {
        Store store = new BinderSdkImpl().store();
        AppRunner app = new AppRunner();
        Activity profile = Contacts.openProfile(app, app.signInAsDemo());
        app.save(profile);
        Contacts.tap(profile.findViewById(R.id.iv_phone_ed));
        Activity editor = app.follow(1, 3000);
        assertTrue("phone editor, got " + editor, editor instanceof EditEmailPhoneActivity);
        AppRunner.run(1000);
        InviteTest.type(editor.findViewById(R.id.epnv_phone_number), "2015550199");
        AppRunner.run(500);
        app.save(editor);
        Contacts.tap(editor.findViewById(R.id.btn_edit_email_continue));
        AppRunner.run(1500);
        app.save(editor);
        TextView subtitle = editor.findViewById(R.id.tv_verify_verification_code_subtitle);
        assertTrue("code page shown", subtitle != null && subtitle.isShown());
        assertTrue("the code went to the number: " + subtitle.getText(),
                subtitle.getText().toString().contains("201") && !subtitle.getText().toString().contains("email"));

        String code = store.getString("user-demo", Store.SELF, "verification_code");   // the text message's code
        assertNotNull("a code was sent", code);
        ViewGroup boxes = editor.findViewById(R.id.verify_code_view);
        for (int i = 0; i < boxes.getChildCount(); i++) {
            View box = boxes.getChildAt(i);
            assertTrue("code box shown", box.isShown() && box.isEnabled());
            ((EditText) box).setText(code.substring(i, i + 1));
        }
        for (int t = 0; !"+12015550199".equals(store.getString("user-demo", Store.SELF, "phone_number")) && t < 50; t++) AppRunner.run(100);
        assertEquals("+12015550199", store.getString("user-demo", Store.SELF, "phone_number"));
        for (int t = 0; !editor.isFinishing() && t < 30; t++) AppRunner.run(100);
        assertTrue("phone editor closed", editor.isFinishing());
        AppRunner.run(1500);
        app.save(profile);
        String shown = Views.text(profile.findViewById(R.id.int_profile_phone_group));
        assertTrue("profile shows the new number: " + shown, shown.replaceAll("[^0-9]", "").contains("2015550199"));
    }
}
