/*
 * Forwards each close-path segment received as a ViewfinderCallback to the ViewfinderView given at
 * construction.
 */
package app.viewfinder;

import com.google.zxing.view.ViewfinderView;

import app.scan.ClosePathSegment;
import app.scan.ViewfinderCallback;

public final class ViewfinderAdapter implements ViewfinderCallback {
    private final ViewfinderView viewfinderView;

    public ViewfinderAdapter(ViewfinderView viewfinderView) {
        this.viewfinderView = viewfinderView;
    }

    @Override
    public void dispatch(ClosePathSegment closePath) {
        viewfinderView.a(closePath);
    }
}
