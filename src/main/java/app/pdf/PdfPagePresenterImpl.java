/*
 * Loads the file behind a PDF page and hands it to a PdfPageView2. bind stores the page, or an
 * empty PageEntity if none is given, and starts a PageController that reports roster events here.
 * attachView shows progress, asks the page to resolve its vector file, passes on download
 * progress, and on completion shows the file with the page's rotation. The loaded file name is
 * kept so onStarted can show the page again. release drops the view, and cleanup tears down the
 * controller.
 */
package app.pdf;

import config.AppConfig;
import app.binder.model.BinderElement;
import app.binder.model.CommentPosition;
import app.callback.BinderRequests;
import app.callback.PageController;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.PageEntity;

import java.util.List;

public class PdfPagePresenterImpl implements PdfPagePresenter, BinderRequests.RosterListener {
    private PageEntity document;
    private PdfPageView2 view;
    private BinderRequests loader;
    private String fileName;

    @Override
    public void bind(PageEntity document) {
        this.document = document;
        if (document == null) {
            this.document = new PageEntity();
        }
        // Each bind creates a new PageController and resets it once its listener is set.
        loader = new PageController();
        loader.bindListener(document, this);
        loader.reset();

    }

    @Override
    public void cleanup() {
        // Nulling the loader makes a second cleanup call do nothing.
        if (loader != null) {
            loader.cleanup();
            loader = null;
        }

    }

    @Override
    public void attachView(PdfPageView2 view) {
        this.view = view;
        this.view.showProgress();
        // The document is set only by bind, so attachView called before bind shows progress but
        // starts no load.
        if (this.document != null) {
            this.document.initVectorPath(new EntityBase.PropertyListener() {

                @Override
                public void onCompleted(String param, String fileName) {
                    // The name is stored even when no view is attached, so onStarted can use it
                    // later.
                    PdfPagePresenterImpl.this.fileName = fileName;
                    if (PdfPagePresenterImpl.this.view != null) {
                        PdfPagePresenterImpl.this.view.hideProgress();
                        // Rotation is reduced modulo 360 before the int cast. For example, 450
                        // becomes 90.
                        PdfPagePresenterImpl.this.view.showPdfPage(fileName, (int) (document.getRotate() % 360));
                    }
                }

                @Override
                public void onProgress(String param, long loaded, long total) {
                    if (PdfPagePresenterImpl.this.view != null) {
                        PdfPagePresenterImpl.this.view.setProgress((int) loaded, (int) total);
                    }
                }

                @Override
                public void onError(String param, int error, String errMsg) {
                    // On error only the progress is hidden and no page is shown.
                    if (PdfPagePresenterImpl.this.view != null) {
                        PdfPagePresenterImpl.this.view.hideProgress();
                    }
                }
            });
        }

    }

    @Override
    public void onClosed() {

    }

    @Override
    public void onElementsUpdated(List<BinderElement> list) {

    }

    @Override
    public void onPagesAdded(List<CommentPosition> list) {

    }

    @Override
    public void release() {
        // With the view cleared, every later load callback and onStarted skips the view.
        view = null;
    }

    @Override
    public void onStarted() {
        // The page is shown again only when a view is attached, the page type is non-zero and the
        // app config mode is 0. fileName stays null until the load completes.
        if (view != null && document.getPageType() != 0 && AppConfig.getInstance().getMode() == 0) {
            view.showPdfPage(fileName, (int) (document.getRotate() % 360));
        }
    }

    @Override
    public void onStopped() {

    }

    @Override
    public void onElementsRemoved(List<BinderElement> list) {

    }

    @Override
    public void onPagesRemoved(List<CommentPosition> list) {

    }

    @Override
    public void onElementsAdded(List<BinderElement> list) {

    }

    @Override
    public void onPagesUpdated(List<CommentPosition> list) {

    }
}
