/*
 * Presenter contract for a PDF page: a PageLoader driving a PdfPageView2.
 */
package app.pdf;

import com.belrazo.binder.ui.page.PageLoader;

public interface PdfPagePresenter extends PageLoader<PdfPageView2> {

}
