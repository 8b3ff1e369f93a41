/*
 * Lets the user edit their first name, last name, title and avatar photo, while the presenter
 * supplies the account and performs the save. onViewCreated binds the views and attaches the
 * fragment to the presenter, which calls back showAccount to fill the fields and lock them
 * according to user type and organization settings. Text edits and applied photos call
 * updateDoneState, which enables Done only when hasChanges finds a difference. A photo goes from
 * the avatar menu through a permission request to the camera or picker, then through
 * onActivityResult into a crop step, and finally into applyPickedBitmap, which saves files whose
 * paths Done passes to updateAccount.
 */
package profile.contact;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.snackbar.Snackbar;
import com.belrazo.binder.model.entity.CurrentUser;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.base.PresenterFragment;
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;
import com.soundcloud.android.crop.Crop;

import app.deeplink.SessionUtils;
import core.AppContext;
import app.signing.FileInfo;
import app.binder.model.Group2;
import permission.PermissionRequester;
import app.board.SessionManager;
import app.util.CameraIntents;
import app.util.FileChooser;
import app.util.ImageRecycler;
import app.util.ImageUtils;
import app.util.SharedPrefsUtils;
import app.util.SnackbarUtil;
import app.util.UserAvatarUtil;
import app.util.UserNameUtil;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the AccountView for the presenter created in its constructor; the presenter reads and
 * writes the account, and this class collects input and shows results.
 */
public class EditProfileFragment extends PresenterFragment<AccountPresenter> implements AccountView {
    private static final String TAG = EditProfileFragment.class.getSimpleName();

    /**
     * One watcher is shared by the name and title inputs and kept in a field so onDestroyView can
     * detach it.
     */
    private TextWatcher avatarWatcher;
    private MXAvatarImageView avatarView;
    private EditText firstNameInput;
    private EditText lastNameInput;
    private EditText titleInput;
    private EditText companyInput;

    private View firstNameGroup;
    private View lastNameGroup;
    private View titleGroup;
    private View companyGroup;
    private MenuItem doneItem;

    private Listener listener;

    /**
     * Paths of the files saved from the last applied bitmap; they stay null until a photo is
     * applied, and the presenter treats any non-empty one as a request to update images.
     */
    private String pictureLarge;
    private String pictureMedium;
    private String pictureSmall;
    /**
     * Set once a bitmap is applied, so Done can be enabled even when every text field still
     * matches the account.
     */
    private boolean photoChanged = false;
    /**
     * Rotation in degrees read from the captured file or the crop output and applied before
     * saving; the avatar tap resets it so a previous pick does not carry over.
     */
    private int rotation = 0;

    /**
     * The presenter exists before any view, so onViewCreated can attach to it straight away.
     */
    public EditProfileFragment() {
        presenter = new EditProfilePresenterImpl();
    }

    /**
     * A blank first name returns false whatever else changed, so Done stays disabled while it is
     * empty. Otherwise the trimmed first name, last name and title are compared with the account
     * through differs; for example an account name "Ann" and input " Ann " compare equal after
     * trimming, so the check moves on to the last name. The company field is not compared.
     */
    private boolean hasChanges() {
        final String first = firstNameInput.getText().toString().trim();
        final CurrentUser user = presenter.getAccount();
        if (TextUtils.isEmpty(first)) {
            return false;
        } else if (differs(user.getFirstName(), first)) {
            return true;
        }
        final String last = lastNameInput.getText().toString().trim();
        if (differs(user.getLastName(), last)) {
            return true;
        }
        final String title = titleInput.getText().toString().trim();
        if (differs(user.getTitle(), title)) {
            return true;
        }
        // a new photo alone counts as a change
        return photoChanged;
    }

    /**
     * Only notifies the listener; nothing typed is saved.
     */
    private void onBackClicked(View backView) {
       if (listener != null) {
           listener.onDismiss();
       }
    }

    /**
     * First and last names are trimmed but the title is passed as typed; picture paths are null
     * when no photo was applied. Other menu items return false so the toolbar can handle them.
     */
    private boolean onDoneClicked(MenuItem item) {
        if (item.getItemId() == R.id.mi_done) {
            final String first = firstNameInput.getText().toString().trim();
            final String last = lastNameInput.getText().toString().trim();
            final String title = titleInput.getText().toString();
            presenter.updateAccount(first, last, title, pictureLarge, pictureMedium, pictureSmall);
            return true;
        }

        return false;
    }

    /**
     * A null bitmap is logged and ignored, leaving photoChanged untouched.
     */
    private void applyPickedBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            Log.e(TAG, "onSelectPhoto(), REQUEST_CODE_CROP_FROM_CAMERA does not work");
            return;
        }

        // Both sides must exceed a threshold to reach a tier. A 300x500 bitmap fails the first
        // tier because 300 is not above 400, passes the second, and so gets large and medium paths
        // from the icon and medium savers and the small path from a temp-file copy.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width > 400 && height > 400) {
            pictureLarge = ImageUtils.saveIconImage(bitmap);
            pictureMedium = ImageUtils.saveMediumImage(bitmap);
            pictureSmall = ImageUtils.saveLargeImage(bitmap);
        } else if (width > 200 && height > 200) {
            pictureLarge = ImageUtils.saveIconImage(bitmap);
            pictureMedium = ImageUtils.saveMediumImage(bitmap);
            pictureSmall = ImageUtils.saveToTempFile(bitmap, true);
        } else if (width > 100 && height > 100) {
            pictureLarge = ImageUtils.saveIconImage(bitmap);
            pictureMedium = ImageUtils.saveToTempFile(bitmap, true);
            pictureSmall = ImageUtils.saveToTempFile(bitmap, true);
        } else {
            pictureLarge = ImageUtils.saveToTempFile(bitmap, true);
            pictureMedium = ImageUtils.saveToTempFile(bitmap, true);
            pictureSmall = ImageUtils.saveToTempFile(bitmap, true);
        }

        // The preview prefers the medium file, then small, then large; if all three are empty the
        // old picture stays but the photo still counts as changed.
        if (!TextUtils.isEmpty(pictureMedium)) {
            avatarView.setAvatarPicture(pictureMedium);
        } else if (!TextUtils.isEmpty(pictureSmall)) {
            avatarView.setAvatarPicture(pictureSmall);
        } else if (!TextUtils.isEmpty(pictureLarge)) {
            avatarView.setAvatarPicture(pictureLarge);
        }
        // The bitmap is recycled once its files are written, so it must not be used after this
        // point.
        ImageRecycler.recycleBitmap(bitmap);
        photoChanged = true;
        updateDoneState();
    }

    /**
     * Only onTextChanged matters: each keystroke in the first name, last name or title re-runs
     * hasChanges. The company field has no watcher.
     */
    private void addTextWatchers() {
        avatarWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // ignore
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
               updateDoneState();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // ignore
            }
        };
        firstNameInput.addTextChangedListener(avatarWatcher);
        lastNameInput.addTextChangedListener(avatarWatcher);
        titleInput.addTextChangedListener(avatarWatcher);
    }
    /**
     * The names are captured before the asynchronous load so the callback builds initials from the
     * values at load time; on error a null path is passed with the initials. Nothing loads when
     * the avatar view is not yet bound.
     */
    private void loadAvatar(CurrentUser user) {
        final String firstName = user.getFirstName();
        final String lastName = user.getLastName();
        if (avatarView != null) {
            UserAvatarUtil.loadAvatarSecondary(user,
                    new EntityBase.PropertyListener() {
                        @Override
                        public void onCompleted(String key, String path) {
                            avatarView.setAvatar(path, UserNameUtil.buildInitials(firstName, lastName));
                        }

                        @Override
                        public void onProgress(String key, long size, long total) {
                        }

                        @Override
                        public void onError(String key, int errCode, String path) {
                            avatarView.setAvatar(null, UserNameUtil.buildInitials(firstName, lastName));
                        }
                    });
        }
    }

    /**
     * Every item click is consumed; items other than take and choose do nothing.
     */
    private void showAvatarMenu() {
        PopupMenu menu = new PopupMenu(getContext(), avatarView);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.take_photo) {
                    takePhoto();
                } else if (id == R.id.choose_picture) {
                    pickPhoto();
                }
                return true;
            }
        });
        menu.inflate(R.menu.menu_update_image);
        menu.show();
    }

    /**
     * The 400 by 400 figures in the message match the size check in onActivityResult.
     */
    private void showImageSizeWarning() {
        ColoredAlertDialogBuilder builder = new ColoredAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.Image_Size_Too_Samll).setMessage(AppContext.getString(
                        R.string.We_recommend_using_a_png_or_jpg_image_that, 400, 400))
                .setPositiveButton(R.string.Dismiss, null);
        builder.show();
    }

    /**
     * The picker opens only from the permission callback, and its result returns to
     * onActivityResult with request code 2. Nothing happens while detached from an activity.
     */
    private void pickPhoto() {
        Log.d(TAG, "clickOnPickPhoto");
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        mPermissionHelper.requestPermissionsById(activity, 20151, new PermissionRequester.PermissionCallback() {
            @Override
            public void onResult(int requestCode) {
                FileChooser.openImagePicker(EditProfileFragment.this, 2, false);
            }
        });
    }

    /**
     * The capture starts only from the permission callback with request code 3; onActivityResult
     * then looks for taken_picture.jpg in the app temp directory.
     */
    private void takePhoto() {
        Log.d(TAG, "clickOnTakePhoto()");
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        mPermissionHelper.requestPermissionsById(activity, 20170, new PermissionRequester.PermissionCallback() {
            @Override
            public void onResult(int requestCode) {
                CameraIntents.startImageCapture(EditProfileFragment.this, 3);
            }
        });

    }

    /**
     * Null and empty count as equal and the comparison is case-sensitive: (null, "") gives false,
     * ("Ann", null) gives true and (null, "Bob") gives true.
     */
    private boolean differs(@Nullable String first, @Nullable String second) {
        if (!TextUtils.isEmpty(first)) {
            return !first.equals(second);
        } else if (!TextUtils.isEmpty(second)) {
            return !second.equals(first);
        }

        return false;
    }

    /**
     * Admin-type users have title and company hidden and names locked when the organization
     * forbids editing internal info or the profile is managed. Other users have names locked when
     * client name editing is disabled or the stored "tag_sso_login" flag is true, while the title
     * follows only the organization setting. Company shows only for non-admin users with a
     * non-empty brand name.
     */
    @Override
    public void showAccount(CurrentUser user) {
        loadAvatar(user);
        final boolean internalUser = user.isAdminType();
        final Group2 orgConfig = SessionManager.getInstance().getSessionInfo().getGroup();
        firstNameInput.setText(user.getFirstName());
        lastNameInput.setText(user.getLastName());
        if (internalUser) {
            final boolean profileLocked = !orgConfig.canEditInternalPersonalInfo() || SessionUtils.isProfileManaged(user);
            firstNameGroup.setEnabled(!profileLocked);
            lastNameGroup.setEnabled(!profileLocked);
        } else {
            // The stored value comes back as an Object and is cast to Boolean, defaulting to FALSE
            // when absent.
            final boolean dynamicallyCreated = (Boolean) SharedPrefsUtils.get(getContext(),
                    "tag_sso_login", Boolean.FALSE);
            final boolean canUpdateProfile = !orgConfig.isEditingClientNameDisabled();
            firstNameGroup.setEnabled(canUpdateProfile && !dynamicallyCreated);
            lastNameGroup.setEnabled(canUpdateProfile && !dynamicallyCreated);
            titleGroup.setEnabled(canUpdateProfile);
        }
        titleInput.setText(user.getTitle());
        titleGroup.setVisibility(internalUser ? View.GONE : View.VISIBLE);
        String brand = user.getBrandName();
        companyInput.setText(brand);
        companyGroup.setVisibility(TextUtils.isEmpty(brand) || internalUser ? View.GONE : View.VISIBLE);
    }

    /**
     * Dismiss is sent before saved.
     */
    @Override
    public void finishWithResult() {
        if (listener != null) {
            listener.onDismiss();
            listener.onSaved();
        }
    }

    /**
     * Any result other than RESULT_OK, such as a cancel, is ignored. Camera and picker results
     * both lead to a crop, whose result is decoded and applied.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult(), requestCode={}, resultCode={}", requestCode, resultCode);

        if (resultCode != Activity.RESULT_OK)
            return;
        // Rotation is read from the captured file before cropping; if the file is missing nothing
        // happens.
        if (requestCode == 3) {
            File taken = new File(AppContext.getTempDir(), "taken_picture.jpg");
            if (taken.exists()) {
                rotation = UiUtils.getImageRotationFromPath(taken.getAbsolutePath());
                CameraIntents.startCropFromPath(getActivity(), this, taken.getAbsolutePath());
            }
        } else if (requestCode == 2) {
            if (getActivity() != null) {
                final String path = FileInfo.from(getActivity(), data.getData()).getPath();
                Log.d(TAG, "onActivityResult(), pick \"{}\"", path);

                if (path != null && (path.endsWith("jpg") ||path.endsWith("jpeg") || path.endsWith("png"))) {
                    if (ImageUtils.isImageLargeEnough(getActivity(), data.getData(), 400, 400)) {
                        CameraIntents.startCrop(getActivity(), this, data.getData());
                    } else {
                        showImageSizeWarning();
                    }
                } else {
                    SnackbarUtil.showResourceSnackbar(avatarView, R.string.file_not_support, Snackbar.LENGTH_SHORT);
                }
            }
        } else if (requestCode == Crop.REQUEST_CROP) {
            Log.d(TAG, "crop completed");
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    rotation = UiUtils.getImageRotationFromUri(getContext(), Crop.getOutput(data));
                }
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(),
                        Crop.getOutput(data));
                if (rotation != 0) {
                    bitmap = UiUtils.rotateBitmap(rotation, bitmap);
                }
                applyPickedBitmap(bitmap);
            } catch (IOException e) {
                Log.e(TAG, "Error when get bitmap from data.", e);
            }
        }
    }

    /**
     * The watcher is removed from the first and last name inputs before the view goes away.
     */
    @Override
    public void onDestroyView() {
        if (firstNameInput != null) {
            firstNameInput.removeTextChangedListener(avatarWatcher);
        }
        if (lastNameInput != null) {
            lastNameInput.removeTextChangedListener(avatarWatcher);
        }
        super.onDestroyView();
    }

    /**
     * Done starts disabled until a change is detected.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final MaterialToolbar toolbar = view.findViewById(R.id.edit_profile_toolbar);
        toolbar.setNavigationOnClickListener(this::onBackClicked);
        toolbar.setOnMenuItemClickListener(this::onDoneClicked);
        doneItem = toolbar.getMenu().findItem(R.id.mi_done);
        doneItem.setEnabled(false);

        avatarView = view.findViewById(R.id.edit_profile_avatar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // keep forced dark mode off for the avatar
            avatarView.setForceDarkAllowed(false);
        }
        // Resetting rotation here keeps an earlier camera rotation from applying to a later pick.
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotation = 0;
                showAvatarMenu();
            }
        });
        firstNameInput = view.findViewById(R.id.edit_profile_first_name);
        lastNameInput = view.findViewById(R.id.edit_profile_last_name);
        titleInput = view.findViewById(R.id.edit_profile_title);
        companyInput = view.findViewById(R.id.edit_profile_company);

        firstNameGroup = view.findViewById(R.id.edit_profile_first_name_group);
        lastNameGroup = view.findViewById(R.id.edit_profile_last_name_group);
        titleGroup = view.findViewById(R.id.edit_profile_title_group);
        companyGroup = view.findViewById(R.id.edit_profile_company_group);

        ((AccountPresenter) presenter).attachView(this);
        // Watchers are added after attachView has filled the fields, so that initial filling does
        // not trigger change checks.
        addTextWatchers();
    }

    /**
     * Code 3000 gets the no-connection dialog, 400 the character-limit dialog and anything else a
     * generic retry message. The fragment is the button listener and the dialog is shown under the
     * tag "error"; nothing shows while detached.
     */
    @Override
    public void showUpdateError(int errCode) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(activity);
        if (errCode == 3000) {
            builder.setTitle(R.string.No_Internet_Connection)
                    .setMessage(R.string.Please_try_again_once_you_have_a_network_connection)
                    .setPositiveButton(R.string.OK, this);
        } else if (errCode == 400) {
            builder.setTitle(R.string.Error)
                    .setMessage(R.string.Character_limit_exceeded)
                    .setPositiveButton(R.string.OK, this);
        } else {
            builder.setTitle(R.string.Something_went_wrong)
                    .setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
                    .setPositiveButton(R.string.OK, this);
        }
        super.showDialog(builder.create(), "error");
    }

    /**
     * Relies on doneItem, which onViewCreated sets before any watcher or photo can call this.
     */
    private void updateDoneState() {
        doneItem.setEnabled(hasChanges());
    }

    /**
     * The listener is optional; with none set, back and save completion notify no one.
     */
    public void setEditListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The inflated root is also stored in the inherited mRootView.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.mep_fragment_edit_profile, container, false);
        return mRootView;
    }

    /**
     * onDismiss fires on back and after a save, onSaved only after a save.
     */
    public interface Listener {
        void onSaved();
        void onDismiss();
    }
}
