/*
 * Builds AppCompat alert dialogs whose button text and message text take their colors from the
 * current Material theme. The tinting runs only inside show(), after super.show() has built the
 * dialog's views, so a dialog taken from create() keeps its default colors. Buttons get
 * colorPrimary, and the message gets colorOnSurfaceVariant, which is reached by reflection on the
 * dialog's private controller.
 */
package com.belrazo.binder.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.color.MaterialColors;
import com.belrazo.mepsdk.R;

import java.lang.reflect.Field;

public class ColoredAlertDialogBuilder extends AlertDialog.Builder {
    public ColoredAlertDialogBuilder(@NonNull Context context) {
        super(context);
    }

    public ColoredAlertDialogBuilder(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Only delegates; no tinting happens here.
     */
    @Override
    public AlertDialog create() {
        return super.create();
    }

    /**
     * Expects a dialog that is already shown, because the buttons and the message view are read
     * from its built views; a button the dialog lacks comes back null and is skipped.
     */
    private void tintButtons(Dialog dialog) {
        if (dialog instanceof AlertDialog) {
            AlertDialog ad = (AlertDialog) dialog;

            // set the button's color
            Button negativeButton = ad.getButton(AlertDialog.BUTTON_NEGATIVE);
            Button positiveButton = ad.getButton(AlertDialog.BUTTON_POSITIVE);
            Button neutralButton = ad.getButton(AlertDialog.BUTTON_NEUTRAL);

            if (negativeButton != null) {
                negativeButton.setTextColor(MaterialColors.getColor(negativeButton, R.attr.colorPrimary));
            }

            if (positiveButton != null) {
                positiveButton.setTextColor(MaterialColors.getColor(positiveButton, R.attr.colorPrimary));
            }

            if (neutralButton != null) {
                neutralButton.setTextColor(MaterialColors.getColor(neutralButton, R.attr.colorPrimary));
            }

            // setForceDarkAllowed exists only from API 29 (Q), so the guard keeps older devices
            // from calling it; turning it off stops force-dark from recoloring the text tinted
            // above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (negativeButton != null) {
                    negativeButton.setForceDarkAllowed(false);
                }

                if (positiveButton != null) {
                    positiveButton.setForceDarkAllowed(false);
                }

                if (neutralButton != null) {
                    neutralButton.setForceDarkAllowed(false);
                }
            }

            // the message view is only reachable through the private AlertController
            try {
                // Two private fields are read by name: mAlert on AlertDialog, then mMessageView on
                // the controller's class. If either name is absent, NoSuchFieldException is caught
                // and printed, and the buttons stay tinted while the message keeps its color.
                Field mAlert = AlertDialog.class.getDeclaredField("mAlert");
                mAlert.setAccessible(true);
                Object mAlertController = mAlert.get(dialog);
                Field mMessage = mAlertController.getClass().getDeclaredField("mMessageView");
                mMessage.setAccessible(true);
                TextView mMessageView = (TextView) mMessage.get(mAlertController);
                mMessageView.setTextColor(MaterialColors.getColor(mMessageView, R.attr.colorOnSurfaceVariant));
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public AlertDialog show() {
        // Tinting must follow super.show(), since the dialog's views are created while it is
        // shown.
        AlertDialog dialog = super.show();
        tintButtons(dialog);
        return dialog;
    }
}
