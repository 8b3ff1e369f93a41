/*
 * Android view that draws one PDF page into its annotation view as a bitmap. A
 * PdfPagePresenterImpl, bound on attach to the PageEntity in the view's tag, calls showPdfPage
 * with the file path. The view opens that file through a PdfiumReader and renders on an AsyncTask,
 * first at the view's size, then larger after a zoom, capped at 4000 pixels per side. Rendering
 * needs an open document and a known size, so whichever of showPdfPage and onSizeChanged comes
 * last starts it. Detaching cancels the render or closes the reader, then releases the presenter.
 */
package app.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.ScaleGestureDetector;

import androidx.annotation.RequiresApi;

import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.ui.page.image.ImagePageContainer;
import com.belrazo.util.Log;

public class PdfPageView extends ImagePageContainer implements PdfPageView2 {
    private PdfPagePresenter pdfPresenter;
    private String filePath;
    private int pageIndex = 0;
    private PdfReader pdfReader;
    private boolean pdfOpen = false;
    private int viewWidth;
    private int viewHeight;
    private int renderWidth;
    private int renderHeight;
    private AsyncTask<Void, Void, Bitmap> renderTask;

    public PdfPageView(Context context, boolean isGroupDoc) {
        super(context);
        init3();
    }

    private void reRenderForZoom() {
        Log.d("PdfPageContainer", "reRender()");
        // Once either side has reached the 4000 cap, further zooms do not render again.
        if (renderWidth == 4000
                || renderHeight == 4000)
            return;
        // re-render
        int[] size = annotationView.getBitmapSizeForPDFRender();
        // Uses the size the annotation view asks for at the current zoom, capped per side. For
        // example, 5200x3000 becomes 4000x3000. This render is passed replace=false and shows no
        // progress.
        renderWidth = Math.min(4000, size[0]);
        renderHeight = Math.min(4000, size[1]);
        startRender(renderWidth, renderHeight, false, false);
    }

    @Override
    public boolean canResetZoom() {
        return false;
    }

    private void renderPage() {
        Log.d("PdfPageContainer", "render()");
        // The first render uses the view's own size, passes replace=true and shows progress.
        renderWidth = viewWidth;
        renderHeight = viewHeight;
        startRender(renderWidth, renderHeight, true, true);
    }

    private void startRender(final int width, final int height, final boolean replace, boolean progress) {
        if (annotationView == null) {
            Log.w("PdfPageContainer", "render(), <mAnnotationView> is null!");
            return;
        }

        if (!pdfOpen) {
            Log.w("PdfPageContainer", "Pdf file not open");
            return;
        }

        // A size of zero happens before the first onSizeChanged. onSizeChanged retries once a size
        // arrives.
        if (width <= 0 || height <= 0) {
            return;
        }
        // Progress is shown before the running-task check, so a request dropped there still shows
        // progress until the running task's onPostExecute hides it.
        if (progress) {
            showProgress();
        }
        // Only one render runs at a time. A request made while one runs is dropped, not queued.
        if (renderTask != null && renderTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }
        renderTask = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                Log.i("PdfPageContainer", "doInBackground createBitmap width=" + width + " ,height=" + height);
                if (width <= 0 || height <= 0) {
                    return null;
                }
                // Runs off the main thread. The reader scales page 0 to fit inside width x height.
                return pdfReader.renderPage(0, width, height);
            }

            @Override
            protected void onCancelled(Bitmap bitmap) {
                super.onCancelled(bitmap);
                // Cancellation comes from onDetachedFromWindow, which clears pdfOpen right after
                // cancel. By the time this runs, the reader is therefore closed here.
                if (pdfReader != null && !pdfOpen) {
                    pdfReader.close();
                }
            }

            @Override
            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                hideProgress();
                // The bitmap can already be recycled if the reader was closed, because close
                // recycles its cached bitmap.
                if (bitmap != null && !bitmap.isRecycled()) {
                    annotationView.showBitmap(bitmap, pageIndex, replace);
                } else {
                    Log.w("PdfPageContainer", "render(), <bitmap> is null or recycled!");
                    annotationView.setBitmap(null);
                }
                try {
                    // If the view was detached during the render, the reader is closed now.
                    // isAttachedToWindow needs API 19, so NoSuchMethodError is caught on older
                    // devices.
                    if (!isAttachedToWindow()) {
                        Log.d("PdfPageContainer", "isAttachedToWindow====false");
                        if (pdfReader != null) {
                            pdfReader.close();
                        }
                    } else {
                        Log.d("PdfPageContainer", "isAttachedToWindow====TRUE");
                    }
                } catch (NoSuchMethodError e) {
                    e.printStackTrace();
                }
            }
        };
        renderTask.execute();
    }

    protected void init3() {
        Log.d("PdfPageContainer", "init()");
        // The reader and presenter are created once here. onAttachedToWindow recreates the
        // presenter after a detach has nulled it.
        pdfReader = new PdfiumReader(getContext());
        pdfPresenter = new PdfPagePresenterImpl();
    }

    @Override
    public void showPdfPage(String filePath, int rotate) {
        Log.d("PdfPageContainer", "showBackground()");
        this.pageIndex = rotate;
        this.filePath = filePath;
        // openDocument returns 0 on success. Any other result leaves pdfOpen false, so startRender
        // refuses to run.
        if (!TextUtils.isEmpty(filePath) && pdfReader != null) {
            int result = pdfReader.openDocument(filePath, null);
            pdfOpen = (result == 0);
        } else {
            Log.w("PdfPageContainer", "path is null");
        }

        // The old bitmap is cleared before the new render so a stale page is not left showing.
        if (annotationView != null) {
            annotationView.setBitmap(null);
        }
        renderPage();
    }

    @Override
    protected void onAttachedToWindow() {
        Log.d("PdfPageContainer", "onAttachedToWindow()");
        if (pdfPresenter == null) {
            pdfPresenter = new PdfPagePresenterImpl();
        }
        // The page is taken from the view's tag on each attach. With no PageEntity tag the
        // presenter stays unbound.
        Object object = super.getTag();
        if (object instanceof PageEntity) {
            pdfPresenter.bind((PageEntity) object);
        }
        pdfPresenter.attachView(this);
        // After a detach the reader was closed and pdfOpen cleared, so the known path is reopened
        // and rendered again on re-attach.
        if (!pdfOpen && !TextUtils.isEmpty(filePath) && pdfReader != null) {
            pdfOpen = (pdfReader.openDocument(filePath, null) == 0);
            renderPage();
        }
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        Log.d("PdfPageContainer", "onDetachedFromWindow()");
        // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so onCancelled closes
        // the reader on this path.
        if (renderTask != null && renderTask.getStatus() == AsyncTask.Status.RUNNING) {
            renderTask.cancel(true);
        } else if (pdfReader != null) {
            pdfReader.close();
        }
        // Cleared on both paths so the next attach reopens the file.
        pdfOpen = false;
        if (pdfPresenter != null) {
            pdfPresenter.release();
            pdfPresenter.cleanup();
            pdfPresenter = null;
        }
        if (annotationView != null) {
            annotationView.setBitmap(null);
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the first non-zero size starts a render, since a path set earlier could not render
        // without a size.
        if (viewWidth == 0 && viewHeight == 0 && w > 0 && h > 0) {
            // the PDF readers need width and height to render
            viewWidth = w;
            viewHeight = h;
            // render again if previously set a path
            if (!TextUtils.isEmpty(filePath)) {
                renderPage();
            } else {
                if (annotationView != null) {
                    annotationView.setBitmap(null);
                }
            }
        } else if (w > 0 && h > 0) {
            viewWidth = w;
            viewHeight = h;
        }
    }

    @Override
    protected void onZoomFinished() {
        // Both the zoom-animation end and the pinch end lead to the same capped re-render.
        reRenderForZoom();
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        reRenderForZoom();
    }


}
