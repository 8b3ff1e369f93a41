package conversation;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.mepsdk.R;

/**
 * Shows the conversation's email address (argument "email"), to which mail can be sent into the
 * conversation, with a button that copies it.
 */
public class EmailSettingFragment extends BaseFragment {

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        String email = getArguments() != null ? getArguments().getString("email") : null;
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = DimenUtil.dpToPx(getContext(), 16);
        root.setPadding(pad, pad, pad, pad);
        TextView label = new TextView(getContext());
        label.setText(R.string.Email);
        root.addView(label);
        TextView address = new TextView(getContext());
        address.setTextIsSelectable(true);
        address.setText(email);
        root.addView(address);
        Button copy = new Button(getContext());
        copy.setText(android.R.string.copy);
        copy.setEnabled(!TextUtils.isEmpty(email));
        copy.setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText(email, email));
        });
        root.addView(copy);
        setContentView(root);
    }
}
