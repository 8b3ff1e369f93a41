/*
 * Declares what a resource list presenter can be told to show, typed on ResourceListView as its
 * view and UserBinder as its data; each method passes one thing to display, such as a feed, a file
 * with its folder, a count, error text, or lists of names or URIs.
 */
package app.sr;

import android.net.Uri;

import app.media.MediaProcessTask;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.Presenter;

import java.util.List;

/**
 * Presenter for a binder resource list view.
 */

public interface BinderResourceView extends Presenter<ResourceListView, UserBinder> {
    void showResourceAdded(BinderFeed selectionFeed, String friendlyFileName);
    void showResource(BinderFeed item);

    void showBinderFile(MediaProcessTask.VideoInfo item, BinderFolder binderFolder);

    void showCount(int count);

    void showError(String errorMsg);

    void showChannelFile(MediaProcessTask.MediaItem item, BinderFolder folder);

    void showChannelFiles(List<MediaProcessTask.MediaItem> items, BinderFolder folder);

    void showUploadedNames(BinderFolder folder, List<String> names);

    void showImportedUris(BinderFolder folder, List<Uri> items);
}
