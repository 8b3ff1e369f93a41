package app.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.UserBinder;

import java.io.File;
import java.util.ArrayList;

import app.media.MediaProcessTask;
import core.AppContext;

/**
 * Turns the results of the media pickers and the camera into MediaProcessTask requests and hands
 * the processed result (a Message with what 1012 and the action in arg1) to the callback. Request
 * codes as the pickers use them: 3 photo taken, 5 video picked, 6 video taken, 10 place picked,
 * 12 photos picked.
 */
public class ImagePickHelper {

    public interface ResultCallback {
        void onResult(Message msg);
    }

    /**
     * A new file for a processed image, in the app's temporary directory.
     */
    public static File createImageFile(String name) {
        File dir = new File(AppContext.getTempDir());
        dir.mkdirs();
        return new File(dir, name + ".jpg");
    }

    public static void handleActivityResult(Context context, ResultCallback callback, int requestCode, int resultCode, Intent data) {
        handleActivityResult(context, callback, requestCode, resultCode, data, false, null, null);
    }

    /**
     * With originalSize, picked photos keep their size. The binder and folder the media is meant
     * for stay with the caller, which uploads on the callback.
     */
    public static void handleActivityResult(Context context, final ResultCallback callback, int requestCode, int resultCode, Intent data,
                                            boolean originalSize, UserBinder binder, BinderFolder folder) {
        if (resultCode != Activity.RESULT_OK || callback == null) {
            return;
        }
        Message request = Message.obtain();
        Bundle bundle = new Bundle();
        switch (requestCode) {
            case 3: {
                request.arg1 = 1;
                MediaProcessTask.MediaItem item = new MediaProcessTask.MediaItem();
                item.path = new File(AppContext.getTempDir(), "taken_picture.jpg").getAbsolutePath();
                request.obj = item;
                break;
            }
            case 12: {
                request.arg1 = 2;
                ArrayList<Intent> intents = new ArrayList<>();
                ClipData clip = data == null ? null : data.getClipData();
                if (clip != null) {
                    for (int i = 0; i < clip.getItemCount(); i++) {
                        intents.add(new Intent().setData(clip.getItemAt(i).getUri()));
                    }
                } else if (data != null && data.getData() != null) {
                    intents.add(new Intent().setData(data.getData()));
                }
                bundle.putSerializable("data", intents);
                bundle.putBoolean("original_size", originalSize);
                break;
            }
            case 5:
                request.arg1 = 4;
                bundle.putParcelable("data", data);
                break;
            case 6:
                request.arg1 = 5;
                bundle.putParcelable("data", data);
                break;
            case 10:
                request.arg1 = 8;
                // the place's picture and geo data are filled into this item (MediaProcessTask, action 8)
                request.obj = new MediaProcessTask.MediaItem();
                bundle.putParcelable("data", data);
                break;
            default:
                return;
        }
        request.setData(bundle);
        new MediaProcessTask(context) {
            @Override
            protected void onPostExecute(Message message) {
                if (message != null) {
                    callback.onResult(message);
                }
            }
        }.execute(request);
    }
}
