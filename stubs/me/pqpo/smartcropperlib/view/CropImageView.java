// Stand-in for SmartCropper's CropImageView (me.pqpo.smartcropperlib), which no reachable registry
// serves. It shows the image; the crop points are the ones SmartCropper.scan proposes.
package me.pqpo.smartcropperlib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.ImageView;

import me.pqpo.smartcropperlib.SmartCropper;

public class CropImageView extends ImageView {
    private Bitmap bitmap;
    private Point[] cropPoints;

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageToCrop(Bitmap bmp) {
        this.bitmap = bmp;
        this.cropPoints = bmp == null ? null : SmartCropper.scan(bmp);
        setImageBitmap(bmp);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Point[] getCropPoints() {
        return cropPoints;
    }
}
