/*
 * Formats phone numbers for display with libphonenumber, returning the input unchanged when it
 * cannot be parsed or is not a valid number. The user and contact variants return a null or empty
 * number as is, and format simply forwards.
 */
package app.util;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.ui.vo.ContactInfo;

import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

public final class PhoneFormatter {

    public static String formatPhoneNumber(@NonNull String phone) {
        String formattedNumber = phone;
        try {
            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
            // With a null default region, only numbers written with a leading "+" country code
            // parse; others throw and are caught below.
            PhoneNumber phoneNumber = phoneNumberUtil.parse(phone, null);
            if (phoneNumberUtil.isValidNumber(phoneNumber)) {
                // For example, "+14155552671" becomes "+1 415-555-2671".
                formattedNumber = phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            }
        } catch (Exception e) {
        }

        return formattedNumber;
    }

    public static String formatUserPhone(@NonNull UserBase userBase) {
        String phone = userBase.getPhoneNumber();
        if (TextUtils.isEmpty(phone)) {
            return phone;
        }
        return formatPhoneNumber(phone);
    }

    public static String formatContactPhone(@NonNull ContactInfo contact) {
        String phone = contact.getPhoneNumber();
        if (TextUtils.isEmpty(phone)) {
            return phone;
        }
        return formatPhoneNumber(phone);
    }

    public static String format(@NonNull String phone) {
        return formatPhoneNumber(phone);
    }
}
