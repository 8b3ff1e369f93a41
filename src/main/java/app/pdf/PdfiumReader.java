package app.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.ParcelFileDescriptor;

import com.belrazo.util.Log;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.File;
import java.io.IOException;

/**
 * PdfReader backed by PdfiumCore. It holds one open document and the last bitmap it rendered.
 */
public class PdfiumReader implements PdfReader {

    private final PdfiumCore core;
    private PdfDocument document;
    private Bitmap bitmapCache;

    /**
     * Constructor.
     */
    public PdfiumReader(Context context) {
        core = new PdfiumCore(context);
    }

    /**
     * Close all open PDF file resources.
     */
    @Override
    public void close() {
        // The bitmap returned by renderPage is recycled here, so callers must not draw it after
        // close.
        if (bitmapCache != null) {
            bitmapCache.recycle();
            bitmapCache = null;
        }
        if (document != null) {
            core.closeDocument(document);
            document = null;
        }
    }

    @Override
    public Bitmap renderPage(int index, int viewWidth, int viewHeight) {
        Log.i("PdfiumPdfReader", "getBitmap(), pdfDocument={}", document);
        //get width and height of the page
        core.openPage(document, index);
        float pdfPageWidth = (float) core.getPageWidthPoint(document,index);
        float pdfPageHeight = (float) core.getPageHeightPoint(document,index);
        // fit the page inside the view, keeping its aspect ratio
        float scale = Math.min((float) viewWidth / pdfPageWidth, (float) viewHeight / pdfPageHeight);
        // For example, a 612x792 page in a 1080x1920 view gives scale min(1.765, 2.424) = 1.765,
        // so the bitmap is 1080x1397.
        float actualWidth = pdfPageWidth * scale;
        float actualHeight = pdfPageHeight * scale;
        // Each call replaces the field with a new bitmap, and close recycles only the latest one.
        // A side that truncates to 0 makes createBitmap throw.
        bitmapCache = Bitmap.createBitmap((int)actualWidth, (int)actualHeight, Bitmap.Config.ARGB_8888);
        // Fill with white first so that transparent parts of the page show as white.
        bitmapCache.eraseColor(Color.WHITE);
        core.renderPageBitmap(document, bitmapCache, index, 0, 0, (int)actualWidth, (int)actualHeight,true);

        return bitmapCache;
    }

    /**
     * Open a PDF file for reading.
     *
     * @param filePath file path
     * @param password password
     * @return 0 on success, -1 if the PDF file can't be opened
     */
    @Override
    public int openDocument(String filePath, String password) {
        Log.i("PdfiumPdfReader", "open(), path={}", filePath);
        final File file = new File(filePath);
        ParcelFileDescriptor fileDescriptor = null;
        try {
            fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            document = core.newDocument(fileDescriptor, password);
            return 0;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // the descriptor stays open while the document is in use, close it only on failure
        if (fileDescriptor != null) {
            try {
                fileDescriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

}
