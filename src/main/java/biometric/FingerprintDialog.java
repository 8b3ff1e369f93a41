/*
 * Fingerprint dialog fragment used by the API 23 backend, showing a status line and a cancel text
 * with no title, centered at wrap-content size. The static mode set by newInstance picks the first
 * status text, and updateState changes it as scanning goes on. A Listener, set with setListener
 * after creation, hears about a cancel tap and about every dismissal.
 */
package biometric;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.mepwl.R;

public class FingerprintDialog extends DialogFragment {

    private Activity activity;
    private FingerprintDialog.Listener listener;
    private TextView cancelText;
    private TextView stateText;
    /**
     * This field is static, so it is shared by all instances and holds whatever the last
     * newInstance call passed. onCreateView reads it.
     */
    private static int mode;

    public interface Listener {
        void onDismissed();

        void onCancel();
    }

    public static FingerprintDialog newInstance(int dialogMode) {
        mode = dialogMode;
        return new FingerprintDialog();
    }

    private void applyWindowLayout(Window window) {
        if (null != window) {
            LayoutParams attr = window.getAttributes();
            attr.gravity = Gravity.CENTER;
            // The dim flag is set but with a dim amount of 0, so the screen behind is not
            // darkened.
            attr.dimAmount = 0.0f;
            attr.flags |= LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(attr);
            window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Needs onCreateView to have run and the fragment to be attached, since it writes to stateText
     * using strings from activity. States 2 and 3 both show the not-recognized text, 1 shows the
     * touch prompt, and 4 shows the verified text. Other values leave the text unchanged.
     */
    public void updateState(int state) {
        switch (state) {
            case 2: {
                stateText.setText(activity.getString(R.string.Fingerprint_not_recognized));
            }
            break;
            case 1: {
                stateText.setText(activity.getString(R.string.Touch_fingerprint_sensor));
            }
            break;
            case 4: {
                stateText.setText(activity.getString(R.string.verified));
            }
            break;
            case 3: {
                stateText.setText(activity.getString(R.string.Fingerprint_not_recognized));
            }
            break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Window attributes are applied here, once the dialog and its window exist.
        applyWindowLayout(getDialog().getWindow());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both onAttach overloads store the activity, so it is set whichever one the platform
        // calls.
        activity = (Activity) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.layout_biometric_prompt_dialog, container);

        RelativeLayout rootView = root.findViewById(R.id.root_view);
        stateText = root.findViewById(R.id.tv_state_explain);
        // Mode 1 opens with the login verification text; any other mode opens with the touch
        // prompt.
        if (mode == 1) {
            stateText.setText(activity.getString(R.string.verification_for_login));
        } else {
            stateText.setText(activity.getString(R.string.Touch_fingerprint_sensor));
        }
        cancelText = root.findViewById(R.id.tv_cancel);
        cancelText.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            // The listener hears onCancel before dismiss() runs, and dismiss()
                            // then triggers onDismissed through onDismiss.
                            listener.onCancel();
                        }
                        dismiss();
                    }
                });

        rootView.setClickable(false);
        return root;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismissed();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
