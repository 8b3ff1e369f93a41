// Stand-in for PdfiumAndroid (com.shockwave.pdfium), a native library no reachable registry
// serves. A document wraps the framework's PdfRenderer.
package com.shockwave.pdfium;

import android.graphics.pdf.PdfRenderer;

public class PdfDocument {
    final PdfRenderer renderer;
    PdfRenderer.Page page;

    PdfDocument(PdfRenderer renderer) {
        this.renderer = renderer;
    }
}
