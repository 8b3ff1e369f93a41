/*
 * Shows an alert dialog offering two exclusive download choices, document or coc, and reports the
 * picked one to a DownloadOptionListener when Download is pressed. Each call to show or
 * showOptions inflates a fresh view, so earlier picks are not kept. The radio buttons only display
 * the choice; the row layouts around them set it.
 */
package com.belrazo.binder.ui.widget;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.material.radiobutton.MaterialRadioButton;
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.mepsdk.R;

public class EsignDownloadDialog {
    private Activity activity;
    private DownloadOptionListener listener;

    public EsignDownloadDialog(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        View view = LayoutInflater.from(activity).inflate(R.layout.layout_e_sign_download, null);
        final MaterialRadioButton documentRadio = (MaterialRadioButton) view.findViewById(R.id.document_radio);
        // With the radios not clickable, only the two row handlers below change the selection, and
        // each sets one radio and clears the other.
        documentRadio.setClickable(false);
        final MaterialRadioButton cocRadio = (MaterialRadioButton) view.findViewById(R.id.coc_radio);
        cocRadio.setClickable(false);
        view.findViewById(R.id.document_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                documentRadio.setChecked(true);
                cocRadio.setChecked(false);
            }
        });

        view.findViewById(R.id.coc_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                documentRadio.setChecked(false);
                cocRadio.setChecked(true);
            }
        });

        ColoredAlertDialogBuilder builder = new ColoredAlertDialogBuilder(activity);
        builder.setTitle(R.string.Select_Download_Option).setView(view).setPositiveButton(R.string.Download, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int i) {
                // The listener is read on press, so setListener may come after show; with no
                // listener, or neither radio checked, the press does nothing.
                if (listener != null) {
                    if (documentRadio.isChecked()) {
                        listener.onDocumentDownload();
                    } else if (cocRadio.isChecked()) {
                        listener.onCocDownload();
                    }
                }
            }
        }).setNegativeButton(R.string.Cancel, null);

        builder.show();
    }

    public void setListener(DownloadOptionListener listener) {
        this.listener = listener;
    }

    public interface DownloadOptionListener {
        void onDocumentDownload();

        void onCocDownload();
    }


    public void showOptions() {
        show();
    }
}
