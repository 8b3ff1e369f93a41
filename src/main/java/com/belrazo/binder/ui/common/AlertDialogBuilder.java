package com.belrazo.binder.ui.common;

import android.content.Context;
import android.os.Bundle;

/**
 * CommonDialog builder whose extras travel in the dialog's arguments.
 */
public class AlertDialogBuilder extends CommonDialog.AlertDialogBuilder {
    public AlertDialogBuilder(Context context) {
        super(context);
    }

    public AlertDialogBuilder setExtras(Bundle extras) {
        setArguments(extras);
        return this;
    }
}
