/*
 * Binder picker that returns the chosen binder to the calling activity as a result. Tapping a row
 * hides the keyboard and asks for confirmation through UiUtils.confirmSaveFiles; on confirm it
 * runs openBinder. A newly created binder goes straight to openBinder. openBinder puts a copied
 * UserBinderVO into the fragment's arguments bundle and finishes the host with that intent.
 */
package sharing;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import app.forward.SelectBinderFragment;
import app.forward.SelectBinderPresenterImpl;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;

import org.parceler.Parcels;

public class BinderPickerFragment extends SelectBinderFragment {

    private static final String TAG = BinderPickerFragment.class.getSimpleName();

    private void openBinder(UserBinder binder) {
        // A binder that SelectBinderPresenterImpl reports as not selectable is ignored, and the
        // picker stays open.
        if (!SelectBinderPresenterImpl.isSelectable(binder)) {
            Log.w(TAG,"onBinderClick(), you're viewer!");
            return;
        }
        Intent intent = new Intent();

        // Reuses the arguments passed to this fragment, so they travel back in the result along
        // with the chosen binder.
        Bundle bundle = getArguments();
        if (bundle == null) {
            bundle = new Bundle();
        }

        UserBinderVO binderVO = new UserBinderVO();
        binderVO.copyFrom(binder);
        bundle.putParcelable("extra_open_in_binder", Parcels.wrap(binderVO));
        intent.putExtras(bundle);

        // -1 equals Activity.RESULT_OK.
        DimenUtil.finishWithResult(getHostActivity(), -1, intent);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        UiUtils.hideSoftKeyboard(getHostActivity(), v);
        final UserBinder binder = (UserBinder) getListAdapter().getItem(position);
        // A row with no binder cancels the whole pick.
        if (binder == null) {
            DimenUtil.finishWithResult(getHostActivity(), Activity.RESULT_CANCELED, null);
            return;
        }
        UiUtils.confirmSaveFiles(getContext(), true, binder, null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openBinder(binder);
            }
        });
    }

    @Override
    protected boolean isCurrentBinderShown() {
        return false;
    }

    @Override
    public void onBinderCreated(UserBinder binder) {
        Log.v(TAG,"onNewBoardCreated()");
        openBinder(binder);
    }
}
