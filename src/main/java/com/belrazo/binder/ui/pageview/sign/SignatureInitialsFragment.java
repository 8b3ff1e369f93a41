/*
 * Builds a screen where the user types initials and a name, picks or edits a signature image, and
 * then accepts. Each keystroke in the name field re-renders a text signature bitmap in the last
 * font chosen, if one was chosen. Tapping the signature area opens an editor activity, whose
 * result stores a saved signature path and a font id. The accept button is enabled only when the
 * name, the initials and some signature (a saved path or a live bitmap) are all present. The
 * SignatureDialogView overrides then save, upload, show dialogs or navigate away. EventBus
 * registration spans onViewCreated to onDestroyView, and mLastFontId survives recreation through
 * Icepick.
 */
package com.belrazo.binder.ui.pageview.sign;

import app.esign.SignatureContract;
import app.esign.SignatureDialogView;
import app.esign.SignaturePresenter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.mepsdk.R;

import app.callback.ProfileInteractorImpl;
import app.payload.ItemPayload;
import app.signature.model.SignatureModel;
import app.signature.ui.SignatureFragment;
import app.binder.files.FileRequestLoader;
import app.util.AvatarImageLoader;

import org.parceler.Parcels;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import config.AppConfig;

import core.AppContext;

/**
 * Serves as click listener for the signature views and the accept button, and as TextWatcher for
 * the initials field; the focus callback does nothing.
 */
public class SignatureInitialsFragment extends BaseFragment implements SignatureDialogView, View.OnClickListener, TextWatcher, View.OnFocusChangeListener {
    private static final String TAG = SignatureInitialsFragment.class.getSimpleName();
    private TextInputEditText initialsEditText;
    private TextInputEditText nameEditText;
    private ImageView signatureImage;
    private MaterialButton acceptButton;

    /**
     * Handles initials, name and the final save; uploadPresenter only uploads an exported
     * signature file for non-anonymous users.
     */
    private SignatureContract presenter;
    private app.signature.ui.SignatureContract uploadPresenter;
    /**
     * Both stay null if the matching argument is absent from the fragment arguments.
     */
    private Binder2 binderObject;
    private SignatureFile signatureFile;
    /**
     * Chooses in onDeleteConfirmed between starting ESignActivity and opening the file through
     * BinderNavigator.
     */
    private boolean signNow;
    /**
     * When true, exported signatures stay in AppConfig instead of being uploaded, and the initials
     * are not prefilled.
     */
    private boolean anonymous;
    /**
     * Time of the last editor launch in milliseconds. It starts at 0, so the first tap always
     * passes the two-second check.
     */
    private long lastLaunchTime = 0;
    private SignatureModel textSignatureHelper;
    private FileRequestLoader signatureLoader;
    /**
     * Owned by this fragment: replaced on each name edit, recycled and nulled by
     * recycleTextSignature, and cleared when the editor returns a result.
     */
    private Bitmap textSignatureBitmap;
    /**
     * Re-renders the text signature and re-checks the accept button on every change to the name
     * field.
     */
    private final TextWatcher nameTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            createTextSignature(nameEditText.getText().toString());

            updateAcceptButtonState();
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Writes the live bitmap as a PNG to one fixed cache file and returns a Uri of its path, or
     * null when there is no bitmap. If the bitmap is already recycled, nothing is written and the
     * path of whatever file exists is returned. An IOException is only printed, and the path is
     * still returned.
     */
    private Uri createTextSignatureUri()
    {
        if (textSignatureBitmap == null)
        {
            Log.w(TAG, "createTextSignatureUri: no temp signature");
            return null;
        }

        // Because the name is fixed, each call overwrites the same cache file.
        File saveDir = new File(getContext().getCacheDir(), "temp_text_signature.png");
        try {
            if (!saveDir.exists()) {
                saveDir.createNewFile();
            }
            if (!textSignatureBitmap.isRecycled()) {
                FileOutputStream fos = new FileOutputStream(saveDir);
                textSignatureBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Parses the bare absolute path, so the Uri has no scheme.
        return Uri.parse(saveDir.getAbsolutePath());

    }

    /**
     * Passes the anonymous flag, the current name, the last font and the temp bitmap Uri to
     * SignatureFragment inside SignatureActivity. The result comes back through
     * editSignatureLauncher to onEditSignatureResult.
     */
    private void openSignatureEditor() {
        // Ignore repeated taps within two seconds.
        if (System.currentTimeMillis() - lastLaunchTime > 2000) {
            Bundle args = new Bundle();
            args.putBoolean("isAnonymous", anonymous);
            args.putString("full_name", nameEditText.getText().toString());

            // A font id of 0 means no font has been chosen yet, so the key is left out.
            if (mLastFontId != 0)
            {
                args.putInt("last_font_id", mLastFontId);
            }

            Uri tempTextSignatureUri = createTextSignatureUri();
            if (tempTextSignatureUri != null)
            {
                args.putParcelable("temp_text_signature_uri", tempTextSignatureUri);
            }


            DimenUtil.startFragmentForResult(getHostActivity(), editSignatureLauncher, SignatureActivity.class, SignatureFragment.class.getName(), args);
            // Stamped only after a launch, so ignored taps do not extend the window.
            lastLaunchTime = System.currentTimeMillis();
        }
    }

    /**
     * Compares raw screen coordinates with the bounds of the initials field, using strict
     * comparisons, so a touch exactly on an edge counts as outside. Returns false while the field
     * is null, before onViewCreated. Example: a field at (100,200) sized 300x50 is inside for
     * 100<x<400 and 200<y<250, so a touch at (400,220) is outside.
     */
    private boolean isTouchOutsideEditText(MotionEvent event) {
        boolean eventHandled = false;
        if (initialsEditText != null) {
            int[] location = {0, 0};
            initialsEditText.getLocationOnScreen(location);

            int x = location[0];
            int y = location[1];

            int maxHeight = y + initialsEditText.getHeight();
            int maxWidth = x + initialsEditText.getWidth();

            if (!(event.getRawX() > x && event.getRawX() < maxWidth && event.getRawY() > y && event.getRawY() < maxHeight)) {
                eventHandled = true;
            }
        }
        return eventHandled;
    }

    /**
     * Registered as a field initializer so that registration happens before the fragment is
     * created, which registerForActivityResult requires.
     */
    private final ActivityResultLauncher<Intent> editSignatureLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(), this::onEditSignatureResult
            );

    /**
     * Acts only on RESULT_OK with data. It stores the returned path globally in AppConfig and
     * drops the text bitmap, so the saved image alone backs the signature. The image is loaded at
     * the view's current size, and the button is re-checked only when the view exists.
     */
    private void onEditSignatureResult(ActivityResult result) {

        com.belrazo.util.Log.d(TAG, "mEditSignatureLauncher result={}", result);

        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            if (data != null) {

                // A missing extra gives 0, which turns off text rendering in createTextSignature
                // until a font is chosen again.
                mLastFontId = data.getIntExtra("font_id", 0);

                String path = data.getStringExtra("KEY_SIGN_FILE_PATH");
                AppConfig.getInstance().setSavedSignaturePath(path);

                recycleTextSignature();

                if (signatureImage != null) {
                    AvatarImageLoader.loadImage(
                            path,
                            0,
                            0,
                            signatureImage.getWidth(),
                            signatureImage.getHeight(),
                            signatureImage);

                    updateAcceptButtonState();
                }
            }
        }
    }

    // Hides the keyboard when the root view is touched outside the initials field.
    private boolean onRootTouch(View v, MotionEvent event) {
        if (isTouchOutsideEditText(event)) {
            DimenUtil.hideKeyboard(getHostActivity());
        }
        // Returns false so the touch is not consumed and child views still receive it.
        return false;
    }

    private void onNavigationBack(View view) {
        if (getHostActivity() != null) {
            getHostActivity().onBackPressed();
        }
    }

    /**
     * Posts an ItemPayload of type 222 before finishing, so subscribers see it while the host
     * activity still exists.
     */
    private void onCancelDialogConfirmed(DialogInterface dialogInterface, int i) {
        EventBus.getDefault().post(new ItemPayload(222));
        getHostActivity().finish();
    }

    /**
     * Not cancelable, so the only way out is the button, which finishes the host activity.
     */
    private void showConversationCanceledDialog() {
        new MaterialAlertDialogBuilder(getContext())
                .setTitle(R.string.Flow_conversation_canceled)
                .setMessage(R.string.Flow_conversation_canceled_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.Dismiss, (dialogInterface, i) -> onCancelDialogConfirmed(dialogInterface, i))
                .show();
    }


    /**
     * The guard avoids recycling twice; nulling afterwards makes hasTextSignature false.
     */
    private void recycleTextSignature() {
        if (hasTextSignature()) {
            textSignatureBitmap.recycle();
            textSignatureBitmap = null;
        }
    }

    private void showTypeDeletedDialog() {
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(getString(R.string.Current_type_was_deleted, getString(R.string.E_Sign)))
                .setMessage(R.string.Current_type_was_deleted_msg)
                .setNegativeButton(R.string.Dismiss, (dialog, which) -> onTypeDeletedDismiss(dialog, which))
                .show();
    }

    /**
     * Not cancelable. The message depends on whether the binder is a flow step, and dismissing it
     * finishes the activity.
     */
    private void showContentUpdatedDialog(Binder2 selectedBinder) {
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(getString(R.string.Action_type_content_updated, getString(R.string.E_Sign)))
                .setCancelable(false)
                .setMessage(getString(selectedBinder.isFlowStep() ? R.string.Step_Action_type_content_updated_msg : R.string.Action_type_content_updated_msg))
                .setNegativeButton(R.string.Dismiss, (dialog, which) -> onContentUpdatedDismiss(dialog, which))
                .show();
    }

    private void showStepRemovedDialog() {
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.Current_step_was_removed)
                .setMessage(R.string.step_remove_message)
                .setNegativeButton(R.string.Dismiss, (dialog, which) -> onStepRemovedDismiss(dialog, which))
                .show();
    }


    /**
     * Each of these three dismiss handlers finishes the activity, ending the screen after the
     * dialog.
     */
    private void onTypeDeletedDismiss(DialogInterface dialogInterface, int i) {
        requireActivity().finish();
    }

    private void onContentUpdatedDismiss(DialogInterface dialogInterface, int i) {
        requireActivity().finish();
    }

    private void onStepRemovedDismiss(DialogInterface dialogInterface, int i) {
        requireActivity().finish();
    }

    /**
     * The button needs a trimmed non-empty name and initials, plus either a non-empty saved path
     * in AppConfig or a live text bitmap. Example: a name of three spaces trims to empty, so the
     * button stays disabled even with a signature present.
     */
    private void updateAcceptButtonState() {
        boolean isNameValid = nameEditText != null && !TextUtils.isEmpty(nameEditText.getText().toString().trim());
        boolean isInitialsValid = initialsEditText != null && !TextUtils.isEmpty(initialsEditText.getText().toString().trim());
        boolean isSignatureValid = !TextUtils.isEmpty(AppConfig.getInstance().getSavedSignaturePath()) || hasTextSignature();
        if (acceptButton != null) {
            acceptButton.setEnabled(isInitialsValid && isSignatureValid && isNameValid);
        }
    }

    private boolean hasTextSignature()
    {
        return textSignatureBitmap != null && !textSignatureBitmap.isRecycled();
    }

    /**
     * Package-private so the generated Icepick injector in this package can read and write it; 0
     * means no font has been chosen.
     */
    int mLastFontId=0;

    /**
     * Always drops the old bitmap first, so with no font the image view keeps its last image while
     * hasTextSignature turns false. An empty name is replaced by the presenter's default signature
     * name. Example: with a font chosen and the name cleared, the default name is rendered in that
     * font.
     */
    private void createTextSignature(String content) {
        recycleTextSignature();

        com.belrazo.util.Log.i(TAG, "createTextSignature: mLastFontId={}", mLastFontId);

        if (mLastFontId == 0)
        {
            return;
        }

        if (TextUtils.isEmpty(content) && presenter != null) {
            content = presenter.getDefaultSignatureName();
        }

        textSignatureBitmap = SignatureModel.renderTextBitmap(content, ResourcesCompat.getFont(requireContext(), mLastFontId));
        signatureImage.setImageBitmap(textSignatureBitmap);
    }

    /**
     * Only when a live text bitmap exists does this export it to a file, storing the path in
     * AppConfig for anonymous users and uploading it otherwise. In every case it then saves the
     * signature through the presenter.
     */
    @Override
    public void showEmptyState() {
        if (hasTextSignature() && textSignatureHelper != null && uploadPresenter != null) {

            textSignatureHelper.saveSignatureImage(textSignatureBitmap);
            String filePath = textSignatureHelper.exportSignatureFile();

            if (!TextUtils.isEmpty(filePath)) {

                File file = new File(filePath);
                // The export may return a path with no file behind it, so the path is used only
                // when a regular file exists.
                if (file.isFile() && file.exists()) {

                    if (anonymous) {
                        AppConfig.getInstance().setSavedSignaturePath(filePath);
                    } else {
                        uploadPresenter.updateUserSignature(filePath, 10);
                    }
                }
            }
        }

        // Sends the initials, the current user's signature style and the anonymous flag, whether
        // or not a text bitmap was exported.
        presenter.saveSignature(initialsEditText.getText().toString(), ProfileInteractorImpl.getInstance().getCurrentUser().getSignatureStyle(), anonymous);
    }

    public void setInitialsText(String initials) {
        if (initialsEditText != null) {
            initialsEditText.setText(initials);
            if (!TextUtils.isEmpty(initials)) {
                // Places the caret after the last character.
                initialsEditText.setSelection(initials.length());
            }
        }
    }

    /**
     * If the file's parent object was created by someone other than the current user, this shows
     * the content-updated dialog. Otherwise, including when there is no parent or creator, it
     * shows a retry toast. signatureFile must be set.
     */
    @Override
    public void showSignerList() {
        if (signatureFile.getParentObject() != null) {
            UserBase creator = signatureFile.getParentObject().getCreator();
            if (creator != null && !creator.isMyself()) {
                showContentUpdatedDialog(binderObject);
                return;
            }
        }
        Toast.makeText(
                AppContext.getContext(),
                R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue,
                Toast.LENGTH_LONG).show();
    }

    @Override
    public void showWarning(String message) {
        if (!TextUtils.isEmpty(message)) {
            // Setting the name fires nameTextWatcher, so the text signature and button state
            // follow; null or empty messages are ignored.
            nameEditText.setText(message);
        }
    }

    @Override
    public void showTitle(String title) {
        // The title argument is ignored; the flow-step flag alone picks the dialog.
        if (binderObject.isFlowStep())
            showStepRemovedDialog();
        else
            showTypeDeletedDialog();
    }

    /**
     * Stores the path globally, loads it with Glide, and re-checks the button, so a path arriving
     * here can enable accept.
     */
    @Override
    public void showMessage(String path) {
        AppConfig.getInstance().setSavedSignaturePath(path);

        if (signatureImage != null) {
            Glide.with(this).load(path).into(signatureImage);
        }

        updateAcceptButtonState();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.accept_signature) {
            // Accept only asks the presenter to rename with the current name. Saving and
            // navigation follow through the view callbacks.
            presenter.renameSignature(nameEditText.getText().toString());
        } else if (view.getId() == R.id.signature_image ||
                view.getId() == R.id.signature_image_delete ||
                view.getId() == R.id.signature_layout) {
            // The image, the delete icon and the layout all open the editor, which is debounced in
            // openSignatureEditor.
            openSignatureEditor();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes arguments were supplied, since they are read without a null check.
        Bundle args = getArguments();

        BinderObjectVO binderObjectVO = Parcels.unwrap(args.getParcelable("BinderObjectVO"));
        if (binderObjectVO != null) {
            binderObject = binderObjectVO.toBinderObject();
        }
        BinderFileVO binderFileVO = Parcels.unwrap(args.getParcelable("BinderFileVO"));
        if (binderFileVO != null) {
            signatureFile = binderFileVO.toSignatureFile();
        }
        signNow = getArguments().getBoolean("key_sign_now", false);
        anonymous = getArguments().getBoolean("key_anonymous_sign", false);

        // Restores mLastFontId; on first creation the bundle is null and the injector returns at
        // once.
        icepick.Icepick.restoreInstanceState(this, savedInstanceState);

        textSignatureHelper = new SignatureModel(AppContext.getCacheDirPath(), false);

        presenter = new SignaturePresenter();
        // The presenter may receive null data when the matching argument was absent.
        presenter.setData(signatureFile);
        presenter.setBinderObject(binderObject);

        uploadPresenter = new app.signature.ui.SignaturePresenter();
        uploadPresenter.setData(false);

    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // mRootView is kept because onViewCreated looks up every child view through it.
        mRootView = inflater.inflate(R.layout.signature_initials_fragment, container, false);
        mRootView.setOnTouchListener((view, motionEvent) -> onRootTouch(view, motionEvent));
        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleanup waits for onDestroy, while detachView happens earlier in onDestroyView.
        if (presenter != null)
            presenter.cleanup();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Listeners are removed before the bitmap is recycled, so no late text event re-renders
        // into a released view.
        initialsEditText.removeTextChangedListener(this);
        nameEditText.removeTextChangedListener(nameTextWatcher);
        recycleTextSignature();
        if (presenter != null)
            presenter.detachView();
        if (signatureLoader != null) {
            signatureLoader.release();
            signatureLoader = null;
        }
        // Undoes EventBus.getDefault().register(this) from onViewCreated; keep the two calls paired.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        icepick.Icepick.saveInstanceState(this, outState);
    }

    // Event 227 carries the signature file whose conversation was canceled.
    @Subscribe
    public void onSubscribeEvent(ItemPayload payload) {
        if (payload.getType() == 227) {
            SignatureFile file = (SignatureFile) payload.getData();
            // Compares by reference, so only the same SignatureFile instance triggers the dialog,
            // not an equal copy.
            if (file == signatureFile)
                showConversationCanceledDialog();
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (presenter != null)
            presenter.getSignaturePath();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {

    }

    /**
     * Registers for events, wires the toolbar, text fields, layout, image and button, then
     * attaches the presenter. For non-anonymous users it prefills the initials and requests the
     * signature path. Finally it starts loading the signature file.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EventBus.getDefault().register(this);

        Toolbar toolbar = view.findViewById(R.id.toolbar_signature_initials);
        toolbar.setNavigationOnClickListener((v) -> onNavigationBack(v));

        initialsEditText = (TextInputEditText) mRootView.findViewById(R.id.ab_editText);
        initialsEditText.addTextChangedListener(this);

        nameEditText = (TextInputEditText) mRootView.findViewById(R.id.name_editText);
        nameEditText.addTextChangedListener(nameTextWatcher);

        ConstraintLayout nameLayout = (ConstraintLayout) mRootView.findViewById(R.id.signature_layout);

        // Any failure while building the focus background, such as the drawable not being a
        // GradientDrawable, is logged, and the layout keeps its inflated background.
        try {
            StateListDrawable drawable = new StateListDrawable();
            // StateListDrawable uses the first added state that matches, so the window-unfocused
            // entry is checked before the focused one.
            drawable.addState(new int[]{-android.R.attr.state_window_focused}, AppContext.getDrawable(R.drawable.select_signer_edittext_normal));
            Drawable focusDrawable = AppContext.getDrawable(R.drawable.select_signer_edittext_focus);
            ((GradientDrawable) focusDrawable).setStroke(AppContext.getDimensionPixelSize(R.dimen.dimen_2),
                    MaterialColors.getColor(nameLayout, R.attr.colorPrimary));
            drawable.addState(new int[]{android.R.attr.state_focused}, focusDrawable);
            nameLayout.setBackground(drawable);
        } catch (Exception e) {
            com.belrazo.util.Log.e(TAG, "set background error");
        }
        nameLayout.setOnClickListener(this);
        nameLayout.setOnFocusChangeListener(this);

        signatureImage = (ImageView) mRootView.findViewById(R.id.signature_image);
        signatureImage.setOnClickListener(this);

        ((ImageView) mRootView.findViewById(R.id.signature_image_delete)).setOnClickListener(this);

        acceptButton = (MaterialButton) mRootView.findViewById(R.id.accept_signature);
        acceptButton.setOnClickListener(this);

        if (presenter != null) {
            presenter.attachView(this);
            if (!anonymous) {
                // The initials watcher is already attached, so setting the text also calls
                // getSignaturePath before the explicit call below.
                setInitialsText(presenter.getBinderId());
                presenter.getSignaturePath();
            }
            // Runs after prefilling so the button reflects the initial field values.
            updateAcceptButtonState();
        }

        signatureLoader = new FileRequestLoader();
        // Loading starts after the views exist; the loader is released in onDestroyView.
        signatureLoader.loadFile(signatureFile);
    }

    @Override
    public void dismissDialog() {
        showContentUpdatedDialog(binderObject);
    }

    @Override
    public void onDeleteConfirmed() {
        if (signNow) {
            // Starts ESignActivity with mode 3 for the binder and the file.
            startActivity(ESignActivity.newIntent(requireContext(), binderObject.getBinderId(), signatureFile, 3));
        } else {
            // Uses the feed sequence argument, which defaults to 0 when absent.
            BinderNavigator.openSignatureFile(getHostActivity(), binderObject, signatureFile, false, getArguments().getLong("file_page_feed_sequence", 0L));
        }

        // Closes the host activity in both branches after starting the next screen.
        DimenUtil.closeActivity(getHostActivity());

    }
}
