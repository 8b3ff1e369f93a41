/*
 * Dialog that collects a URL and an optional title and hands them to a WEditorFragment as a link.
 * The Insert button stays disabled until the URL field holds non-blank text. Both Insert and
 * Cancel go to onClick, which normalizes the URL and inserts only for Insert when an editor can be
 * found; it always dismisses.
 */
package com.belrazo.binder.ui.webnote;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.belrazo.mepsdk.R;

public class LinkDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Set only by newInstance and not saved in the arguments, so it is null after the fragment is
     * recreated.
     */
    private WEditorFragment editor;
    private EditText urlEdit;
    private EditText titleEdit;

    public static LinkDialogFragment newInstance(WEditorFragment wef) {
        LinkDialogFragment frag = new LinkDialogFragment();
        frag.editor = wef;
        return frag;
    }

    @Override
    public void onClick(View v) {
        String url = urlEdit.getText().toString();
        if (!url.trim().toLowerCase().startsWith("http")) {
            url = "http://" + url.trim();
        }

        // A dialog restored after recreation has no editor field; the editor is then the
        // activity's primary fragment.
        if (editor == null && getActivity() != null) {
            Fragment primary = getActivity().getSupportFragmentManager().findFragmentByTag("fragment_tag_primary");
            if (primary instanceof WEditorFragment) {
                editor = (WEditorFragment) primary;
            }
        }

        if (v.getId() == R.id.cw_btn_insert && editor != null) {
            // Angle brackets and quotes are stripped from the URL, and the title is HTML-encoded,
            // before both go to insertLink.
            url = url.replaceAll("[<>'\"]", "");  //remove all <, >, ', "
            editor.insertLink(url, TextUtils.htmlEncode(titleEdit.getText().toString()));
        }

        // Also reached for Cancel, and for Insert when no editor was found, so the dialog closes
        // without inserting.
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().setTitle(getString(R.string.insert_link));
        View view = inflater.inflate(R.layout.fragment_we_link_dialog, container);
        urlEdit = view.findViewById(R.id.cw_et_link_url);
        urlEdit.setHint(getString(R.string.URL) + "(" + getString(R.string.Required) + ")");
        titleEdit = view.findViewById(R.id.cw_et_link_title);
        final Button cancelBtn = view.findViewById(R.id.cw_btn_cancel);
        final Button insertBtn = view.findViewById(R.id.cw_btn_insert);
        // Starts disabled. The watcher below enables it only once the URL has a non-whitespace
        // character, so "   " keeps it off.
        insertBtn.setEnabled(false);

        cancelBtn.setOnClickListener(this);
        insertBtn.setOnClickListener(this);

        urlEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(s) && s.toString().trim().length() > 0) {
                    insertBtn.setEnabled(true);
                } else {
                    insertBtn.setEnabled(false);
                }
            }
        });
        return view;
    }
}
