/*
 * Lets the user choose a binder to copy into. Picking a binder that SelectBinderPresenterImpl
 * accepts stores it and shows a confirm dialog. Confirming hides the keyboard, asks the presenter
 * to open it with the fragment arguments, and finishes the host activity. The chosen binder
 * survives recreation by being saved as a parceled UserBinderVO.
 */
package app.forward;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import app.util.BinderUtil2;

public class ForwardBinderFragment extends SelectBinderFragment {
    private static final String TAG = "forward_binder_fragment";
    private static final String DLG_TAG_ACTION_CONFIRM = "action_confirm_dlg";

    private UserBinder selectedBinder;

    @Override
    protected boolean isSelectable(UserBinder binder) {
        // Returns false for every binder.
        return false;
    }

    private void showCopyConfirmDialog(UserBinder binder) {
        if (binder == null) {
            Log.w(TAG, "showActionConfirmDialog: invalid binder!");
            return;
        }
        CommonDialog.Builder builder = new CommonDialog.Builder(getHostActivity());
        builder.setTitle(R.string.Copy_to);
        builder.setMessage(BinderUtil2.getBinderDisplayName(binder));
        builder.setListener(this);
        builder.setPositiveButton(R.string.OK, this);
        builder.setNegativeButton(R.string.Cancel, this);
        super.showDialog(builder.create(), DLG_TAG_ACTION_CONFIRM);
    }

    @Override
    public void onClickPositive(CommonDialog dialog) {
        // The tag tells this confirm dialog apart from dialogs handled by the base class.
        if (DLG_TAG_ACTION_CONFIRM.equals(dialog.getTag())) {
            DimenUtil.hideSoftKeyboard(getHostActivity());
            // If the presenter is null, nothing is opened, but the activity still finishes below.
            if (presenter != null) {
                ((SelectBinderPresenter) presenter).openBinder(selectedBinder, getArguments());
            }
            // The choice is made: the picker closes, as the folder picker does after submitting.
            DimenUtil.finishActivity(getHostActivity());
        } else {
            super.onClickPositive(dialog);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restore state
        if (savedInstanceState != null) {
            // Uses the same "UserBinderVO" key that onSaveInstanceState writes; with no saved
            // binder, vo stays null and selectedBinder is left unset.
            Parcelable parcel = savedInstanceState.getParcelable("UserBinderVO");
            UserBinderVO vo = Parcels.unwrap(parcel);
            if (vo != null) {
                selectedBinder = vo.toUserBinder();
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Nothing is saved until a binder has been chosen.
        if (selectedBinder != null) {
            UserBinderVO vo = new UserBinderVO();
            vo.copyFrom(selectedBinder);
            outState.putParcelable("UserBinderVO", Parcels.wrap(vo));
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void selectBinder(UserBinder binder) {
        // A binder the presenter rejects is only logged; no dialog appears and selectedBinder
        // keeps its previous value.
        if (!SelectBinderPresenterImpl.isSelectable(binder)) {
            Log.w(TAG, "onBoardSelected(), you're viewer!");
        } else {
            selectedBinder = binder;
            showCopyConfirmDialog(binder);
        }
    }
}
