package app.signature.decline;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.textfield.TextInputEditText;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.base.PresenterFragment;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.mepsdk.R;

import core.AppContext;
import util.UserNames;
import app.util.WorkflowUtil;
import org.parceler.Parcels;

/**
 * Lets the user enter a reason for declining a signature file and returns it to the calling
 * activity.
 */
public class DeclineReasonFragment extends PresenterFragment<DeclineReasonPresenter> implements View.OnClickListener, DeclineReasonView {

    private ActionBar actionBar;
    private TextInputEditText reasonInput;
    private MenuItem declineItem;

    private SignatureFile signatureFile;
    private String fileName;

    /**
     * Standard-type binders show the workflow step. Step index 0 gets the title without a number
     * and other indexes get the numbered one. Other binders show the file name.
     */
    private void updateTitle() {
        if (signatureFile != null) {
            Binder2 binderObject = new Binder2(signatureFile.getObjectId());
            if (binderObject.isStandardType()) {
                int stepIndex = WorkflowUtil.getStepIndex(binderObject, signatureFile);
                if (stepIndex == 0) {
                    actionBar.setTitle(getString(R.string.Step_Details));
                } else {
                    actionBar.setTitle(getString(R.string.Step_Details_Step_pos, stepIndex));
                }
            } else {
                actionBar.setTitle(signatureFile.getName());
            }
        }
    }

    private void updateMenu(boolean enable) {
        // Does nothing until the options menu has been created.
        if (declineItem != null) {
            Spannable spText = new SpannableString(AppContext.getString(R.string.Decline));
            // The menu item shows text, so its state is shown by recoloring the title with a span.
            // Each color falls back to transparent if the theme attribute doesn't resolve.
            @ColorInt int color = enable ? MaterialColors.getColor(requireContext(), R.attr.colorPrimary, Color.TRANSPARENT) : MaterialColors.getColor(requireContext(), R.attr.colorOnDisabled, Color.TRANSPARENT);
            spText.setSpan(new ForegroundColorSpan(color), 0, spText.length(), 0);
            declineItem.setTitle(spText);
            declineItem.setEnabled(enable);
        }
    }

    @Override
    public void showFileDeletedAlert() {
        // Confirming closes the host activity, because the file being declined is gone.
        MXAlertDialog.show(getContext(), getString(R.string.file_has_deleted, fileName), R.string.OK, new MXAlertDialog.DialogCallback() {
            @Override
            public void onConfirm() {
                DimenUtil.closeActivity(getHostActivity());
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        presenter = new DeclineReasonPresenterImpl();

        signatureFile = getArguments().getParcelable("KEY_SIGN_FILE");
        if (signatureFile != null) {
            // Only the file's name is kept; it fills the deleted-file alert.
            fileName = signatureFile.getName();
        }

        BinderObjectVO boVO = null;
        if (getArguments() != null) {
            boVO = Parcels.unwrap(getArguments().getParcelable("BinderObjectVO"));
        }
        // The presenter gets its data and the watched file only when the binder VO is present.
        if (boVO != null) {
            presenter.setData(boVO);
            presenter.setSignatureFile(signatureFile);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_decline_reason, container, false);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_branding_text, menu);
        declineItem = menu.findItem(R.id.menu_item_text);
        updateMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.menu_item_text) {
            // When offline, the tap is consumed and the screen stays open with no result set.
            if (!UiUtils.isOnline(getContext())) {
                return true;
            }
            final Intent intent = new Intent();
            // The binder and file parcelables from the arguments are passed back as received, next
            // to the typed reason.
            intent.putExtra("KEY_DECLINE_REASON", reasonInput.getText().toString());
            intent.putExtra("BinderObjectVO", (Parcelable) getArguments().getParcelable("BinderObjectVO"));
            intent.putExtra("KEY_SIGN_FILE", (Parcelable) getArguments().getParcelable("KEY_SIGN_FILE"));
            // The result has to be set before the activity closes, or the caller won't receive it.
            getHostActivity().setResult(Activity.RESULT_OK, intent);

            DimenUtil.closeActivity(getHostActivity());

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) getHostActivity();
        if (activity != null) {
            Toolbar toolbar = view.findViewById(R.id.toolbar_decline_reason);
            activity.setSupportActionBar(toolbar);

            // The title and options menu are set up only when an action bar exists. Without one,
            // updateMenu never runs.
            actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                updateTitle();
                setHasOptionsMenu(true);
            }

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getHostActivity() != null) {
                        getHostActivity().onBackPressed();
                    }
                }
            });
        }

        reasonInput = view.findViewById(R.id.et_reason);
        ((TextView) view.findViewById(R.id.tv_max_characters)).setText(AppContext.formatString(R.string.Max_number_characters, 100));

        // Attached last, after reasonInput is bound, because attaching starts a fetch whose
        // updates can call back into this view.
        presenter.attachView(this);
    }

    @Override
    public void onClick(View v) {

    }
}
