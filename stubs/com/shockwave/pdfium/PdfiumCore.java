// Stand-in for PdfiumAndroid (com.shockwave.pdfium), a native library no reachable registry
// serves. Only the members the app calls, done with the framework's PdfRenderer (which opens
// unencrypted documents only; the password is not used).
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

public class PdfiumCore {

    public PdfiumCore(Context context) {
    }

    public PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        return new PdfDocument(new PdfRenderer(fd));
    }

    public long openPage(PdfDocument doc, int pageIndex) {
        if (doc.page != null) {
            if (doc.page.getIndex() == pageIndex) {
                return pageIndex;
            }
            doc.page.close();
        }
        doc.page = doc.renderer.openPage(pageIndex);
        return pageIndex;
    }

    public int getPageWidthPoint(PdfDocument doc, int index) {
        openPage(doc, index);
        return doc.page.getWidth();
    }

    public int getPageHeightPoint(PdfDocument doc, int index) {
        openPage(doc, index);
        return doc.page.getHeight();
    }

    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY,
                                 int drawSizeX, int drawSizeY, boolean renderAnnot) {
        openPage(doc, pageIndex);
        Matrix matrix = new Matrix();
        matrix.setScale((float) drawSizeX / doc.page.getWidth(), (float) drawSizeY / doc.page.getHeight());
        matrix.postTranslate(startX, startY);
        doc.page.render(bitmap, new Rect(startX, startY, startX + drawSizeX, startY + drawSizeY), matrix,
                PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
    }

    public void closeDocument(PdfDocument doc) {
        if (doc == null) {
            return;
        }
        if (doc.page != null) {
            doc.page.close();
            doc.page = null;
        }
        doc.renderer.close();
    }
}
