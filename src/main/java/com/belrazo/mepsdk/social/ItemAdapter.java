/*
 * Shows a short list of contact channels as selectable rows, where the email and phone rows let
 * the user type an address or number. Each row is drawn from an Item: a branded row with a remote
 * icon, an email row, a phone row, or a plain row. Taps go through the shared selection tracker.
 * Selecting an email or phone row reveals its input fields unless that row is read-only. Typing
 * writes the trimmed email, or the E.164 phone number, back into the bound Item when it is valid,
 * and stores null when it is not. Each edit is then reported to the ItemChangeListener.
 */
package com.belrazo.mepsdk.social;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView;

import config.AppConfig;

import core.AppContext;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import app.callback.ProfileInteractorImpl;

import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import com.bumptech.glide.load.DecodeFormat;

import app.fileinfo.BaseFileHolder;

import app.util.UrlUtils;
import app.util.UserNameUtil;

import java.util.ArrayList;
import java.util.List;

class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemViewHolder> {

    /**
     * The adapter owns this list. setItems copies into it rather than keeping the caller's list,
     * so later changes to the caller's list do not reach the adapter.
     */
    private List<Item> items = new ArrayList<>(3);
    private FragmentManager fragmentManager;
    private ItemChangeListener itemChangeListener;
    private ItemClickListener itemClickListener;
    private boolean multiSelect =false;
    private boolean allowsSelection =false;
    /**
     * Each holder gets this one tracker, so selection state is shared by every row. The
     * constructor makes it both selectable and deselectable.
     */
    private app.fileinfo.ItemAdapter selectionTracker = new app.fileinfo.ItemAdapter();
    /**
     * Holds the last item found disabled by selectAll(false), so that selectAll(true) can leave it
     * disabled.
     */
    private Item selectedItem;

    ItemAdapter(FragmentManager fragmentManager, boolean allowsSelection,boolean multiSelect)
    {
        selectionTracker.setSelectable(true);
        selectionTracker.setDeselectable(true);
        this.fragmentManager = fragmentManager;
        this.allowsSelection = allowsSelection;
        this.multiSelect = multiSelect;
    }

    public interface ItemChangeListener {
        void onEmailChanged(Item item, String value, boolean valid);
        void onPhoneChanged(Item item, PhoneNumber phoneNumber, boolean valid);
    }

    public interface ItemClickListener
    {
        void onItemClick(Item item);
    }


    /**
     * With enabled false, every item is disabled, and the last item in list order that was already
     * disabled is remembered. With enabled true, items whose type matches the remembered item copy
     * its enabled flag, and all other items are enabled. For example, take email enabled and phone
     * disabled: selectAll(false) remembers phone and disables both, then selectAll(true) enables
     * email while phone stays disabled.
     */
    void selectAll(boolean enabled)
    {

        if(items != null)
        {
            for (Item item : items) {

                if(enabled ) {
                    // an item that was already disabled keeps its own state
                    if (selectedItem != null && selectedItem.type == item.type){
                        item.enabled = selectedItem.enabled;
                    }
                    else
                        item.enabled = enabled;
                }
                else {
                    // remember the item that was disabled before
                    if(!item.enabled) {
                        selectedItem = item;
                    }
                       item.enabled = enabled;
                }
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.social_channel_item,parent,false);
        // The holder receives allowsSelection as its readOnly flag and multiSelect as its
        // phoneReadOnly flag. These two adapter settings therefore decide whether the email layout
        // and the phone input appear on selection. The click listener is copied into the holder
        // here, so setItemClickListener must be called before holders are created to reach them.
        return new ItemViewHolder(view, selectionTracker,fragmentManager, itemClickListener, allowsSelection,multiSelect);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * A null list simply empties the adapter. The full refresh rebinds every visible row.
     */
    void setItems(List<Item> items) {
        this.items.clear();
        if (items != null)
            this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Finds the first item with the same type and overwrites it in place, so types act as keys.
     * Items of other types are untouched, and if no type matches, nothing happens. Only that one
     * row is rebound.
     */
    public void updateItem(Item item) {
        for (int i = 0; i < this.items.size(); i++) {
            Item curItem = this.items.get(i);
            if (item.type == curItem.type) {
                curItem.copyFrom(item);
                super.notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Holders read this field each time an edit happens, not when they are created, so a listener
     * set at any time receives later edits.
     */
    void setItemChangeListener(ItemChangeListener itemChangeListener) {
        this.itemChangeListener = itemChangeListener;
    }

    void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    class ItemViewHolder extends BaseFileHolder {

        private final ItemClickListener listener;
        private ImageView iconView;
        private TextView titleView;
        private ImageView checkmarkView;
        private TextInputEditText emailInput;
        private TextInputLayout emailLayout;
        private EditPhoneNumberView phoneInput;
        private Item item;
        private boolean readOnly = false;
        private boolean phoneReadOnly = false;


        public ItemViewHolder(View itemView, app.fileinfo.ItemAdapter selectionTracker, FragmentManager fragmentManager,
                              ItemClickListener listener, boolean readOnly, boolean phoneReadOnly) {
            super(itemView, selectionTracker);
            iconView = itemView.findViewById(R.id.iv_channel_icon);
            titleView = itemView.findViewById(R.id.tv_channel_title);
            checkmarkView = itemView.findViewById(R.id.iv_checkmark);
            emailLayout = itemView.findViewById(R.id.layout_email);
            emailInput = itemView.findViewById(R.id.et_email);
            phoneInput = itemView.findViewById(R.id.epnv_social_channel_item);
            checkmarkView.setColorFilter(MaterialColors.getColor(checkmarkView, R.attr.colorPrimary));
            this.listener = listener;
            this.readOnly = readOnly;
            this.phoneReadOnly = phoneReadOnly;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only when tapSelection returns false for this row's position and id does the
                    // tracker select this holder and the click listener receive the bound item.
                    if (!selectionTracker.tapSelection(getAdapterPosition(), getItemId())) {
                        selectionTracker.selectHolder(ItemViewHolder.this);
                        if(listener!=null)
                            listener.onItemClick(item);
                    }
                }
            });

            phoneInput.setFragmentManager(fragmentManager);
            phoneInput.setPhoneNumberWatcher(new EditPhoneNumberView.OnPhoneNumberChangedListener() {
                @Override
                public void onPhoneNumberChanged(PhoneNumber phoneNumber) {
                    // Any edit clears the stored error and hides it. Only a valid number is kept,
                    // in E.164 form. An invalid one leaves phoneNumber null, which makes
                    // isComplete false for the phone row.
                    item.setHasError(false);
                    phoneInput.setErrorEnabled(false);
                    if(phoneInput.isValid()) {
                        item.setPhoneNumber(phoneInput.getE164Number());
                        item.setPhoneValid(true);
                    } else {
                        item.setPhoneNumber(null);
                        item.setPhoneValid(false);
                    }
                    if(itemChangeListener != null) {
                        // The listener receives the parsed PhoneNumber even when it is invalid,
                        // together with the validity flag, while the Item holds only the valid
                        // form.
                        itemChangeListener.onPhoneChanged(item,phoneNumber,phoneInput.isValid());
                    }
                }
            });
            emailInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    item.setHasError(false);
                    emailLayout.setErrorEnabled(false);
                    String value = s.toString().trim();
                    boolean isEmail = UrlUtils.isEmail(value);
                    if(isEmail) {
                        item.setValue(value);
                        item.setEmailValid(true);
                    } else {
                        item.setValue(null);
                        item.setEmailValid(false);
                    }
                    if(itemChangeListener != null) {
                        itemChangeListener.onEmailChanged(item,value,isEmail);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

        private void loadIcon(ImageView iconView,String uri,boolean enabled) {
            // Glide loads through the application context and skips the memory cache, so each call
            // decodes the image again. The circle transform receives the enabled flag. It also
            // receives initials built from the brand name only when uri is empty; otherwise it
            // receives an empty string.
            Glide.with(AppContext.getContext()).load(uri).apply(RequestOptions.bitmapTransform(new AvatarCircleTransform(enabled, TextUtils.isEmpty(uri) ? UserNameUtil.buildInitials(ProfileInteractorImpl.getInstance().getBinderInfo().getBrandName(),"") :"" , iconView.getContext()))).format(DecodeFormat.DEFAULT).skipMemoryCache(true).into(iconView);
        }

        @Override
        public void onSelectionChanged(boolean selected) {
            super.onSelectionChanged(selected);
            checkmarkView.setVisibility(isSelectable() ?View.VISIBLE:View.GONE);
            if(item!=null) {
                if (!item.enabled)
                    checkmarkView.setColorFilter(MaterialColors.getColor(checkmarkView, R.attr.colorOnDisabled));
                else
                    checkmarkView.setColorFilter(MaterialColors.getColor(checkmarkView, R.attr.colorPrimary));

                if (item.type == Item.TYPE_EMAIL)
                    emailLayout.setVisibility(selected && !readOnly ? View.VISIBLE : View.GONE);

                else if (item.type == Item.TYPE_PHONE) {
                    phoneInput.setVisibility(selected && !phoneReadOnly ? View.VISIBLE : View.GONE);
                    emailLayout.setVisibility(selected && !readOnly ? View.VISIBLE : View.GONE);
                }
            }
        }

        public void bind(Item item) {
            // The item must be stored before any setText below, because the text watchers write
            // into this.item.
            this.item = item;
            itemView.setEnabled(item.enabled);
            iconView.setEnabled(item.enabled);
            titleView.setEnabled(item.enabled);
            phoneInput.setEnabled(item.enabled);
            emailLayout.setEnabled(item.enabled);
            emailInput.setEnabled(item.enabled);
            if (item.type == Item.TYPE_SR) {
                // When no help URL is set yet, a property listener loads the icon once a value
                // arrives, or loads with an empty URI on error, which falls back to initials. The
                // callback reads ItemViewHolder.this.item when it runs, so it uses whatever item
                // the holder is bound to at that moment.
                String uri = AppConfig.getInstance().getHelpUrl();
                if (TextUtils.isEmpty(uri)) {
                    AppConfig.getInstance().addCallListener(new EntityBase.PropertyListener() {
                        @Override
                        public void onCompleted(String property, String newValueString) {
                            loadIcon(iconView, newValueString,ItemViewHolder.this.item.enabled);
                        }

                        @Override
                        public void onProgress(String property, long oldValueInt, long newValueInt) {

                        }

                        @Override
                        public void onError(String property, int index, String newValueString) {
                            loadIcon(iconView, "",ItemViewHolder.this.item.enabled);
                        }
                    });
                } else
                    loadIcon(iconView, uri,this.item.enabled);

                titleView.setText(ProfileInteractorImpl.getInstance().getBinderInfo().getBrandName());
            } else if (item.type == Item.TYPE_EMAIL) {
                if (isSelectable() && !readOnly && !TextUtils.isEmpty(item.getValue())) {
                    // setText fires onTextChanged, which clears hasError. The flag is saved first
                    // and restored afterwards, so an error set before binding survives the refill.
                    boolean hasError = this.item.hasError();
                    emailInput.setText(item.getValue());
                    this.item.setHasError(hasError);
                }
                iconView.setImageResource(item.iconRes);
                titleView.setText(item.titleRes);
            } else if(item.type == Item.TYPE_PHONE) {
                // The phone row carries an email value as well, filled under the readOnly rule,
                // while the phone number follows phoneReadOnly.
                if (isSelectable() && !readOnly && !TextUtils.isEmpty(item.getValue())) {
                    boolean hasError = this.item.hasError();
                    emailInput.setText(item.getValue());
                    this.item.setHasError(hasError);
                }
                if (isSelectable() && !phoneReadOnly && !TextUtils.isEmpty(item.getPhoneNumber())) {
                    // The error flag is saved and restored around setting the number, so the phone
                    // watcher cannot clear it during the refill.
                    boolean hasError = this.item.hasError();
                    phoneInput.setE164PhoneNumber(item.getPhoneNumber());
                    this.item.setHasError(hasError);
                }
                iconView.setImageResource(item.iconRes);
                titleView.setText(item.titleRes);
            } else {
                iconView.setImageResource(item.iconRes);
                titleView.setText(item.titleRes);
            }
            // The error text is pushed to both inputs only when an error is flagged. Error display
            // itself is switched on or off on every bind, so a recycled row never keeps an old
            // error.
            if(this.item.hasError()) {
                emailLayout.setError(this.item.getErrorMessage());
                phoneInput.setError(this.item.getErrorMessage());
            }
            emailLayout.setErrorEnabled(this.item.hasError());
            phoneInput.setErrorEnabled(this.item.hasError());
            checkmarkView.setVisibility(isSelectable() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Per-row data holds the row's icon, title, type and enabled flag, plus the values entered in
     * the row and their error and validity state. The adapter reads the private enabled field
     * directly, which Java allows because Item is nested in it.
     */
    static class Item {
        public static final int TYPE_SR = 0;
        public static final int TYPE_EMAIL = 10;
        public static final int TYPE_PHONE = 30;
        private boolean hasError = false;
        private String errorMessage;
        private String phoneNumber;
        private String value;
        private boolean emailValid = false;
        private boolean phoneValid = false;

        Item(@DrawableRes int iconRes, @StringRes int titleRes, int type, boolean enabled, String value, String phoneNumber) {
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.type = type;
            this.enabled = enabled;
            this.value = value;
            this.phoneNumber = phoneNumber;

        }

        /**
         * Email rows need a value, and phone rows need both a phone number and an email value. For
         * example, a phone row with "+15551234567" but a null value is incomplete. All other types
         * are always complete.
         */
        public boolean isComplete() {
            boolean complete = true;
            if (type == TYPE_EMAIL) {
                complete = !TextUtils.isEmpty(value);
            } else if (type == TYPE_PHONE) {
                complete = !TextUtils.isEmpty(phoneNumber) && !TextUtils.isEmpty(value);
            }
            return complete;
        }

        /**
         * A null origin is ignored. Both validity flags are left as they were, so after updateItem
         * they may not match the copied value and phone number.
         */
        public void copyFrom(Item origin) {
            if(origin != null) {
                this.iconRes = origin.iconRes;
                this.titleRes = origin.titleRes;
                this.type = origin.type;
                this.enabled = origin.enabled;
                this.value = origin.getValue();
                this.phoneNumber = origin.getPhoneNumber();
                this.hasError = origin.hasError();
                this.errorMessage = origin.getErrorMessage();
            }
        }



        @DrawableRes
        public int iconRes;
        @StringRes
        public int titleRes;
        public int type;
        private boolean enabled =false;

        public String getValue() {
            return value;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public boolean isEmailValid() {
            return emailValid;
        }

        public boolean isPhoneValid() {
            return phoneValid;
        }

        public boolean hasError() {
            return hasError;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public void setEmailValid(boolean emailValid) {
            this.emailValid = emailValid;
        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        public void setPhoneValid(boolean phoneValid) {
            this.phoneValid = phoneValid;
        }

        public void setHasError(boolean hasError) {
            this.hasError = hasError;
        }
    }
}
