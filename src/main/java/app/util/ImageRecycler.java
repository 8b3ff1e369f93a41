package app.util;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class ImageRecycler {
    private final static String TAG = "l0";

    /**
     * Keys are held weakly, so an entry disappears once its key is collected. Views are held
     * weakly too, so registering a view never keeps it alive. Neither map is synchronized, so all
     * calls have to come from one thread.
     */
    private static Map<Object, List<WeakReference<ImageView>>> imageViewRefs;
    private static Map<Object, List<WeakReference<View>>> viewRefs;

    /**
     * Registering the same view twice adds two references. A null key is accepted and stored like
     * any other.
     */
    public static void registerView(Object key, View view) {
        if (view == null) {
            return;
        }

        if (viewRefs == null) {
            viewRefs = new WeakHashMap<>();
        }

        // If there is a registered view for this key, just add it to the list
        List<WeakReference<View>> list = viewRefs.get(key);
        if (list == null) {
            list = new ArrayList<>();
            viewRefs.put(key, list);
        }

        list.add(new WeakReference<>(view));
    }

    /**
     * Recycle the specified bitmap unless it is null or already recycled.
     *
     * @param bitmap The bitmap to recycle
     */
    public static void recycleBitmap(Bitmap bitmap) {
        // A recycled bitmap must not be drawn again, so views still showing it must let go of it
        // first.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Clears the images of the image views registered under the key.
     */
    public static void recycleImages(Object key) {
        // Returns early when nothing has been registered for image views.
        if (imageViewRefs == null) {
            return;
        }

        List<WeakReference<ImageView>> refs = imageViewRefs.get(key);
        if (refs == null) {
            return;
        }

        Log.d(TAG, "recycle() with key: " + key);

        for (WeakReference<ImageView> ref : refs) {
            final ImageView view = ref.get();
            // Collected views come back as null, and clearImage skips them.
            clearImage(view);
        }

        refs.clear();
        imageViewRefs.remove(key);
    }

    public static void recycleViews(Object key) {
        if (viewRefs == null) {
            return;
        }

        List<WeakReference<View>> refs = viewRefs.get(key);
        if (refs == null) {
            return;
        }

        for (WeakReference<View> ref : refs) {
            final View view = ref.get();
            UiUtils.recycleView(view);
        }

        // The list is emptied and the key dropped, so a second recycle call for the same key does
        // nothing.
        refs.clear();
        viewRefs.remove(key);
    }

    /**
     * Remove the bitmap references inside the imageView
     */
    public static void clearImage(ImageView imageView) {
        // Remove the pictures
        if (imageView == null) {
            return;
        }

        imageView.setImageDrawable(null);
    }

    /**
     * Releases the image views and the views registered under the key.
     */
    public static void release(Object key) {
        recycleImages(key);
        recycleViews(key);
    }
}
