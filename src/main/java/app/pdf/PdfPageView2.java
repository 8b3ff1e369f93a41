/*
 * Progress view that can also show a PDF file with a rotation.
 */
package app.pdf;

import com.belrazo.binder.ui.page.ProgressView;

public interface PdfPageView2 extends ProgressView {

    void showPdfPage(String filePath, int i);
}
