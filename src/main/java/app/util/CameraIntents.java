package app.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.List;

import core.AppContext;

/**
 * Launches camera and crop screens whose results are delivered to the given fragment.
 */
public class CameraIntents {

    public static String pendingPath;

    public static String packageName;

    public static void startCrop(Context context, Fragment fragment, Uri source) {
        // The crop output always goes to the same cache file, so each crop overwrites the previous
        // one.
        Uri destination = Uri.fromFile(new File(context.getCacheDir(), "cropped"));
        // Output is a square no larger than 400 x 400 pixels.
        // start(context, fragment) of the library takes a support-library Fragment; this is what it
        // does, for an androidx one.
        fragment.startActivityForResult(Crop.of(source, destination).asSquare().withMaxSize(400, 400).getIntent(context),
                Crop.REQUEST_CROP);
    }

    /**
     * True only when at least one activity resolves the action with the default category.
     */
    public static boolean hasActivityFor(Context context, String intent) {
        return context.getPackageManager().queryIntentActivities(new Intent(intent), PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    public static void startImageCapture(Fragment fragment, int requestCode) {
        Context context = AppContext.getContext();
        // The photo always goes to the same temp file, so each capture replaces the last one.
        File f = new File(AppContext.getTempDir(), "taken_picture.jpg");
        Uri outputUri = FilePathUtils.getFileUri(AppContext.getContext(), f);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        // Grant read and write access on the output URI to every app that can handle the capture,
        // so whichever camera app runs can write the photo there.
        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resInfo : resInfoList) {
            String packageName = resInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, outputUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        // These flags cover the activity actually launched.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Prepare an intent for the camera app
     *
     * @param out the File to store the camera captured photo
     */
    public static Intent createImageCaptureIntent(File out) {
        // Same setup as startImageCapture, but the caller launches the returned intent.
        Context context = AppContext.getContext();
        Uri outputUri = FilePathUtils.getFileUri(AppContext.getContext(), out);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resInfo : resInfoList) {
            String packageName = resInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, outputUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    public static void startVideoCapture(Fragment fragment, int requestCode) {
        if (fragment == null) {
            return;
        }
        // Without a video app this returns silently and the capturing flag stays unset.
        if (!hasActivityFor(AppContext.getContext(), MediaStore.ACTION_VIDEO_CAPTURE)) {
            return;
        }

        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        fragment.startActivityForResult(intent, requestCode);
        // Set only after the capture screen has been launched.
        AppContext.getAppState().setCapturingMedia(true);
    }

    /**
     * Start cropping the image at the given path
     *
     * @param context  the context used to start the crop screen
     * @param filePath the full path name of the stored photo to crop
     */
    public static void startCropFromPath(Context context, Fragment fragment, String filePath) {
        // The argument must be a plain file path, not a URI string.
        File f = new File(filePath);
        Uri uri = Uri.fromFile(f);
        startCrop(context, fragment, uri);
    }
}
