package com.belrazo.binder.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * Alert dialog fragment built by {@link Builder}. Button clicks go to a DialogClickListener: the
 * one given to the builder, else the parent fragment or the activity when they implement it. The
 * content view comes from a DialogViewProvider found the same way.
 */
public class CommonDialog extends DialogFragment {

    private static final String KEY_TITLE = "common_dialog_title";
    private static final String KEY_TITLE_RES = "common_dialog_title_res";
    private static final String KEY_MESSAGE = "common_dialog_message";
    private static final String KEY_MESSAGE_RES = "common_dialog_message_res";
    private static final String KEY_POSITIVE = "common_dialog_positive";
    private static final String KEY_POSITIVE_RES = "common_dialog_positive_res";
    private static final String KEY_POSITIVE_COLOR = "common_dialog_positive_color";
    private static final String KEY_NEGATIVE = "common_dialog_negative";
    private static final String KEY_NEGATIVE_RES = "common_dialog_negative_res";
    private static final String KEY_NEUTRAL = "common_dialog_neutral";
    private static final String KEY_NEUTRAL_RES = "common_dialog_neutral_res";
    private static final String KEY_CANCELABLE = "common_dialog_cancelable";

    public interface DialogClickListener {
        void onClickNegative(CommonDialog dialog);

        void onClickNeutral(CommonDialog dialog);

        void onClickPositive(CommonDialog dialog);
    }

    public interface DialogViewProvider {
        View getView(CommonDialog dialog);
    }

    public interface DialogListener {
        void onDialogDismissed(CommonDialog dialog);
    }

    public interface SaveCallback {
        void onSave();
    }

    private DialogClickListener mClickListener;
    private DialogViewProvider mViewProvider;
    private DialogListener mDismissListener;
    private boolean mPositiveEnabled = true;

    public CommonDialog() {
    }

    private <T> T find(T explicit, Class<T> type) {
        if (explicit != null) {
            return explicit;
        }
        Fragment parent = getParentFragment();
        if (type.isInstance(parent)) {
            return type.cast(parent);
        }
        Fragment target = getTargetFragment();
        if (type.isInstance(target)) {
            return type.cast(target);
        }
        if (type.isInstance(getActivity())) {
            return type.cast(getActivity());
        }
        return null;
    }

    private static CharSequence text(Context context, Bundle args, String key, String resKey) {
        CharSequence s = args.getCharSequence(key);
        if (s == null && args.getInt(resKey, 0) != 0) {
            s = context.getString(args.getInt(resKey));
        }
        return s;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        Context context = requireContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        CharSequence title = text(context, args, KEY_TITLE, KEY_TITLE_RES);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        CharSequence message = text(context, args, KEY_MESSAGE, KEY_MESSAGE_RES);
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }
        DialogViewProvider provider = find(mViewProvider, DialogViewProvider.class);
        if (provider != null) {
            View v = provider.getView(this);
            if (v != null) {
                builder.setView(v);
            }
        }
        CharSequence positive = text(context, args, KEY_POSITIVE, KEY_POSITIVE_RES);
        if (positive != null) {
            builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DialogClickListener l = find(mClickListener, DialogClickListener.class);
                    if (l != null) {
                        l.onClickPositive(CommonDialog.this);
                    }
                }
            });
        }
        CharSequence negative = text(context, args, KEY_NEGATIVE, KEY_NEGATIVE_RES);
        if (negative != null) {
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DialogClickListener l = find(mClickListener, DialogClickListener.class);
                    if (l != null) {
                        l.onClickNegative(CommonDialog.this);
                    }
                }
            });
        }
        CharSequence neutral = text(context, args, KEY_NEUTRAL, KEY_NEUTRAL_RES);
        if (neutral != null) {
            builder.setNeutralButton(neutral, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DialogClickListener l = find(mClickListener, DialogClickListener.class);
                    if (l != null) {
                        l.onClickNeutral(CommonDialog.this);
                    }
                }
            });
        }
        setCancelable(args.getBoolean(KEY_CANCELABLE, true));
        final AlertDialog dialog = builder.create();
        final int positiveColor = args.getInt(KEY_POSITIVE_COLOR, 0);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (b != null) {
                    if (positiveColor != 0) {
                        b.setTextColor(positiveColor);
                    }
                    b.setEnabled(mPositiveEnabled);
                }
            }
        });
        return dialog;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        DialogListener l = find(mDismissListener, DialogListener.class);
        if (l != null) {
            l.onDialogDismissed(this);
        }
    }

    public void setPositiveButtonEnabled(boolean enabled) {
        mPositiveEnabled = enabled;
        Dialog d = getDialog();
        if (d instanceof AlertDialog) {
            Button b = ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE);
            if (b != null) {
                b.setEnabled(enabled);
            }
        }
    }

    /**
     * Collects the texts, buttons and listeners of a CommonDialog.
     */
    public static class Builder {
        protected final Context mContext;
        protected final Bundle mArgs = new Bundle();
        protected DialogClickListener mClickListener;
        protected DialogViewProvider mViewProvider;
        protected DialogListener mDismissListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTitle(int resId) {
            mArgs.putInt(KEY_TITLE_RES, resId);
            return this;
        }

        public Builder setTitle(CharSequence title) {
            mArgs.putCharSequence(KEY_TITLE, title);
            return this;
        }

        public Builder setMessage(int resId) {
            mArgs.putInt(KEY_MESSAGE_RES, resId);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            mArgs.putCharSequence(KEY_MESSAGE, message);
            return this;
        }

        public Builder setMessageRes(int resId) {
            return setMessage(resId);
        }

        public Builder setPositiveButton(int resId) {
            mArgs.putInt(KEY_POSITIVE_RES, resId);
            return this;
        }

        public Builder setPositiveButton(int resId, DialogClickListener listener) {
            setPositiveButton(resId);
            return setListener(listener);
        }

        public Builder setPositiveButton(int resId, DialogClickListener listener, int color) {
            mArgs.putInt(KEY_POSITIVE_COLOR, color);
            return setPositiveButton(resId, listener);
        }

        public Builder setColoredPositiveButton(int resId, DialogClickListener listener, int color) {
            return setPositiveButton(resId, listener, color);
        }

        public Builder setPositiveButtonRes(int resId, DialogClickListener listener) {
            return setPositiveButton(resId, listener);
        }

        public Builder setPositiveButton(CharSequence text, DialogClickListener listener) {
            mArgs.putCharSequence(KEY_POSITIVE, text);
            return setListener(listener);
        }

        public Builder setPositiveButtonText(CharSequence text, DialogClickListener listener) {
            return setPositiveButton(text, listener);
        }

        public Builder setNegativeButton(int resId) {
            mArgs.putInt(KEY_NEGATIVE_RES, resId);
            return this;
        }

        public Builder setNegativeButton(int resId, DialogClickListener listener) {
            setNegativeButton(resId);
            return setListener(listener);
        }

        public Builder setNegativeButtonRes(int resId, DialogClickListener listener) {
            return setNegativeButton(resId, listener);
        }

        public Builder setNegativeButton(CharSequence text, DialogClickListener listener) {
            mArgs.putCharSequence(KEY_NEGATIVE, text);
            return setListener(listener);
        }

        public Builder setNegativeButtonText(CharSequence text, DialogClickListener listener) {
            return setNegativeButton(text, listener);
        }

        public Builder setNeutralButton(int resId, DialogClickListener listener) {
            mArgs.putInt(KEY_NEUTRAL_RES, resId);
            return setListener(listener);
        }

        public Builder setCancelable(boolean cancelable) {
            mArgs.putBoolean(KEY_CANCELABLE, cancelable);
            return this;
        }

        public Builder setViewProvider(DialogViewProvider provider) {
            mViewProvider = provider;
            return this;
        }

        public Builder setContentViewProvider(DialogViewProvider provider) {
            return setViewProvider(provider);
        }

        public Builder setOnViewListener(DialogViewProvider provider) {
            return setViewProvider(provider);
        }

        public Builder setOnDismissListener(DialogListener listener) {
            mDismissListener = listener;
            return this;
        }

        /**
         * Extra arguments, read back through the dialog's getArguments().
         */
        public Builder setArguments(Bundle args) {
            if (args != null) {
                mArgs.putAll(args);
            }
            return this;
        }

        /**
         * Takes the object as click listener, view provider and dismiss listener, each where it
         * implements that interface.
         */
        public Builder setCallback(Object callback) {
            if (callback instanceof DialogClickListener) {
                mClickListener = (DialogClickListener) callback;
            }
            if (callback instanceof DialogViewProvider) {
                mViewProvider = (DialogViewProvider) callback;
            }
            if (callback instanceof DialogListener) {
                mDismissListener = (DialogListener) callback;
            }
            return this;
        }

        public Builder setListener(Object listener) {
            if (listener instanceof DialogClickListener) {
                mClickListener = (DialogClickListener) listener;
            }
            return this;
        }

        public CommonDialog create() {
            CommonDialog dialog = new CommonDialog();
            dialog.setArguments(new Bundle(mArgs));
            dialog.mClickListener = mClickListener;
            dialog.mViewProvider = mViewProvider;
            dialog.mDismissListener = mDismissListener;
            return dialog;
        }

        public CommonDialog build() {
            return create();
        }
    }

    public static class AlertDialogBuilder extends Builder {
        public AlertDialogBuilder(Context context) {
            super(context);
        }
    }

    /**
     * Closes the dialog; with allowStateLoss also after the host saved its state.
     */
    public void dismissDialog(boolean allowStateLoss) {
        if (allowStateLoss) {
            dismissAllowingStateLoss();
        } else {
            dismiss();
        }
    }
}
