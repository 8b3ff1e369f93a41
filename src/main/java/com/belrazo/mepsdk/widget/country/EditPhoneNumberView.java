/*
 * Composite input that pairs a country prefix field with a national number field and keeps one
 * shared libphonenumber PhoneNumber in step with them. The country comes from the device time zone
 * or locale at construction, or later from the picker dialog or a parsed E.164 string. In each
 * case setCountry writes the calling code into that object and swaps the text watcher. Each edit
 * of the number field runs updatePhoneNumber, which folds the digits into the national number and
 * notifies the listener on change. The getters format or validate the same object, and
 * setFragmentManager must be called before a tap on the prefix can open the picker.
 */
package com.belrazo.mepsdk.widget.country;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.icu.util.TimeZone;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.mepsdk.R;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

public class EditPhoneNumberView extends ConstraintLayout {

    private static final ColorFilter lightTintFilter = new LightingColorFilter(0xFF000000, 0xFF606369);
    private static final ColorFilter darkTintFilter = new LightingColorFilter(0xFF000000, 0xFFBCC2CC);

    private TextInputLayout phoneGroup;
    private TextInputLayout countryGroup;
    private TextInputEditText countryPrefixInput;
    private TextInputEditText phoneNumberInput;
    private TextView errorView;
    private boolean errorEnabled = false;
    private String countryCode;
    private FragmentManager fragmentManager;
    /**
     * Plain watcher used until setCountry installs a region-aware formatter on API 21 and up.
     * Below that level this instance stays in place and only recomputes the digits.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updatePhoneNumber();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    private OnPhoneNumberChangedListener phoneNumberListener;
    /**
     * A single instance mutated in place and passed to the listener on each change. A listener
     * that keeps the reference sees later edits as well.
     */
    private final Phonenumber.PhoneNumber phoneNumber = new Phonenumber.PhoneNumber();

    public EditPhoneNumberView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EditPhoneNumberView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {

        // Reads only android:enabled from the XML attributes, defaulting to true. The value is
        // applied at the end, after the child views exist, because setEnabled touches them.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.enabled});
        boolean enabled = a.getBoolean(0, true);
        a.recycle();

        View root = LayoutInflater.from(context).inflate(R.layout.widget_edit_phone_number_view, this);
        countryGroup = root.findViewById(R.id.epnv_country_group);
        countryPrefixInput = root.findViewById(R.id.epnv_country_number_prefix);
        countryPrefixInput.setOnClickListener(countryClickListener);


        phoneGroup = root.findViewById(R.id.epnv_phone_group);
        phoneNumberInput = root.findViewById(R.id.epnv_phone_number);

        errorView = root.findViewById(R.id.epnv_error);

        String country;
        // On API 24 and up the region comes from the default time zone, otherwise from the
        // locale's country. Either result is replaced by the fallback when it is not in the
        // supported table.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            country = TimeZone.getRegion(TimeZone.getDefault().getID());
        } else {
            country = Locale.getDefault().getCountry();
        }
        if (!CountryCodes.isSupported(country)) {
            country = CountryCodes.defaultCountry();
        }
        setCountry(country);

        setEnabled(enabled);
    }

    private final View.OnClickListener countryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (phoneNumberInput.hasFocus()) {
                phoneNumberInput.clearFocus();
            }
            final FragmentManager fragmentManager = EditPhoneNumberView.this.fragmentManager;
            // Without a fragment manager the tap does nothing, since there is nowhere to show the
            // dialog.
            if (fragmentManager != null) {
                final CountryPickerDialog countryPickerDialog = new CountryPickerDialog();
                // setSelectedCountry runs before show, so the dialog's adapter receives this
                // listener and its list opens at the current country. Choosing a row applies that
                // country and closes the dialog.
                countryPickerDialog.setSelectedCountry(countryCode, new CountryPickerDialog.CountrySelectListener() {
                    @Override
                    public void onCountrySelected(String code) {
                        setCountry(code);
                        countryPickerDialog.dismiss();
                    }
                });
                countryPickerDialog.show(fragmentManager, "country_picker");
            }
        }
    };

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private class PhoneNumberTextWatcher extends android.telephony.PhoneNumberFormattingTextWatcher {

        PhoneNumberTextWatcher(String countryCode) {
            super(countryCode);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // updatePhoneNumber reads digits only, so separators the formatter inserts do not
            // change its result.
            super.onTextChanged(s, start, before, count);
            updatePhoneNumber();
        }
    }

    private void updatePhoneNumber() {
        Editable editable = phoneNumberInput.getText();
        String number = editable == null ? null : editable.toString();
        // Collect only the digits of the input as the national number
        long numberValue = 0;
        if (number != null) {
            int len = number.length();
            for (int i = 0; i < len; ++i) {
                final char ch = number.charAt(i);
                if (Character.isDigit(ch)) {
                    // For example, "(555) 123-4567" becomes 5551234567, and "0612" becomes 612
                    // because leading zeros add nothing. Character.isDigit also accepts digits
                    // from other scripts, which Character.digit converts. Input of more than 18
                    // digits can exceed the range of long and wrap.
                    numberValue = numberValue * 10 + Character.digit(ch, 10);
                }
            }
        }
        // Comparing before notifying means rewrites that keep the same digits, such as added
        // separators, raise no callback. Clearing the field sets the number to 0 and notifies once
        // if it was nonzero.
        if (numberValue != phoneNumber.getNationalNumber()) {
            phoneNumber.setNationalNumber(numberValue);
            if (null != phoneNumberListener) {
                phoneNumberListener.onPhoneNumberChanged(phoneNumber);
            }
        }
    }

    private void setCountry(@NonNull String code) {
        countryCode = code;

        // A region that getCountryCodeForRegion does not know gives 0, which is stored as it is.
        phoneNumber.setCountryCode(PhoneNumberUtil.getInstance().getCountryCodeForRegion(code));
        final String dialCode = CountryCodes.getDialCode(code);
        countryGroup.setHint(dialCode);

        // Removing the old watcher before adding the new one keeps a single watcher from this
        // class on the field. On API 21 and up, the new one formats for the chosen region.
        phoneNumberInput.removeTextChangedListener(textWatcher);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            textWatcher = new PhoneNumberTextWatcher(code);
        }
        phoneNumberInput.addTextChangedListener(textWatcher);
        // A change of country alone notifies only when phoneNumber.getNationalNumber() is nonzero.
        if (null != phoneNumberListener && phoneNumber.getNationalNumber() != 0) {
            phoneNumberListener.onPhoneNumberChanged(phoneNumber);
        }
    }

    public void reset() {
        if (null != phoneNumberInput) {
            // Clearing the text first runs the watcher, which zeroes the national number and
            // notifies if it was nonzero. setCountry below then sees 0 and adds no second
            // callback.
            phoneNumberInput.setText("");
        }
        String country;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            country = TimeZone.getRegion(TimeZone.getDefault().getID());
        } else {
            country = Locale.getDefault().getCountry();
        }
        if (!CountryCodes.isSupported(country)) {
            country = CountryCodes.defaultCountry();
        }
        setCountry(country);
    }

    public void setE164PhoneNumber(@NonNull String e164) {
        try {
            // The current country is the default region for input without a leading "+". A parse
            // failure jumps to the catch and leaves the fields unchanged.
            Phonenumber.PhoneNumber p = PhoneNumberUtil.getInstance().parse(e164, countryCode);
            String c = PhoneNumberUtil.getInstance().getRegionCodeForNumber(p);
            // getRegionCodeForNumber returns null when no single region matches the number, so the
            // main region for its calling code is used instead.
            if (c == null) {
                c = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(p.getCountryCode());
            }
            // Setting the text runs the watcher while the old calling code is still stored, and
            // setCountry then applies the new code. The listener can therefore be called twice,
            // and the second call carries the final country.
            phoneNumberInput.setText(PhoneNumberUtil.getInstance().getNationalSignificantNumber(p));
            // Moves the cursor to the end of the inserted digits.
            phoneNumberInput.setSelection(phoneNumberInput.getText().length());
            setCountry(c);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        countryPrefixInput.setEnabled(enabled);
        phoneGroup.setEnabled(enabled);
    }

    public void setError(@Nullable CharSequence errorText) {
        errorView.setText(errorText);
        // The first setError call turns display on. The visibility check itself lives in
        // setErrorEnabled.
        if (!errorEnabled) {
            setErrorEnabled(true);
        }
    }

    public void setErrorEnabled(boolean enabled) {
        if (errorEnabled != enabled) {
            errorEnabled = enabled;
        }
        // The error line shows only when errors are enabled and its text is not empty.
        if (!errorEnabled || TextUtils.isEmpty(errorView.getText())) {
            errorView.setVisibility(GONE);
        } else {
            errorView.setVisibility(VISIBLE);
        }

    }

    @NonNull
    public String getE164Number() {
        // Formats the shared object as updatePhoneNumber and setCountry left it, so the result
        // follows the last edit without reparsing the text.
        return PhoneNumberUtil.getInstance().format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    @NonNull
    public String getInternationalNumber() {
        return PhoneNumberUtil.getInstance().format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
    }

    public boolean isValid() {
        // libphonenumber judges validity from the stored calling code and national number alone.
        return PhoneNumberUtil.getInstance().isValidNumber(phoneNumber);
    }

    public void setFragmentManager(@Nullable FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void setImeOptions(int imeOptions) {
        phoneNumberInput.setImeOptions(imeOptions);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        phoneNumberInput.setOnEditorActionListener(listener);
    }

    public interface OnPhoneNumberChangedListener {
        void onPhoneNumberChanged(Phonenumber.PhoneNumber e164Number);
    }

    public void setPhoneNumberWatcher(@Nullable OnPhoneNumberChangedListener listener) {
        phoneNumberListener = listener;
    }

    public void clear() {
        // Same as reset: empties the number and re-detects the country.
        reset();
    }

    public boolean isValidNumber() {
        // Same result as isValid.
        return isValid();
    }
}
