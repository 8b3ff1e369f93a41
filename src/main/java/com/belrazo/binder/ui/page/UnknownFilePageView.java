/*
 * Shows a fallback page for a binder file that cannot be previewed, keyed on the BinderFile stored
 * as this view's tag. On attach, files for which EntityFileUtil.isMedia is false get their name,
 * size, icon and password prompt bound directly. Files for which it is true switch to the contact
 * layout, resolve the content path, and parse a vCard on a background executor to fill in the
 * avatar and name. onDataChanged and setValidatingPassword act only when the passed file equals
 * the tagged one, and toggle the progress bar, status text and password button. Button clicks
 * either hand the file to pageControl or open a contact detail screen.
 */
package com.belrazo.binder.ui.page;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.ResourceEntity;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.board.helpers.FileNameUtils;
import app.media.ContactVCardLoader;
import app.util.EntityFileUtil;
import app.util.UserNameUtil;

import ezvcard.VCard;
import ezvcard.property.Photo;

import java.util.List;

import org.parceler.Parcels;

public class UnknownFilePageView extends BasePageView implements View.OnClickListener {
    private static final String TAG = UnknownFilePageView.class.getSimpleName();
    private TextView msgView;
    private TextView statusView;
    private ProgressBar progressBar;
    private Button enterPwdButton;

    private LinearLayout fileInfoLayout;
    private TextView fileNameView;
    private TextView fileSizeView;
    private ImageView fileIconView;

    private LinearLayout contactInfoLayout;
    private MXAvatarImageView contactAvatar;
    private TextView contactNameView;
    private Button detailsButton;

    public UnknownFilePageView(Context context) {
        super(context);
        init();
    }

    /**
     * Returns an empty string when the file has no original resource, so the name line then reads
     * "name - " with nothing after the dash; otherwise the content length is formatted for the
     * context's locale.
     */
    private String getFormattedFileSize(BinderFile binderFile) {
        ResourceEntity resourceEntity = binderFile.getOriginalResource();
        if (resourceEntity == null) {
            return "";
        }
        long size = resourceEntity.getContentLength();
        return Formatter.formatFileSize(getContext(), size);
    }

    /**
     * Precondition: the argument must be a BinderFile, because the cast below is unchecked. Shows
     * the file layout and hides the contact layout, so it also serves as the fallback when no
     * contact card is available.
     */
    private void bindFileInfo(Object file) {
        if (fileInfoLayout != null) {
            fileInfoLayout.setVisibility(View.VISIBLE);
        }

        if (contactInfoLayout != null) {
            contactInfoLayout.setVisibility(View.GONE);
        }

        BinderFile binderFile = (BinderFile) file;
        boolean isEncrypted = FileNameUtils.isEncrypted(binderFile);

        // The size is folded into the name line and the separate size view is hidden; the name is
        // written only when the size view exists.
        if (fileSizeView != null) {
            fileSizeView.setVisibility(View.GONE);
            if (fileNameView != null) {
                fileNameView.setText(String.format("%s - %s", binderFile.getName(), getFormattedFileSize(binderFile)));
            }
        }

        if (msgView != null) {
            // The message and the password button both follow the same encryption check, so an
            // encrypted file gets the password prompt and any other file gets the plain "not
            // available" text.
            msgView.setText(isEncrypted ? R.string.Enter_password_to_view_file : R.string.Preview_not_available);
        }
        if (fileIconView != null) {
            fileIconView.setImageResource(FileNameUtils.getFileIconRes(binderFile, true));
        }

        if (enterPwdButton != null) {
            enterPwdButton.setVisibility(isEncrypted ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Receives the result of the background vCard load. A null card falls back to the file layout
     * using the current tag. That fallback runs before the isShown check, so it applies even when
     * the view is not showing.
     */
    private void setContactInfo(VCard vCard) {
        if (vCard == null) {
            bindFileInfo(getTag());
            return;
        }

        // isShown is false when this view or an ancestor is not visible, or when the view has left
        // the window. A card that arrives after the page has gone is dropped here.
        if (!isShown()) {
            return;
        }

        // The card is expected to carry both formatted and structured name properties, since their
        // getters are dereferenced directly.
        String fullName = vCard.getFormattedName().getValue();
        String firstName = vCard.getStructuredName().getGiven();
        String lastName = vCard.getStructuredName().getFamily();

        // Only the first photo's bytes are used. With no photos, the avatar falls back to initials
        // built from the given and family names.
        List<Photo> photos = vCard.getPhotos();
        if (photos == null || photos.isEmpty()) {
            if (contactAvatar != null) {
                contactAvatar.setAvatar(null, UserNameUtil.buildInitials(firstName, lastName));
            }
        } else {
            byte[] data = photos.get(0).getData();
            if (contactAvatar != null) {
                contactAvatar.setAvatarData(data, UserNameUtil.buildInitials(firstName, lastName));
            }
        }

        if (contactNameView != null) {
            contactNameView.setText(fullName);
        }
    }

    /**
     * Called from the constructor. msgView, enterPwdButton, statusView, progressBar and
     * detailsButton are dereferenced here, so those ids must resolve. The status text and progress
     * bar start hidden, and both buttons route to onClick.
     */
    protected void init() {
        // View binder file info
        fileNameView = (TextView) super.findViewById(R.id.tv_file_name);
        fileSizeView = (TextView) super.findViewById(R.id.tv_file_size);
        fileIconView = (ImageView) super.findViewById(R.id.files_unknown_big);

        msgView = (TextView) super.findViewById(R.id.tv_msg);
        msgView.setText(R.string.Preview_not_available);

        enterPwdButton = (Button) super.findViewById(R.id.btn_enter_pwd);
        enterPwdButton.setOnClickListener(this);

        statusView = (TextView) super.findViewById(R.id.tv_status);
        statusView.setVisibility(View.GONE);
        progressBar = super.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        // View binder file info
        fileInfoLayout = super.findViewById(R.id.layout_file_info);
        // View contact info
        contactInfoLayout = super.findViewById(R.id.layout_contact_info);
        contactAvatar = super.findViewById(R.id.iv_contact_avatar);
        contactNameView = (TextView) super.findViewById(R.id.tv_contact_name);
        detailsButton = super.findViewById(R.id.btn_details);
        detailsButton.setOnClickListener(this);
    }

    /**
     * Ignores updates unless the tag is a BinderFile equal to the given file, so pages for other
     * files are left alone. Status 80 hides progress and status and shows the password button.
     * Status 20 shows only the progress bar. Status 30 leaves the current state as is. Any other
     * value resets the message and hides the rest.
     */
    @Override
    public void onDataChanged(BinderFile file) {
        Object obj = getTag();

        if (!(obj instanceof BinderFile)) {
            return;
        }

        if (!obj.equals(file)) {
            return;
        }
        int status = file.getFileConvertStatus();
        Log.i(TAG, "notifyFileUpdated: status={}", status);
        if (status == 80) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if (statusView != null) {
                statusView.setVisibility(View.GONE);
            }
            if (enterPwdButton != null) {
                enterPwdButton.setVisibility(View.VISIBLE);
            }
        } else if (file.getFileConvertStatus() == 20) {
            if (enterPwdButton != null) {
                enterPwdButton.setVisibility(View.GONE);
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            if (statusView != null) {
                statusView.setVisibility(View.GONE);
            }
            if (msgView != null) {
                msgView.setVisibility(View.GONE);
            }
        } else if (file.getFileConvertStatus() != 30) {
            if (msgView != null) {
                msgView.setText(R.string.Preview_not_available);
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if (statusView != null) {
                statusView.setVisibility(View.GONE);
            }
            if (enterPwdButton != null) {
                enterPwdButton.setVisibility(View.GONE);
            }
        }

        // Runs for every status. Unlike bindFileInfo, this makes the size view visible, while the
        // name line still carries the size.
        if (fileSizeView != null) {
            fileSizeView.setVisibility(View.VISIBLE);
        }

        if (fileNameView != null) {
            BinderFile binderFile = (BinderFile) obj;
            fileNameView.setText(String.format("%s - %s", binderFile.getName(), getFormattedFileSize(binderFile)));
        }

        if (fileIconView != null) {
            fileIconView.setImageResource(FileNameUtils.getFileIconRes((BinderFile) obj, true));
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_unknown_page;
    }

    /**
     * statusView is tinted with the branding colour only when a pageControl is set. A tag that is
     * not a BinderFile leaves the layout as init set it.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (pageControl != null) {
            statusView.setTextColor(pageControl.getBrandingColor());
        }

        Object tag = getTag();
        if (!(tag instanceof BinderFile)) {
            return;
        }
        BinderFile binderFile = (BinderFile) tag;
        if (EntityFileUtil.isMedia(binderFile)) {
            ResourceEntity resource = binderFile.getOriginalResource();
            if (resource == null) {
                return;
            }
            // Progress and error callbacks do nothing here; only a completed content path starts
            // vCard parsing.
            EntityBase.PropertyListener propertyListener = new EntityBase.PropertyListener() {
                @Override
                public void onCompleted(String name, String filePath) {
                    // The first loader argument is true when the resource exceeds 64,000 bytes;
                    // for example, a 70,000-byte file passes true and a 10,000-byte file passes
                    // false.
                    ContactVCardLoader vCardLoader = new ContactVCardLoader(resource.getContentLength() > 64 * 1000,
                            new ContactVCardLoader.LoadCallback() {
                                @Override
                                public void onLoaded(VCard vCard) {
                                    setContactInfo(vCard);
                                }
                            });
                    // Runs on AsyncTask's shared thread pool instead of the default serial
                    // executor, so this load does not wait behind other serial tasks.
                    vCardLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filePath);
                }

                @Override
                public void onProgress(String name, long completed, long total) {
                }

                @Override
                public void onError(String name, int error, String description) {
                }
            };
            // The contact layout is shown right after the content-path request is made, before any
            // card arrives; a null card later switches back to the file layout through
            // setContactInfo.
            resource.initContentPath(propertyListener);
            if (fileInfoLayout != null) {
                fileInfoLayout.setVisibility(View.GONE);
            }
            if (contactInfoLayout != null) {
                contactInfoLayout.setVisibility(View.VISIBLE);
            }
        } else {
            bindFileInfo(tag);
        }
    }

    /**
     * No loader is cancelled on detach; a late result is filtered by the isShown check in
     * setContactInfo.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * The password button passes the tagged file to pageControl.addSignature. The details button
     * copies the file into a BinderFileVO, wraps it with Parceler under the key "BinderFileVO",
     * and starts ContactDetailFragment inside MXStackActivity. Both paths do nothing unless the
     * tag is a BinderFile.
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.btn_enter_pwd) {
            Object object = getTag();
            if (object instanceof BinderFile) {
                if (pageControl != null) {
                    pageControl.addSignature((BinderFile) object);
                }
            }
        } else if (id == R.id.btn_details) {
            Object tag = getTag();
            if (tag instanceof BinderFile) {
                Bundle bundle = new Bundle();
                BinderFileVO file = new BinderFileVO();
                file.copyFrom((BinderFile) tag);
                bundle.putParcelable("BinderFileVO", Parcels.wrap(file));
                DimenUtil.startFragment(getContext(), MXStackActivity.class, ContactDetailFragment.class.getName(), bundle);
            }
        }
    }

    /**
     * Uses the same tag-equality guard as onDataChanged. It replaces the password button with the
     * progress bar and shows the validating message in the status view.
     */
    @Override
    public void setValidatingPassword(BinderFile binderFile) {
        Object object = getTag();

        if (!(object instanceof BinderFile)) {
            return;
        }

        if (!object.equals(binderFile)) {
            return;
        }

        if (enterPwdButton != null) {
            enterPwdButton.setVisibility(View.GONE);
        }

        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        if (statusView != null) {
            statusView.setVisibility(View.VISIBLE);
            statusView.setText(R.string.Msg_Validating_Password);
        }
    }
}
