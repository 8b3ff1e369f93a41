/*
 * Runs image and video post-processing off the main thread. doInBackground reads the action code
 * in the request Message's arg1 and returns a new Message that keeps the same arg1, puts a result
 * code in what and puts the processed MediaItem, list of MediaItems or VideoInfo in obj. Image
 * actions turn a file path or content Uri into a MediaItem and pass it to processBitmap2. That
 * method reads the image bounds, decodes a downscaled copy when the image is large, writes a
 * scaled JPEG and an optional preview, and records the final file's size and name. Video actions
 * use MediaMetadataRetriever to read the duration and grab a frame, which is saved as a background
 * image and a thumbnail. The Context from the constructor is used by every step, and request is
 * replaced on each run.
 */
package app.media;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;

import app.board.helpers.UriFileUtils;
import app.location.Place;
import app.signing.FileInfo;
import app.util.BitmapLoader;
import app.util.FilePathUtils;
import app.util.FileChooser;
import app.util.ImageOrientation;
import app.util.ImagePickHelper;
import app.util.ImageRecycler;
import app.util.ImageUtils;
import app.util.UrlUtils;

import com.belrazo.binder.ui.util.FileSizeFormatter;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.IOUtilsCompat;
import com.belrazo.util.Log;

import app.board.helpers.FileNameUtils;

import core.AppContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaProcessTask extends AsyncTask<Message, Integer, Message> {

    private static final String TAG = MediaProcessTask.class.getSimpleName();
    /**
     * Used for the ContentResolver and for path lookups. Cases 2, 6, 7 and 8 skip their work when
     * it is null and return a response with no obj; processBitmap2 calls getContentResolver() on
     * it directly.
     */
    private final Context context;

    /**
     * Holds the Message passed to the most recent doInBackground call; it is overwritten on each
     * run.
     */
    private Message request;

    public MediaProcessTask(Context context) {
        this.context = context;
    }

    @Override
    protected Message doInBackground(Message... params) {
        // With no message there is no action to report, so the result is null rather than a
        // response Message.
        if (params == null || params.length == 0) {
            return null;
        }

        request = params[0];
        if (request == null) {
            return null;
        }

        // arg1 is copied so the receiver can tell which action produced the result. An arg1
        // matching no case reaches the final return with what left at 0 and obj null.
        Message response = Message.obtain();
        response.arg1 = request.arg1;

        switch (request.arg1) {
            // Reprocesses an existing MediaItem in place, generating a preview and keeping the
            // original file; obj is the same object that was passed in.
            case 1: {
                response.what = 1012;

                if (request.obj == null) {
                    break;
                }

                // process the given item
                MediaItem item3 = (MediaItem) request.obj;
                processItem(item3, false, true);
                response.obj = item3;
                break;
            }
            case 2: {
                response.what = 1012;

                // handle the result of selected photos
                Bundle bundle = (Bundle) request.getData();
                // Without a bundle, obj stays null while what is already set, so the receiver sees
                // a result with nothing in it.
                if (bundle == null) {
                    break;
                }

                // One flag covers the whole batch; when true, processBitmap2 keeps each original
                // file instead of writing a scaled JPEG.
                boolean originalSize = bundle.getBoolean("original_size",
                        false);
                List<MediaItem> mediaList = new ArrayList<>();
                @SuppressWarnings("unchecked") List<Intent> intents = (List<Intent>) bundle
                        .getSerializable("data");
                // The "data" entry is a serialized list of Intents, one per picked photo. Each
                // Intent's data Uri becomes one MediaItem.
                if (context != null) {
                    for (Intent intent : intents) {
                        Uri uri = intent.getData();
                        if (uri == null) {
                            continue;
                        }
                        String path = uri.toString();
                        if (TextUtils.isEmpty(path)) {
                            continue;
                        }

                        MediaItem mp = new MediaItem();
                        char c = path.charAt(0);
                        if (c == '/') {
                            mp.path = path;
                        } else {
                            mp.uri = uri;
                            mp.path = FilePathUtils.getPath(context, uri);
                        }

                        Log.i(TAG, "ACTION_PICK_PHOTOS - path = " + mp.path);
                        if (mp.path == null && mp.uri == null) {
                            Log.e(TAG, "ACTION_PICK_PHOTOS - file path is invalid");
                            continue;
                        }
                        mp.originalSize = originalSize;
                        // The item is added before the finishing check. When the Activity is
                        // finishing, the returned list ends with this item unprocessed and any
                        // later intents are skipped.
                        mediaList.add(mp);

                        // don't process item if the context is destroy
                        if (context instanceof Activity) {
                            if (((Activity) context).isFinishing()) {
                                Log.i(TAG, "context is destroy");
                                break;
                            }
                        }

                        // Fills scaledPath, previewPath, checksum and size on the same object
                        // already in the list, so the list needs no rebuilding afterward.
                        processBitmap2(mp, false, true, originalSize);
                    }

                    // The list is returned even when every intent was skipped, so obj may be an
                    // empty list rather than null.
                    response.obj = mediaList;
                    return response;
                }
                break;
            }
            // Location result: the returned Intent carries a Place under "place". Its original
            // path becomes the item's image, and its title, address and coordinates are stored as
            // extras.
            case 8: {
                response.what = 1012;

                if (request.obj == null) {
                    break;
                }

                // handle the result of location
                Bundle bundle = (Bundle) request.getData();
                if (bundle == null) {
                    break;
                }

                MediaItem item = (MediaItem) request.obj;
                Intent intent = (Intent) bundle.getParcelable("data");
                if (context != null) {
                    Place place = (Place) intent.getSerializableExtra("place");
                    String path = place.getOriginalPath();
                    if (TextUtils.isEmpty(path)) {
                        Log.e(TAG, "ACTION_GEO_LOCATION - file path is invalid");
                        break;
                    }
                    item.path = path;

                    // put geo_data
                    JSONObject georeverse = new JSONObject();
                    JSONObject location = new JSONObject();
                    // Builds {"title":…, "address":…, "location":{"lat":"…","lng":"…"}}, with the
                    // coordinates stored as strings through String.valueOf. A JSONException leaves
                    // a partly filled object, and that object is still stored.
                    try {
                        location.put("lat", String.valueOf(place.getLatitude()));
                        location.put("lng", String.valueOf(place.getLongitude()));

                        georeverse.put("title", place.getTitle());
                        georeverse.put("address", place.getAddress());
                        georeverse.put("location", location);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Map<String, String> map = new HashMap<>();
                    map.put("geo_location", georeverse.toString());
                    // Replaces the extras map as a whole, so any earlier entries on the item are
                    // dropped.
                    item.extras = map;

                    processItem(item, false, true);
                    response.obj = item;
                    return response;
                }
                break;
            }
            // Inserted picture: the path comes from the Intent's data Uri through
            // extractFilePathFromUri2. The item is processed without a preview, so this call
            // leaves previewPath unset.
            case 7: {
                response.what = 1012;

                if (request.obj == null) {
                    break;
                }

                // handle the result of selected photos/photo
                Bundle bundle1 = request.getData();
                if (bundle1 == null) {
                    break;
                }

                MediaItem item1 = (MediaItem) request.obj;
                Intent intent1 = (Intent) bundle1.getParcelable("data");
                if (context != null) {
                    Uri uri = intent1.getData();
                    String path = extractFilePathFromUri2(uri);
                    if (TextUtils.isEmpty(path)) {
                        Log.e(TAG, "ACTION_INSERT_PICTURE - file path is invalid");
                        break;
                    }
                    item1.path = path;

                    processItem(item1, false, false);
                    response.obj = item1;
                    return response;
                }
                break;
            }
            // Setting the Uri and clearing the path forces processBitmap2 to read through the
            // ContentResolver. An earlier path on the item is then ignored for loading, though it
            // may be resolved again from the Uri.
            case 6: {
                response.what = 1012;

                if (request.obj == null) {
                    break;
                }

                // handle the result of selected photos/photo
                Bundle bundle1 = request.getData();
                if (bundle1 == null) {
                    break;
                }

                MediaItem item2 = (MediaItem) request.obj;
                Intent intent1 = (Intent) bundle1.getParcelable("data");
                if (context != null) {
                    item2.uri = intent1.getData();
                    item2.path = null;

                    processItem(item2, false, true);
                    response.obj = item2;
                    return response;
                }
                break;
            }
            // Recorded video at a local path. It uses result code 1013 and fills the caller's
            // VideoInfo in place. A missing path or file returns with obj null.
            case 3: {
                response.what = 1013;

                if (request.obj == null) {
                    break;
                }

                VideoInfo vi1 = (VideoInfo) request.obj;
                if (TextUtils.isEmpty(vi1.path)) {
                    break;
                }

                File file = new File(vi1.path);
                if (!file.exists()) {
                    Log.e(TAG, "file not found");
                    break;
                }

                // retrieve the frame of video as the background
                File videoDir = file.getParentFile();
                // Frames are written beside the video file, in its parent directory.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(vi1.path);
                    String duration = retriever.extractMetadata(
                            MediaMetadataRetriever.METADATA_KEY_DURATION);
                    try {
                        // The duration metadata is in milliseconds. If it is null or not numeric,
                        // parsing throws NumberFormatException, and length keeps its earlier value
                        // (0 on a new object).
                        vi1.length = Long.parseLong(duration);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    float time;
                    // start 3 seconds after the duration and step back until a frame is found
                    time = 3.0f + (float) vi1.length / 1000.0f;

                    Log.d(TAG, "doInBackground seconds =" + time);
                    // getFrameAtTime takes microseconds, hence seconds × 1,000,000. For a 10,000
                    // ms video the first try is at 13 s (13,000,000 µs), then 12 s, 11 s and so on
                    // until a frame is returned.
                    Bitmap bg = retriever.getFrameAtTime((long) (time * 1000.0f * 1000.0f));
                    while (bg == null) {
                        time -= 1.0f;
                        bg = retriever.getFrameAtTime((long) (time * 1000.0f * 1000.0f));
                        // Once time reaches 0, after the frame at 0 has also been tried,
                        // getFrameAtTime() with no argument lets the retriever pick a frame
                        // itself. For a length of 0 the tries are 3, 2, 1 and 0 seconds, then the
                        // default.
                        if (time <= 0) {
                            // no video frame, get the default frame
                            if (bg == null) {
                                bg = retriever.getFrameAtTime();
                            }
                            break;
                        }
                    }

                    if (bg != null) {
                        // save the frame
                        String timeStamp = String.valueOf(System.currentTimeMillis());

                        // frame
                        File frame1 = new File(videoDir, timeStamp + "background.jpg");
                        // Both files share one timestamp prefix so a background and its thumbnail
                        // pair up by name. The bound uses the width and height already on the
                        // VideoInfo, not the frame's own size.
                        int[] size = computeScaledSize(vi1.width, vi1.height, 1024, 1024);
                        vi1.backgroundPath = BitmapLoader
                                .saveFrame(bg, frame1, size[0], size[1], 85);

                        // thumbnail
                        File thumbnail = new File(file.getParentFile(),
                                timeStamp + "thumbnail.jpg");
                        vi1.thumbnailPath = BitmapLoader.saveFrameThumbnail(bg, thumbnail, 380, 336,
                                90);

                        // After saving, width and height are replaced by the real dimensions of
                        // the written background file, read from its bounds.
                        BitmapFactory.Options op = BitmapLoader.getImageOptions(vi1.backgroundPath);
                        vi1.width = op.outWidth;
                        vi1.height = op.outHeight;
                    }
                } catch (Exception e) {
                    // Any failure is only logged; vi1 is still returned with whatever fields were
                    // set before the exception.
                    Log.e(TAG, "ACTION_CREATE_RECORD - ", e);
                } finally {
                    try {
                        // From API 29 the retriever is AutoCloseable and is closed through
                        // close(); older releases use release().
                        if (Build.VERSION.SDK_INT >= 29) {
                            retriever.close();
                        } else {
                            retriever.release();
                        }
                    } catch (IOException e) {
                        // both declare IOException on newer SDKs; nothing is left to free
                        Log.w(TAG, "releasing the retriever failed", e);
                    }
                }

                response.obj = vi1;
                return response;
            }
            // Taken and picked videos share this path. Only the first Uri extracted from the
            // Intent is used, and frames go to the app picture directory because a content Uri has
            // no parent folder to write beside.
            case 4:
            case 5: {
                response.what = 1012;

                Bundle bundle1 = request.getData();
                if (bundle1 == null) {
                    break;
                }

                List<Uri> uris = FileSizeFormatter.extractUris((Intent) bundle1.getParcelable(
                        "data"));
                // No Uri means there is no video to read, so obj stays null.
                if (uris.size() < 1) {
                    break;
                }

                Uri firstUri = uris.get(0);
                // create fills name and size from the ContentResolver. The Uri is assigned again
                // here even though create already stores it.
                VideoInfo vi = VideoInfo.create(context, firstUri);
                vi.uri = firstUri;

                Log.d(TAG, "Process video, uri={}", firstUri);
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(context, firstUri);
                    String duration = retriever.extractMetadata(
                            MediaMetadataRetriever.METADATA_KEY_DURATION);

                    try {
                        vi.length = Long.parseLong(duration);
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "ACTION_TAKE_VIDEO/ACTION_PICK_VIDEO", e);
                    }

                    Bitmap bg = retriever.getFrameAtTime();
                    // Unlike the recorded-video case, this takes the retriever's default frame
                    // directly, and width and height come from that bitmap before scaling.
                    if (bg != null) {
                        // get the width and height
                        vi.width = bg.getWidth();
                        vi.height = bg.getHeight();

                        // save the frame
                        String timeStamp = String.valueOf(System.currentTimeMillis());

                        // background frame
                        File frame = new File(AppContext.getPictureDir(),
                                timeStamp + "background.jpg");
                        int[] size = computeScaledSize(vi.width, vi.height, 1024, 1024);
                        vi.backgroundPath = BitmapLoader
                                .saveFrame(bg, frame, size[0], size[1], 85);

                        // thumbnail frame
                        File thumbnail = new File(AppContext.getPictureDir(),
                                timeStamp + "thumbnail.jpg");
                        vi.thumbnailPath = BitmapLoader
                                .saveFrameThumbnail(bg, thumbnail, 380, 336, 90);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "ACTION_TAKE_VIDEO/ACTION_PICK_VIDEO", e);
                } finally {
                    try {
                        if (Build.VERSION.SDK_INT >= 29) {
                            retriever.close();
                        } else {
                            retriever.release();
                        }
                    } catch (IOException e) {
                        // both declare IOException on newer SDKs; nothing is left to free
                        Log.w(TAG, "releasing the retriever failed", e);
                    }
                }

                Log.i(TAG, "ACTION_TAKE_VIDEO/ACTION_PICK_VIDEO, info: {}", vi);
                // Returned even if the retriever failed, in which case only uri, name and size may
                // be set.
                response.obj = vi;
                return response;
            }
        }

        // Reached by every break; obj is null there except when case 2 has no Context, where it is
        // also null.
        return response;
    }

    /**
     * Result of the video actions: length is the duration in milliseconds, width and height are
     * the frame or background size, the two paths point to saved JPEGs, and name and size come
     * from the ContentResolver. startTime is not written in this file.
     */
    public static class VideoInfo implements Serializable {
        public String path;
        public Uri uri;
        public String backgroundPath;
        public String thumbnailPath;
        public int width;
        public int height;
        public long startTime;
        public long length;
        public String name;
        public long size;

        public VideoInfo(Uri uri) {
            this.uri = uri;
        }

        public VideoInfo() {

        }

        /**
         * Always returns a VideoInfo holding the Uri. A null context or Uri skips both lookups and
         * leaves name and size unset.
         */
        public static VideoInfo create(Context context, Uri uri) {
            VideoInfo vi = new VideoInfo(uri);
            if (context == null || uri == null) {
                return vi;
            }

            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, null, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
                    // getColumnIndex returns -1 when the SIZE column is absent; isNull(-1) then
                    // throws, and the catch below leaves size at 0. The size is read as a string
                    // and parsed with Long.valueOf.
                    if (!cursor.isNull(index)) {
                        vi.setSize(Long.valueOf(cursor.getString(index)));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // The display name is looked up even when the size query failed.
            vi.setName(UriFileUtils.getDisplayName(context, uri));
            return vi;
        }

        public String getName() {
            return name;
        }

        public long getSize() {
            return size;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setSize(long size) {
            this.size = size;
        }

        @Override
        public String toString() {
            return "VideoInfo{" +
                    "path='" + path + '\'' +
                    ", uri=" + uri +
                    ", backgroupPath='" + backgroundPath + '\'' +
                    ", thumbnailPath='" + thumbnailPath + '\'' +
                    ", width=" + width +
                    ", height=" + height +
                    ", startTime=" + startTime +
                    ", length=" + length +
                    ", name='" + name + '\'' +
                    ", size=" + size +
                    '}';
        }
    }

    /**
     * Fits a width and height inside a box while keeping the aspect ratio, and never enlarges. For
     * example, 1920×1080 into 1024×1024 gives ratios 0.533 and 0.948; the smaller one gives
     * 1024×576. Results are truncated by the int cast. A size already within both bounds is
     * returned unchanged, and the result is [width, height].
     */
    public static int[] computeScaledSize(int bitmapWidth, int bitmapHeight, int maxWidth,
                                          int maxHeight) {
        int[] size = new int[2];
        int resizeWidth, resizeHeight;
        if (bitmapWidth <= maxWidth && bitmapHeight <= maxHeight) {
            resizeWidth = bitmapWidth;
            resizeHeight = bitmapHeight;
        } else {
            float scale;
            float ratioWidth = maxWidth / ((float) bitmapWidth);
            float ratioHeight = maxHeight / ((float) bitmapHeight);
            scale = Math.min(ratioWidth, ratioHeight);
            resizeWidth = (int) (bitmapWidth * scale);
            resizeHeight = (int) (bitmapHeight * scale);
        }
        size[0] = resizeWidth;
        size[1] = resizeHeight;

        return size;
    }

    /**
     * Copies the Uri's bytes into the target path through a 1 KB buffer, overwriting any existing
     * file. A null stream returns before any file is created. Any exception is printed and
     * swallowed, which can leave a partly written file. Both streams are closed quietly in every
     * case.
     */
    public static void copyUriToFile(Context context, Uri uri, String targetFilePath) {
        InputStream uriStream = null;
        OutputStream output = null;
        try {
            ContentResolver cr = context.getContentResolver();
            uriStream = cr.openInputStream(uri);
            if (uriStream == null) {
                return;
            }

            final File dstFile = new File(targetFilePath);
            output = new FileOutputStream(dstFile);
            int read;
            byte[] buffer = new byte[1024];
            while ((read = uriStream.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        } catch (Exception ce) {
            ce.printStackTrace();
        } finally {
            IOUtilsCompat.closeQuietly(uriStream);
            IOUtilsCompat.closeQuietly(output);
        }
    }

    /**
     * Image processing that never keeps the original size; this is used by every action except the
     * batch pick.
     */
    private void processItem(MediaItem item, boolean deleteOriginal, boolean generatePreview) {
        processBitmap2(item, deleteOriginal, generatePreview, false);
    }

    /**
     * Canonical paths resolve "..", "." and symlinks before the prefix test. The appended
     * separator stops "/cache2/x" from matching "/cache", and dir itself counts as not inside. An
     * IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        if (dir == null || file == null) {
            return false;
        }
        try {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private String extractFilePathFromUri2(Uri uri) {
        if (uri == null) {
            return null;
        }

        String path = null;
        String scheme = uri.getScheme();
        Log.i(TAG, "extractFilePathFromUri(), scheme = " + scheme);
        if (scheme != null) {
            if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
                //uri = {content://media/external/images/media/15229}
                path = FileChooser.getFilePath(context, uri);
            } else {
                path = uri.getPath();
            }
        } else {
            path = uri.getPath();
        }
        Log.i(TAG, "extractFilePathFromUri(), path = " + path);
        return path;
    }

    /**
     * Turns a MediaItem into files ready to send. It fills fileName, writes scaledPath (a new
     * JPEG, or the original file when originalSize is set or the image is a GIF), writes
     * previewPath when generatePreview is set, and then records reuseOriginal, checksum, width and
     * height. An item with neither a path nor a Uri is left untouched.
     */
    private void processBitmap2(MediaItem item, boolean deleteOriginal, boolean generatePreview,
                                boolean originalSize) {
        Log.d(TAG, "processBitmap(), useOriginalSize = " + originalSize);
        if (item == null || (TextUtils.isEmpty(item.path) && item.uri == null)) {
            return;
        }

        // Decided before the path is resolved, so an item that has a Uri is always read through
        // the ContentResolver, even after a file path has been found for it.
        boolean loadByPath = !TextUtils.isEmpty(item.path) && item.uri == null;

        ContentResolver cr = context.getContentResolver();

        // get the path from the uri first
        if (TextUtils.isEmpty(item.path)) {
            // The resolved path is used for the file name and, below API 24, for orientation; it
            // may stay null.
            item.path = FilePathUtils.getPath(context, item.uri);
        }

        // The name comes from the path when one exists, otherwise from the Uri's FileInfo.
        if (!TextUtils.isEmpty(item.path)) {
            item.fileName = UrlUtils.getFileName(item.path);
        } else if (item.uri != null) {
            item.fileName = FileInfo.create(context, item.uri).getName();
        }
        String fileName = null;
        ImageOrientation orientation = null;
        if (loadByPath) {
            fileName = FileNameUtils.getNameWithoutExtension(item.path);
            orientation = ImageOrientation.fromPath(item.path);
        } else {
            fileName = FileNameUtils.getNameWithoutExtension(item.fileName);

            // On API 24 and up, orientation is read from the Uri's stream; on older releases it is
            // read from the resolved path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                InputStream is = null;
                try {
                    is = cr.openInputStream(item.uri);
                    orientation = ImageOrientation.fromStream(is);
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                orientation = ImageOrientation.fromPath(item.path);
            }
        }
        // GIF detection uses only the file name.
        boolean isGif = UiUtils.isGifFile(item.fileName);

        BitmapFactory.Options op = new BitmapFactory.Options();
        // With inJustDecodeBounds, decoding fills outWidth and outHeight without allocating
        // pixels; the same Options object is reused for the full decode further down.
        op.inJustDecodeBounds = true;

        if (loadByPath) {
            BitmapFactory.decodeFile(item.path, op);
        } else {
            InputStream is = null;
            try {
                is = cr.openInputStream(item.uri);
                // The stream serves only the bounds read; each later decode opens a fresh stream
                // because this one is consumed.
                BitmapFactory.decodeStream(is, null, op);

                // copy the image from the uri to a cache file
                if (originalSize || isGif) {
                    // When the original must be kept, the Uri content is copied into the cache
                    // directory so later steps have a real file, and item.path is changed to that
                    // copy. String.valueOf turns a null name into "null", and getName strips
                    // directory parts, so "../a.gif" becomes "a.gif" before isInsideDir confirms
                    // the location.
                    String cachePath = AppContext.getInstance().getCacheDir() + "/"
                            + new File(String.valueOf(item.fileName)).getName();
                    File cacheFile = new File(cachePath);
                    if (isInsideDir(cacheFile.getParentFile(), cacheFile)) {
                        item.path = cachePath;
                        copyUriToFile(context, item.uri, item.path);
                    } else {
                        Log.e(TAG, "processBitmap() - invalid file name: " + item.fileName);
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // check how many memory does the bitmap occupy
        // if necessary, scale the original bitmap
        Bitmap source = null;
        Bitmap scaledBM = null;
        // The threshold is a pixel count of 1,048,576. A 4000×3000 photo (12,000,000) takes the
        // scaled decode, while an 800×600 one (480,000) is decoded at full size.
        int size = op.outWidth * op.outHeight;
        if (size > 1024 * 1024) {
            try {
                if (loadByPath) {
                    source = BitmapLoader.decodeScaledFile(item.path, 1024, 1024);
                } else {
                    source = BitmapLoader
                            .decodeScaledStream(cr.openInputStream(item.uri), 1024, 1024, false);
                }
            } catch (OutOfMemoryError | FileNotFoundException e) {
                // On out-of-memory or a missing file, source stays null and this branch writes
                // neither a scaled file nor a preview.
                Log.e(TAG, "processBitmap()", e);
            }
            if (source != null) {
                if (orientation != null) {
                    // rotate returns the bitmap turned according to the orientation read earlier;
                    // without one, the decoded bitmap is used as it is.
                    scaledBM = orientation.rotate(source);
                } else {
                    scaledBM = source;
                }

                // An original-size pick or a GIF keeps its original file, the cache copy when it
                // came from a Uri, so a GIF stays animated; the scaled bitmap is used only for the
                // preview.
                if (originalSize || isGif) {
                    // support GIF
                    item.scaledPath = item.path;
                } else {
                    // create scaled file
                    item.scaledPath = ImageUtils.compressToFile(scaledBM, false,
                            Bitmap.CompressFormat.JPEG, ImagePickHelper.createImageFile(fileName));
                }

                // The preview is always made from the scaled, rotated bitmap, even when scaledPath
                // points at the original.
                if (generatePreview) {
                    // create preview bitmap
                    item.previewPath = ImageUtils
                            .saveThumbnail(scaledBM, 0, ImagePickHelper.createImageFile
                                    (String.format("%s_Preview", fileName)));
                }
            }
        } else {
            // Small images are decoded at full resolution, and this branch applies no orientation
            // to them.
            op.inJustDecodeBounds = false;
            if (loadByPath) {
                scaledBM = BitmapFactory.decodeFile(item.path, op);
            } else {
                InputStream is = null;
                try {
                    is = cr.openInputStream(item.uri);
                    scaledBM = BitmapFactory.decodeStream(is, null, op);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Same rule as the large-image branch: originals and GIFs are kept, and everything
            // else is written as a new JPEG.
            if (originalSize || isGif) {
                item.scaledPath = item.path;
            } else {
                item.scaledPath = ImageUtils.compressToFile(scaledBM, false,
                        Bitmap.CompressFormat.JPEG, ImagePickHelper.createImageFile(fileName));
            }
            if (generatePreview) {
                item.previewPath = ImageUtils
                        .saveThumbnail(scaledBM, 0, ImagePickHelper.createImageFile
                                (String.format("%s_Preview", fileName)));
            }
        }
        // Only a GIF is marked for reuse; an original-size pick that is not a GIF is not.
        item.reuseOriginal = isGif;

        // The checksum is simply the file name of scaledPath.
        item.checksum = UrlUtils.getFileName(item.scaledPath);
        // Size is read from the final file, so for originals and GIFs it is the full original
        // size, not the 1024-bounded bitmap.
        Pair<Integer, Integer> imageSize = BitmapLoader.getImageSize(item.scaledPath);
        if (imageSize != null) {
            item.width = imageSize.first;
            item.height = imageSize.second;
        }

        // delete the original file, if needed
        if (deleteOriginal) {
            try {
                FileUtilsCompat.forceDelete(new File(item.path));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Bitmaps are recycled only after every file has been written from them.
        ImageRecycler.recycleBitmap(source);
        ImageRecycler.recycleBitmap(scaledBM);
    }

    /**
     * Carrier for one image through the actions. processBitmap2 writes fileName, scaledPath,
     * previewPath, checksum, width, height and reuseOriginal; orientation, edited, withMetadata,
     * metadata and location are not written in this file.
     */
    public static class MediaItem implements Serializable {
        public Uri uri;
        public String path;
        public String scaledPath;
        public String previewPath;
        public String checksum;
        public String fileName;
        /**
         * Set by the location action with a single "geo_location" entry holding a JSON string.
         */
        public Map<String, String> extras;
        public boolean reuseOriginal;       // if true, no need to compress and reuse the original bitmap
        public boolean originalSize;        // true, use original size
        public int width;
        public int height;
        public String orientation;
        public boolean edited;              // the photo was edited before sending
        public boolean withMetadata;        // send the photo's metadata with it
        public String metadata;
        public Map<String, String> location; // geo location of a location item
    }
}
