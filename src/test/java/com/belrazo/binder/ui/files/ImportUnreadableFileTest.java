package com.belrazo.binder.ui.files;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Conversations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import app.sdk.BinderSdkImpl;
import app.sdk.Lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Error path: Add -> Files hands back a document the device can no longer read (removed after it was
 *  picked): the upload fails, the user is told the files can't be accessed, and nothing is listed. */
@RunWith(RobolectricTestRunner.class)
public class ImportUnreadableFileTest {
    @Test
    public void unreadableDocumentIsReported() throws Exception {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        // the seed's conversation holding files
        Activity files = Conversations.openFiles(app, home, "Site Survey");
        int held = Lists.ids(new BinderSdkImpl().store(), "board-site", "files").size();

        Intent picker = Conversations.openDocumentPicker(files);
        File gone = new File(files.getCacheDir(), "lease.pdf");
        Files.write(gone.toPath(), "%PDF-1.4\n".getBytes("UTF-8"));
        Uri picked = FileProvider.getUriForFile(files, files.getPackageName() + ".ScratchFileProvider", gone);
        assertTrue(gone.delete());
        shadowOf(files).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        for (int i = 0; i < 20 && ShadowToast.getTextOfLatestToast() == null; i++) AppRunner.run(500);

        assertEquals(files.getString(R.string.Unable_to_access_files), ShadowToast.getTextOfLatestToast());
        assertEquals("engine holds no new file", held, Lists.ids(new BinderSdkImpl().store(), "board-site", "files").size());
        assertFalse("files listed: " + Conversations.fileNames(files), Conversations.fileNames(files).contains("lease.pdf"));
    }
}
