// Stand-in for SmartCropper (me.pqpo.smartcropperlib), a native library no reachable registry
// serves. Edge detection is native in the library; here scan() proposes the whole image, and
// crop() maps the four points (top-left, top-right, bottom-right, bottom-left) onto a rectangle.
package me.pqpo.smartcropperlib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;

public final class SmartCropper {

    private SmartCropper() {
    }

    public static Point[] scan(Bitmap bitmap) {
        int w = bitmap.getWidth() - 1;
        int h = bitmap.getHeight() - 1;
        return new Point[]{new Point(0, 0), new Point(w, 0), new Point(w, h), new Point(0, h)};
    }

    public static Bitmap crop(Bitmap bitmap, Point[] points) {
        if (points == null || points.length != 4) {
            return bitmap;
        }
        int width = (int) Math.max(dist(points[0], points[1]), dist(points[3], points[2]));
        int height = (int) Math.max(dist(points[0], points[3]), dist(points[1], points[2]));
        if (width <= 0 || height <= 0) {
            return bitmap;
        }
        float[] src = {points[0].x, points[0].y, points[1].x, points[1].y, points[2].x, points[2].y,
                points[3].x, points[3].y};
        float[] dst = {0, 0, width, 0, width, height, 0, height};
        Matrix matrix = new Matrix();
        matrix.setPolyToPoly(src, 0, dst, 0, 4);
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(out).drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    private static double dist(Point a, Point b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }
}
