/*
 * Callbacks the clip presenter uses to report an error or a shared file, or to close the screen.
 */
package clip.preview;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.ui.base.BaseView;

public interface ClipPreviewView extends BaseView {
    void showError(int errorCode, String message);

    void dismiss();

    void onClipShared(BinderFile binderFile);
}
