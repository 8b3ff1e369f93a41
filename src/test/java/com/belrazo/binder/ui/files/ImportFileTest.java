package com.belrazo.binder.ui.files;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.core.content.FileProvider;

import com.belrazo.binder.ui.pageview.PagerActivity;
import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Conversations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;

import static com.belrazo.mepwl.Views.find;
import static com.belrazo.mepwl.Views.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The files screen's Add -> Files: a document picked from the device is uploaded, listed and opened;
 *  Add -> Gallery -> Photo / Video (a picked picture, a clip) and Add -> Camera -> Take photo are uploaded and listed too. */
@RunWith(RobolectricTestRunner.class)
public class ImportFileTest {
    @Test
    public void pickedDocumentIsUploadedListedAndOpened() throws Exception {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        // the seed's conversation holding files
        Activity files = Conversations.openFiles(app, home, "Site Survey");

        // Add -> Files: the system's document picker; the user picks budget.txt
        Intent picker = Conversations.openDocumentPicker(files);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        byte[] budget = "rent 1200\nfood 300\n".getBytes("UTF-8");
        shadowOf(files).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(shared(files, "budget.txt", budget)));
        for (int i = 0; i < 20 && !Conversations.fileNames(files).contains("budget.txt"); i++) AppRunner.run(500);
        assertTrue("files listed: " + Conversations.fileNames(files), Conversations.fileNames(files).contains("budget.txt"));

        // the engine holds the file with the picked bytes
        Store store = new BinderSdkImpl().store();
        String board = "board-site";
        String kept = keptPath(store, board, "budget.txt");
        assertTrue("engine keeps the bytes", Arrays.equals(budget, Files.readAllBytes(new File(kept).toPath())));

        // Add -> Gallery -> Photo: the image picker; the user picks a picture
        Conversations.tap(Conversations.addEntry(files, files.getString(R.string.Gallery)));
        AppRunner.run(500);
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("gallery menu shown", menu);
        ListView items = find(menu.getContentView(), ListView.class);
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) offered.add(String.valueOf(items.getAdapter().getItem(i)));
        assertEquals(Arrays.asList(files.getString(R.string.Photo), files.getString(R.string.Video)), offered);
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, items.getAdapter().getItemId(0));
        AppRunner.run(1000);
        ShadowActivity.IntentForResult pick = shadowOf(files).getNextStartedActivityForResult();
        assertNotNull("image picker started", pick);
        shadowOf(files).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(shared(files, "porch.png", Conversations.picture())));
        for (int i = 0; i < 20 && !Conversations.fileNames(files).contains("porch.png"); i++) AppRunner.run(500);
        assertTrue("files listed: " + Conversations.fileNames(files), Conversations.fileNames(files).contains("porch.png"));

        // Add -> Gallery -> Video: the video picker; the user picks a clip
        Conversations.tap(Conversations.addEntry(files, files.getString(R.string.Gallery)));
        AppRunner.run(500);
        items = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        items.performItemClick(items.getAdapter().getView(1, null, items), 1, items.getAdapter().getItemId(1));
        AppRunner.run(1000);
        pick = shadowOf(files).getNextStartedActivityForResult();
        assertNotNull("video picker started", pick);
        shadowOf(files).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(shared(files, "walkthrough.mp4", "clip".getBytes("UTF-8"))));
        for (int i = 0; i < 20 && !Conversations.fileNames(files).contains("walkthrough.mp4"); i++) AppRunner.run(500);
        assertTrue("files listed: " + Conversations.fileNames(files), Conversations.fileNames(files).contains("walkthrough.mp4"));

        // Add -> Camera -> Take photo: the camera app writes its picture where the app asked it to
        int before = Lists.ids(store, board, "files").size();
        Conversations.tap(Conversations.addEntry(files, files.getString(R.string.Camera)));
        AppRunner.run(500);
        items = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        assertEquals(files.getString(R.string.Take_Photo), String.valueOf(items.getAdapter().getItem(0)));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, items.getAdapter().getItemId(0));
        AppRunner.run(1000);
        pick = shadowOf(files).getNextStartedActivityForResult();
        assertNotNull("camera started", pick);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pick.intent.getAction());
        try (OutputStream out = files.getContentResolver().openOutputStream((Uri) pick.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(Conversations.picture());
        }
        shadowOf(files).receiveResult(pick.intent, Activity.RESULT_OK, null);
        for (int i = 0; i < 20 && Lists.ids(store, board, "files").size() == before; i++) AppRunner.run(500);
        assertEquals("engine holds the photo", before + 1, Lists.ids(store, board, "files").size());
        String photo = null;
        for (String id : Lists.ids(store, board, "files")) photo = store.getString(board, id, "name");
        for (int i = 0; i < 20 && !Conversations.fileNames(files).contains(photo); i++) AppRunner.run(500);
        assertTrue(photo + " listed: " + Conversations.fileNames(files), Conversations.fileNames(files).contains(photo));

        // tap the document: the page view shows the engine's copy
        // (the list sorts again as the picture's details arrive: the row is taken once it has settled)
        View row = Conversations.fileRow(files, "budget.txt");
        for (int i = 0; i < 10 && !texts(row).contains("budget.txt"); i++) {
            AppRunner.run(500);
            row = Conversations.fileRow(files, "budget.txt");
        }
        Conversations.tap(row);
        Activity pager = app.follow(1, 5000);
        assertTrue("page screen, got " + pager, pager instanceof PagerActivity);
        // (only the page on screen loads its web view)
        String shown = null;
        for (int i = 0; i < 10 && shown == null; i++) {
            AppRunner.run(500);
            shown = loadedUrl(pager.getWindow().getDecorView());
        }
        app.save(pager);
        assertTrue("shows the kept copy, got " + shown, shown != null && shown.endsWith(new File(kept).getName()));
    }

    /** The address a web view under v has loaded, or null. */
    private static String loadedUrl(View v) {
        if (v instanceof WebView) return shadowOf((WebView) v).getLastLoadedUrl();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String url = loadedUrl(((ViewGroup) v).getChildAt(i));
                if (url != null) return url;
            }
        }
        return null;
    }

    /** A file of the device, as a picker hands it back: a content uri of the app's file provider. */
    private static Uri shared(Activity screen, String name, byte[] bytes) throws Exception {
        File file = new File(screen.getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return FileProvider.getUriForFile(screen, screen.getPackageName() + ".ScratchFileProvider", file);
    }

    /** The path of the bytes the engine keeps for the named file of the board. */
    private static String keptPath(Store store, String board, String name) {
        for (String id : Lists.ids(store, board, "files")) {
            if (name.equals(store.getString(board, id, "name"))) {
                return store.getString(board, store.getString(board, id, "original_resource"), "content_path");
            }
        }
        throw new AssertionError(name + " held by the engine");
    }
}
