/*
 * Concrete preview screen that adds sharing: the share button hands the clip and folder to the
 * presenter. Progress is shown through the host activity's progress HUD, which is dismissed when
 * the fragment is destroyed.
 */
package clip.preview;

import android.os.Bundle;
import android.view.View;

import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.mepsdk.R;

public class ClipShareFragment extends ClipPreviewFragment {

    private void shareClip() {
        // Does nothing when no entity argument produced a presenter.
        if (presenter != null) {
            presenter.createClipFile(clip, folder);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.clip_share_button) {
            shareClip();
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ProgressHudManager.dismissForContext(getHostActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void showProgress() {
        ProgressHudManager.showProgress(getHostActivity(), false);
    }

}
