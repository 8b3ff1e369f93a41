/*
 * Adds an optional extra button to the done-button row of the library's date picker, labelled with
 * the Remove string and tinted with the theme's primary color. The button appears only when the
 * fragment arguments hold showCustomButton set to true. Its clicks are routed through this
 * dialog's onClick, which dismisses the dialog and hands the fragment tag to the registered
 * listener. Every other click goes to the base dialog.
 */
package todo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.material.color.MaterialColors;
import com.belrazo.mepsdk.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

public class CustomButtonDatePickerDialog extends DatePickerDialog {
    private OnCustomButtonClickListener listener;

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.custom) {
            onCustomButtonClicked(v);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // If the base layout has no such row, the dialog is shown without the extra button.
        final ViewGroup row = v.findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_done_background);

        if (row != null && shouldShowCustomButton()) {
            Button custom = (Button) inflater.inflate(R.layout.datepicker_custom_button, null, false);
            custom.setOnClickListener(this);
            custom.setTextColor(MaterialColors.getColor(custom, R.attr.colorPrimary));
            custom.setText(R.string.Remove);
            // Index 1 places the button after the row's first child instead of at the end.
            row.addView(custom, 1);
        }

        return v;
    }

    private boolean shouldShowCustomButton() {
        // Missing arguments hide the button, and so does a missing key, because the default is
        // false.
        if (getArguments() == null) {
            return false;
        }

        return getArguments().getBoolean("showCustomButton", false);
    }

    private void onCustomButtonClicked(View v) {
        // The dialog closes even when no listener is set.
        dismiss();
        if (listener != null) {
            listener.onCustomButtonClick(getTag(), v);
        }
    }

    public void setOnCustomButtonClickListener(OnCustomButtonClickListener listener) {
        this.listener = listener;
    }

    public interface OnCustomButtonClickListener {
        void onCustomButtonClick(String tag, View v);
    }
}
