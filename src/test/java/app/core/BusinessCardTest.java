package app.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Contacts;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.sdk.BinderSdkImpl;
import app.sdk.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The card shown: home -> profile button -> Contacts -> "+" -> invite a client: the invite link, then
 *  "QR code" shows the user's code (ZXing-made from his QR token). Scanning a card: ClientQrConnectTest. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BusinessCardTest {
    @Test
    public void myQrCodeIsShown() throws Exception {
        new BinderSdkImpl().store().set("org-demo", Store.SELF, "qr_code_text", "Scan me at the front desk");
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        Activity index = Contacts.invite(app, Contacts.openContacts(app, home), R.id.menu_invite_client);
        TextView link = index.findViewById(R.id.tv_invite_link);
        for (int t = 0; !link.getText().toString().startsWith("https://") && t < 50; t++) AppRunner.run(100);
        app.save(index);
        assertTrue("invite link shown: " + link.getText(),
                link.getText().toString().startsWith("https://demo.localhost/groupjoin?action=invite&token="));
        Contacts.tap(index.findViewById(R.id.card_share_qr_code));
        Activity quick = app.follow(1, 3000);
        ImageView qr = quick.findViewById(R.id.quick_connect_qr_code_image);
        String shown = null;
        for (int t = 0; shown == null && t < 50; t++) {
            AppRunner.run(100);
            if (qr.getDrawable() instanceof BitmapDrawable) shown = decode(((BitmapDrawable) qr.getDrawable()).getBitmap());
        }
        app.save(quick);
        String myToken = new BinderSdkImpl().store().getString("user-demo", Store.SELF, "qr_token");
        assertTrue("my QR code carries my token: " + shown, myToken != null && shown != null && shown.endsWith("token=" + myToken));
        TextView qrText = quick.findViewById(R.id.quick_connect_qr_code_text);
        assertTrue(qrText.isShown());
        assertEquals("the org's QR code text", "Scan me at the front desk", qrText.getText().toString());
    }

    /** The text of the QR code in {@code bm}, or null while it shows none. */
    private static String decode(Bitmap bm) {
        int[] px = new int[bm.getWidth() * bm.getHeight()];
        bm.getPixels(px, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(bm.getWidth(), bm.getHeight(), px))),
                    java.util.Map.of(com.google.zxing.DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        } catch (com.google.zxing.ReaderException e) {
            return null;
        }
    }
}
