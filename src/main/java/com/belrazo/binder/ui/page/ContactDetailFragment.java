/*
 * Shows a contact file as a detail screen and lets the user save it to the device contacts.
 * onCreate unwraps the BinderFile from the arguments. onViewCreated sets up the toolbar and view
 * references, then starts loadContact, which parses the file's content path on the AsyncTask
 * thread pool. The loader callback, bindContact, fills the avatar, name and first organisation
 * value, adds a row per phone, email and address, and finally hides the progress bar. The vCard it
 * stores is what the "Save contact" menu item writes out. onDestroy cancels a load that is still
 * running.
 */
package com.belrazo.binder.ui.page;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import core.AppContext;
import app.media.ContactVCardLoader;
import app.util.ContactVCardUtil;
import app.util.UserNameUtil;

import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.ResourceEntity;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.mepsdk.R;

import ezvcard.VCard;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Email;
import ezvcard.property.ListProperty;
import ezvcard.property.Photo;
import ezvcard.property.SimpleProperty;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;

import java.util.List;

import org.parceler.Parcels;

public class ContactDetailFragment extends BaseFragment implements View.OnClickListener {

    private ProgressBar progressBar;
    private MXAvatarImageView avatarView;
    private ImageView bigAvatarView;
    private TextView nameView;
    private TextView statusView;
    private LinearLayout phonesLayout;
    private LinearLayout emailsLayout;
    private LinearLayout addressLayout;
    /**
     * Held so that onDestroy can cancel a load still in flight.
     */
    private ContactVCardLoader loadTask;
    /**
     * Stays null when the fragment has no arguments, and loadContact then returns without loading.
     */
    private BinderFile binderFile;
    /**
     * Set only by bindContact after a successful parse. saveContact does nothing while it is null.
     */
    private VCard vCard;

    private void addContactRow(ViewGroup parent, String title, String content) {

        // Inflating with a null parent drops the row root's layout_ attributes, so addView gives
        // the row the parent's default layout params.
        View view = LayoutInflater.from(getHostActivity()).inflate(R.layout.layout_contact_item, null, false);

        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        TextView tvContent = (TextView) view.findViewById(R.id.tv_value);

        // A row layout missing either text view is still added, with only the fields it has filled
        // in.
        if (tvTitle != null) {
            tvTitle.setText(title);
        }

        if (tvContent != null) {
            tvContent.setText(content);
        }

        // Rows are appended and never cleared here, so each bindContact call adds a further set.
        parent.addView(view);

    }

    private void saveContact() {
        if (vCard == null) {
            return;
        }
        ContactVCardUtil.saveToContacts(getHostActivity(), vCard);
    }

    private void bindContact(VCard vCard) {

        // On a null result the method returns before its final step, so the progress bar stays
        // visible.
        if (vCard == null) {
            return;
        }

        // The load finishes asynchronously and may land after the host activity is gone. Binding
        // then stops before touching any views.
        if (getHostActivity().isDestroyed()) {
            return;
        }

        this.vCard = vCard;
        // Defaults to empty, so a card without a formatted name shows an empty name line.
        String fullName = "";
        SimpleProperty formatName = vCard.getFormattedName();

        if (formatName != null) {
            fullName = (String) formatName.getValue();
        }

        String firstName = "";
        String lastName = "";
        // Given and family names only feed the avatar initials. The displayed name comes from the
        // formatted name alone.
        StructuredName structuredName = vCard.getStructuredName();

        if (structuredName != null) {
            firstName = structuredName.getGiven();
            lastName = structuredName.getFamily();
        }

        //show photo of vcard.
        List<Photo> photos = vCard.getPhotos();
        // Only the first photo is used, and only when it holds bytes. Otherwise the small avatar
        // falls back to initials.
        if (photos != null && !photos.isEmpty() && photos.get(0).getData() != null) {
            Photo blobPhoto = photos.get(0);
            byte[] photoDatas = blobPhoto.getData();
            // The small avatar takes the raw bytes plus initials, while the large image view takes
            // the decoded bitmap.
            Bitmap photoBitmap = BitmapFactory.decodeByteArray(photoDatas, 0, photoDatas.length);
            if (avatarView != null) {
                avatarView.setAvatarData(photoDatas, UserNameUtil.buildInitials(firstName, lastName));
            }
            if (bigAvatarView != null) bigAvatarView.setImageBitmap(photoBitmap);

        } else {
            if (avatarView != null) {
                avatarView.setAvatarPath(null, UserNameUtil.buildInitials(firstName, lastName));
            }
        }


        //show name
        if (nameView != null) nameView.setText(fullName);
        //show status
        ListProperty orgProp = vCard.getOrganization();
        if (orgProp != null) {
            // The status line shows only the first organisation value, so components "A" and "B"
            // display as "A".
            List obj = orgProp.getValues();
            if (obj != null && !obj.isEmpty()) {
                if (statusView != null) statusView.setText(obj.get(0).toString());
            }
        }

        //show phones
        List<Telephone> telephones = vCard.getTelephoneNumbers();
        if (telephones != null) {
            for (Telephone telephone : telephones) {
                // Phones with a null or empty type list get no row at all. Emails and addresses
                // without a type are shown labelled Other instead.
                if (telephone.getTypes() != null) {
                    if (telephone.getTypes().size() > 0) {
                        String key;
                        // Only the first type picks the label. For example, [WORK, VOICE] gives
                        // Work phone, and [VOICE] gives Other.
                        if (telephone.getTypes().get(0) == TelephoneType.CELL) {
                            key = getString(R.string.Phone);
                        } else if (telephone.getTypes().get(0) == TelephoneType.WORK) {
                            key = getString(R.string.Work_phone);
                        } else if (telephone.getTypes().get(0) == TelephoneType.HOME) {
                            key = getString(R.string.Home_);
                        } else {
                            key = getString(R.string.Other);
                        }

                        addContactRow(phonesLayout, key, telephone.getText());
                    }
                }
            }
        }

        // show email address
        List<Email> emails = vCard.getEmails();
        if (emails != null) {
            for (Email email : emails) {
                String key;
                List emailTypes = email.getTypes();
                // Emails without types fall back to Other rather than being skipped as phones are.
                if (emailTypes != null && emailTypes.size() > 0) {
                    if (email.getTypes().get(0) == EmailType.HOME) {
                        key = getString(R.string.Home_);
                    } else if (email.getTypes().get(0) == EmailType.WORK) {
                        key = getString(R.string.Work);
                    } else {
                        key = getString(R.string.Other);
                    }
                } else {
                    key = getString(R.string.Other);
                }

                addContactRow(emailsLayout, key, email.getValue());
            }
        }

        //show addresses
        List<Address> addresses = vCard.getAddresses();
        if (addresses != null) {
            for (Address address : addresses) {
                String key;
                // getTypes is used without a null check. An empty list gives Other, and only the
                // street line of the address is shown.
                if (address.getTypes().isEmpty()) {
                    key = getString(R.string.Other);
                } else if (address.getTypes().get(0) == AddressType.HOME) {
                    key = getString(R.string.Home_);
                } else if (address.getTypes().get(0) == AddressType.WORK) {
                    key = getString(R.string.Work);
                } else {
                    key = getString(R.string.Other);
                }
                addContactRow(addressLayout, key, address.getStreetAddress());
            }
        }

        // Hidden only once every section has been bound.
        if (progressBar != null) progressBar.setVisibility(View.GONE);
    }

    private void loadContact() {
        if (binderFile == null) {
            return;
        }
        // The original resource's content path is what the loader receives. A missing resource or
        // path leaves the progress bar showing.
        ResourceEntity originalResource = binderFile.getOriginalResource();
        if (originalResource == null) {
            return;
        }

        String contentUrl = originalResource.getContentPath();
        if (contentUrl == null) {
            return;
        }

        // Content longer than 64000 tells the loader to use a temp file. For example, 100000 gives
        // true and exactly 64000 gives false.
        boolean useTempFile = originalResource.getContentLength() > 64000L;
        loadTask = new ContactVCardLoader(useTempFile, new ContactVCardLoader.LoadCallback() {
            @Override
            public void onLoaded(VCard vCard) {
                bindContact(vCard);
            }
        });
        // The thread pool executor runs this load in parallel rather than queuing it behind other
        // AsyncTasks on the serial default executor.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, contentUrl);
    }
    ////////////////////////////////////////
    // Begin of LifeCycle
    ////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (super.getArguments() != null) {
            // The value under "BinderFileVO" is a Parceler-wrapped view object, converted here
            // into the BinderFile used by loadContact.
            BinderFileVO vo = Parcels.unwrap(super.getArguments().getParcelable("BinderFileVO"));
            binderFile = vo.toBinderFile();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // mRootView is reused in onViewCreated for every view lookup.
        mRootView = inflater.inflate(R.layout.fragment_contact_file_details, container, false);
        return mRootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_branding_text, menu);
        MenuItem item = menu.findItem(R.id.menu_item_text);
        // The span covers the whole title and colours it with the theme's colorPrimary, or 0 when
        // that attribute cannot be resolved.
        SpannableString s = new SpannableString(AppContext.getString(R.string.Save_contact));
        s.setSpan(new ForegroundColorSpan(MaterialColors.getColor(requireContext(), R.attr.colorPrimary, 0)), 0, s.length(), 0);
        item.setTitle(s);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            // Cancelling with interruption stops a load that has not finished when the fragment is
            // destroyed.
            loadTask.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Only the menu_item_text entry, titled Save contact, is handled here. Everything else
        // goes to the superclass.
        if (item.getItemId() == R.id.menu_item_text) {
            saveContact();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The toolbar and back navigation are set up only when a host activity exists. The options
        // menu is enabled only if an action bar results.
        AppCompatActivity activity = (AppCompatActivity) getHostActivity();
        if (activity != null) {
            final Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar_contact_file_detail);
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();

            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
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

        // initialize all views...
        progressBar = (ProgressBar) mRootView.findViewById(R.id.progress);
        // The view references must be assigned before loadContact starts, because bindContact
        // reads them when the load completes.
        avatarView = (MXAvatarImageView) mRootView.findViewById(R.id.iv_avatar);
        bigAvatarView = (ImageView) mRootView.findViewById(R.id.iv_big_avatar);
        nameView = (TextView) mRootView.findViewById(R.id.tv_name);
        statusView = (TextView) mRootView.findViewById(R.id.tv_status);
        phonesLayout = (LinearLayout) mRootView.findViewById(R.id.layout_phones);
        emailsLayout = (LinearLayout) mRootView.findViewById(R.id.layout_emails);
        addressLayout = (LinearLayout) mRootView.findViewById(R.id.layout_address);

        // Load content...
        loadContact();
    }

    @Override
    public void onClick(View v) {

    }
}
