package com.belrazo.binder.ui.scan;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.view.View;
import android.widget.TextView;

import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Conversations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** From a conversation's files, scan a page with the camera, crop it, send: the files list shows the PDF. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScanDocumentTest.PdfWriter.class)
public class ScanDocumentTest {
    /** The device's PDF writer (native, absent in Robolectric): pages drawn on bitmaps, a PDF header per document. */
    @Implements(PdfDocument.class)
    public static class PdfWriter {
        private int pages;

        @Implementation
        protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
            pages++;
            Canvas canvas = new Canvas(Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888));
            return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                    ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
        }

        @Implementation
        protected void finishPage(PdfDocument.Page page) {
        }

        @Implementation
        protected void writeTo(OutputStream out) throws IOException {
            out.write(("%PDF-1.4\n% pages: " + pages + "\n%%EOF\n").getBytes(StandardCharsets.US_ASCII));
        }

        @Implementation
        protected void close() {
        }
    }

    @Test
    public void scannedPageIsListedAsPdf() {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        Activity files = Conversations.openFiles(app, home, "Site Survey");
        View scan = Conversations.addEntry(files, files.getString(R.string.Doc_scan));
        Conversations.tap(scan);
        Activity scanner = app.follow(1, 3000);
        assertTrue("scanner, got " + scanner, scanner instanceof DocScanActivity);
        AppRunner.run(1000);

        // the flash choices stay folded behind the flash button until it is tapped; a choice folds them again
        View auto = scanner.findViewById(R.id.scan_flash_auto), on = scanner.findViewById(R.id.scan_flash_on);
        assertTrue("flash choices folded", !auto.isShown() && !on.isShown() && !scanner.findViewById(R.id.scan_flash_off).isShown());
        Conversations.tap(scanner.findViewById(R.id.scan_flash_image));
        AppRunner.run(200);
        assertTrue("flash choices open", auto.isShown() && on.isShown());
        Conversations.tap(on);
        AppRunner.run(200);
        assertTrue("flash choices folded again", !auto.isShown() && !on.isShown());

        // no pages yet: the camera screen; the shutter takes a picture (the camera stand-in's frame)
        Conversations.tap(scanner.findViewById(R.id.scan_doc_shutter));
        AppRunner.run(3000);
        app.save(scanner);
        assertEquals(scanner.getString(R.string.page_count_format, 1, 1),
                ((TextView) scanner.findViewById(R.id.manage_doc_info)).getText().toString());

        // crop the page, Done; then Send makes the PDF and the scanner closes with it
        Conversations.tap(scanner.findViewById(R.id.manage_doc_crop));
        AppRunner.run(1500);
        assertNotNull("crop screen", scanner.findViewById(R.id.crop_doc_body));
        Conversations.menu(scanner, R.id.menu_item_text);
        AppRunner.run(2000);
        assertNotNull("back on the pages", scanner.findViewById(R.id.manage_doc_info));
        Conversations.menu(scanner, R.id.menu_item_text);
        AppRunner.run(1000);
        assertTrue("scanner closed", scanner.isFinishing());
        Intent result = shadowOf(scanner).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        shadowOf(files).receiveResult(new Intent(files, DocScanActivity.class), Activity.RESULT_OK, result);
        AppRunner.run(2000);

        List<String> names = Conversations.fileNames(files);
        app.save(files);
        String scanned = files.getString(R.string.Doc_scan);
        assertTrue("files listed: " + names, names.stream().anyMatch(n -> n != null && n.startsWith(scanned) && n.endsWith(".pdf")));
    }
}
