/*
 * Clickable row that flips between two states, showing either a phone icon with phoneText or an
 * email icon with emailText. Both labels come from XML attributes, or from string resources when
 * the attributes are absent. A tap on the row calls setEmailMode with the opposite value, which
 * updates the icon and text and then notifies the optional listener. isPhoneSelected and
 * setPhoneSelected are aliases that read and write the same flag.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.belrazo.mepsdk.R;

public class EmailPhoneNumberSwitch extends ConstraintLayout {

    /**
     * False means the phone icon and phoneText are shown. This is the starting state set in init.
     */
    private boolean emailMode = false;
    private ImageView iconView;
    private TextView textView;
    private OnSelectedListener listener;
    private String emailText;
    private String phoneText;

    public EmailPhoneNumberSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        // Inflating with this as the root attaches the layout's children to the switch itself, so
        // mView is the switch.
        View mView = LayoutInflater.from(context).inflate(R.layout.widget_email_phone_number_switch, this);
        iconView = mView.findViewById(R.id.email_phone_number_switch_icon);
        textView = mView.findViewById(R.id.email_phone_number_switch_text);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.EmailPhoneNumberSwitch, defStyleAttr, 0);
        if(a.hasValue(R.styleable.EmailPhoneNumberSwitch_mx_email_text)) {
            emailText = a.getString(R.styleable.EmailPhoneNumberSwitch_mx_email_text);
        } else {
            emailText = context.getResources().getString(R.string.Use_email_address_instead);
        }
        if(a.hasValue(R.styleable.EmailPhoneNumberSwitch_mx_phone_number_text)) {
            phoneText = a.getString(R.styleable.EmailPhoneNumberSwitch_mx_phone_number_text);
        } else {
            phoneText = context.getResources().getString(R.string.Use_phone_number_instead);
        }
        // Must come after both reads, because the TypedArray cannot be used once it is recycled.
        a.recycle();
        // The first state is applied directly rather than through setEmailMode. That call returns
        // early when the value is unchanged (false to false), so it would leave the icon and text
        // empty, and it would also fire the listener.
        emailMode = false;
        iconView.setImageResource(R.drawable.ic_phone);
        textView.setText(phoneText);
        mView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setEmailMode(!emailMode);
            }
        });
    }

    public void setEmailMode(boolean emailMode) {
        // Same-value calls are ignored, so the listener only hears about real changes. For
        // example, calling setEmailMode(true) twice notifies only once.
        if(this.emailMode == emailMode) {
            return;
        }
        this.emailMode = emailMode;

        iconView.setImageResource(this.emailMode ? R.drawable.email_indicator : R.drawable.ic_phone);
        textView.setText(this.emailMode ? emailText : phoneText);

        // The listener is called after the views are updated, both for taps and for calls made
        // from code.
        if(listener != null) {
            listener.onSelected(this.emailMode);
        }
    }

    public boolean getEmailMode() {
        return this.emailMode;
    }

    public void setOnSelectedListener(@Nullable OnSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Child views get their own enabled state, so that state-based drawables and text colors
        // on the icon and label follow the row.
        super.setEnabled(enabled);
        iconView.setEnabled(enabled);
        textView.setEnabled(enabled);
    }

    public interface OnSelectedListener {
        void onSelected(boolean isSelected);
    }

    /**
     * Email mode is the state that shows the phone field (see SignUpFragment), so "phone selected"
     * is the same flag.
     */
    public boolean isPhoneSelected() {
        return getEmailMode();
    }

    public void setPhoneSelected(boolean phoneSelected) {
        setEmailMode(phoneSelected);
    }
}
