package com.belrazo.mepwl.invitation;

import android.app.Activity;
import android.hardware.Camera;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Contacts;
import com.belrazo.mepwl.integration.MoxoSchemeActivity;
import com.belrazo.qrscanner.QRScannerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import app.sdk.BinderSdkImpl;
import app.sdk.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A card scanned: Cleo (a client) -> the Account tab -> her account (Scan QR code) -> the camera sees
 * Carl's card code (seeded token qr-carl) -> his card -> Connect -> the engine relates them
 * (CREATE_RELATION_VIA_QR_TOKEN) and their conversation opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClientQrConnectTest {
    @Test
    public void clientScansACardAndIsConnected() throws Exception {
        Store store = new BinderSdkImpl().store();
        AppRunner app = new AppRunner();
        AppRunner.signIn(app.openSignIn(), "cleo@example.com", "Cleo1234");
        Activity home = app.follow(3, 10000);
        AppRunner.run(2000);
        TabLayout tabs = home.findViewById(R.id.tab_layout);
        TabLayout.Tab accountTab = tabs.getTabAt(tabs.getTabCount() - 1);
        assertEquals(home.getString(R.string.Account), String.valueOf(accountTab.getText()));
        Contacts.tap(accountTab.view);
        AppRunner.run(1000);
        Contacts.tap(home.findViewById(R.id.profile_abstract_group));
        Activity account = app.follow(1, 3000);
        AppRunner.run(1000);
        app.save(account);
        assertEquals(home.getString(R.string.Log_Out), ((TextView) account.findViewById(R.id.profile_logout)).getText().toString());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
        Contacts.tap(account.findViewById(R.id.ext_profile_scan));
        AppRunner.run(1000);
        ShadowActivity.IntentForResult started = shadowOf(account).getNextStartedActivityForResult();
        shadowOf(account).getNextStartedActivity();                // (the same start, as the plain queue holds it)
        QRScannerActivity scanner = app.launch(QRScannerActivity.class, started.intent);
        // The camera sees Carl's card: a frame whose luminance plane is a ZXing-made code of his link.
        Camera camera = Camera.open();
        Camera.Size size = camera.getParameters().getPreviewSize();
        int side = Math.min(size.width, size.height);
        BitMatrix code = new QRCodeWriter().encode("https://demo.localhost/groupjoin?action=qr_invite&token=qr-carl",
                BarcodeFormat.QR_CODE, side, side);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                frame[y * size.width + x] = (byte) (x < side && y < side && code.get(x, y) ? 0 : 255);
            }
        }
        scanner.onPreviewFrame(frame, camera);
        assertTrue("scanner closes with the code", scanner.isFinishing());
        shadowOf(account).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        AppRunner.run(1000);
        app.launch(MoxoSchemeActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        Activity card = app.follow(1, 3000);
        AppRunner.run(1000);
        app.save(card);
        assertTrue("Carl's card: " + card, card instanceof BusinessCardActivity);
        Contacts.tap(card.findViewById(R.id.business_card_connect));
        AppRunner.run(3000);
        Activity chat = app.follow(1, 3000);
        app.save(chat);
        assertTrue("conversation with Carl, got " + chat, chat instanceof OpenChat.ChatActivity);
        assertEquals("named after Carl", "Carl Diaz", String.valueOf(((androidx.appcompat.app.AppCompatActivity) chat).getSupportActionBar().getTitle()));

        boolean related = false;
        for (String id : store.itemIds("user-cleo")) {
            related |= "user-carl".equals(store.getString("user-cleo", id, "user_id")) && "relation".equals(store.get("user-cleo", id, "kind"));
        }
        assertTrue("engine relates Cleo and Carl", related);
        boolean connected = false;
        for (String board : store.objectIds("board")) {
            Set<String> users = new HashSet<>();
            for (String id : store.itemIds(board, "board_user")) {
                users.add(store.getString(board, id, "user_id"));
            }
            connected |= users.equals(new HashSet<>(Arrays.asList("user-cleo", "user-carl")));
        }
        assertTrue("engine holds Cleo's conversation with Carl", connected);
    }
}
