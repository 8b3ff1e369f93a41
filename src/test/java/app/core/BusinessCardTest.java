package app.core;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.contact.ContactsActivity;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.integration.MoxoSchemeActivity;
import com.belrazo.mepwl.invitation.BusinessCardActivity;
import com.belrazo.qrscanner.QRScannerActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import app.callback.ProfileInteractorImpl;
import app.sdk.BinderSdkImpl;
import app.sdk.Store;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.belrazo.mepwl.Views.find;

/** Job 44: on the client invite screen the user opens "QR code" and sees his code (ZXing-made from his QR
 *  token); on his profile he scans Ann's code with the camera, her card opens and "Connect" opens a
 *  conversation with her. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BusinessCardTest {
    @Test
    public void myQrShowsAndScanningConnects() throws Exception {
        Store store = new BinderSdkImpl().store();
        // The engine: demo's role lets him invite clients; the org offers scanning; Ann has shown her card.
        store.set("user-demo", Store.SELF, "role",
                "{\"chat\":{\"can_start_chat\":true,\"can_invite_from_contact\":true},\"relation\":{\"can_add_local_user\":true}}");
        store.set("org-demo", Store.SELF, "is_scan_enabled", Boolean.TRUE);
        java.util.Map<String, Object> annToken = store.create("qr-ann", Store.SELF, "qr_token");
        annToken.put("user_id", "user-ann");
        annToken.put("org_id", "org-demo");
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        Activity contacts = app.launch(ContactsActivity.class, ContactsActivity.createIntent(home));
        contacts.findViewById(R.id.menu_contacts_plus).performClick();
        AppRunner.run(500);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView menu = find(popup.getContentView(), ListView.class);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) menu.getAdapter().getItem(i)).getItemId() == R.id.menu_invite_client) {
                menu.performItemClick(null, i, 0);
            }
        }
        Activity index = app.follow(1, 3000);                      // invite screen: link (READ_APP_CONFIG), QR code
        TextView link = index.findViewById(R.id.tv_invite_link);
        for (int t = 0; !link.getText().toString().startsWith("https://") && t < 50; t++) AppRunner.run(100);
        app.save(index);
        assertTrue("invite link shown: " + link.getText(),
                link.getText().toString().startsWith("https://demo.localhost/groupjoin?action=invite&token="));
        index.findViewById(R.id.card_share_qr_code).performClick();
        Activity quick = app.follow(1, 3000);
        ImageView qr = quick.findViewById(R.id.quick_connect_qr_code_image);
        for (int t = 0; !(qr.getDrawable() instanceof BitmapDrawable) && t < 50; t++) AppRunner.run(100);
        app.save(quick);
        Bitmap bm = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] px = new int[bm.getWidth() * bm.getHeight()];
        bm.getPixels(px, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
        String shown = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bm.getWidth(), bm.getHeight(), px)))).getText();
        String myToken = store.getString("user-demo", Store.SELF, "qr_token");
        assertTrue("my QR code carries my token: " + shown, myToken != null && shown.endsWith("token=" + myToken));

        Activity profile = app.launch(ProfileDetailsActivity.class,
                ProfileDetailsActivity.createExternalIntent(home, ProfileInteractorImpl.getInstance().getBinderInfo()));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
        profile.findViewById(R.id.ext_profile_scan).performClick();
        AppRunner.run(1000);
        ShadowActivity.IntentForResult started = shadowOf(profile).getNextStartedActivityForResult();
        shadowOf(profile).getNextStartedActivity();                // (the same start, as the plain queue holds it)
        QRScannerActivity scanner = app.launch(QRScannerActivity.class, started.intent);
        // The camera sees Ann's code: a frame whose luminance plane is a ZXing-made code of her link.
        Camera camera = Camera.open();
        Camera.Size size = camera.getParameters().getPreviewSize();
        String annLink = shown.replace("token=" + myToken, "token=qr-ann");
        int side = Math.min(size.width, size.height);
        BitMatrix code = new QRCodeWriter().encode(annLink, BarcodeFormat.QR_CODE, side, side);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                frame[y * size.width + x] = (byte) (x < side && y < side && code.get(x, y) ? 0 : 255);
            }
        }
        scanner.onPreviewFrame(frame, camera);
        assertTrue("scanner closes with the code", scanner.isFinishing());
        shadowOf(profile).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        AppRunner.run(1000);
        Intent scanned = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        app.launch(MoxoSchemeActivity.class, scanned);
        Activity card = app.follow(1, 3000);                       // Ann's business card
        AppRunner.run(1000);
        app.save(card);
        assertTrue("Ann's card: " + card, card instanceof BusinessCardActivity);
        card.findViewById(R.id.business_card_connect).performClick();
        AppRunner.run(3000);
        app.save(app.follow(1, 3000));                             // the conversation with Ann
        // Connected: the engine holds the direct conversation of demo and Ann (internal users).
        boolean connected = false;
        for (String board : store.objectIds("board")) {
            java.util.Set<String> users = new java.util.HashSet<>();
            for (String id : store.itemIds(board, "board_user")) {
                users.add(store.getString(board, id, "user_id"));
            }
            connected |= users.equals(new java.util.HashSet<>(java.util.Arrays.asList("user-demo", "user-ann")));
        }
        assertTrue("engine holds demo's conversation with Ann", connected);
    }
}
