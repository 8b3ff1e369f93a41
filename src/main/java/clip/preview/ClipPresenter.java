/*
 * Presenter contract for the clip preview screen, bound to a Binder2 and a ClipPreviewView, with
 * one action that creates a file from a MediaInfo clip in an optional folder.
 */
package clip.preview;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.ui.base.Presenter;

import chat.feed.MediaInfo;

public interface ClipPresenter extends Presenter<ClipPreviewView, Binder2> {
    void createClipFile(@NonNull MediaInfo clip, @Nullable BinderFolder folder);
}
