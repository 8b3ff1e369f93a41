package app.pdf;

import android.graphics.Bitmap;

/**
 * Reads a PDF document and renders its pages to bitmaps.
 */
public interface PdfReader {

    /**
     * Open a PDF file for reading.
     *
     * @param filePath file path
     * @param password password
     * @return 0 on success, -1 if the PDF file can't be opened
     */
    int openDocument(String filePath, String password);


    /**
     * Renders page index scaled to fit inside viewWidth by viewHeight. The document must already
     * be open.
     */
    Bitmap renderPage(int index, int viewWidth, int viewHeight);

    /**
     * Close all open PDF file resources.
     */
    void close();

}
