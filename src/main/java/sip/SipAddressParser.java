package sip;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Splits a SIP address such as {@code "Name" <sip:+15550100@host;transport=tls>} into its display
 * name, number (user part) and host, for the call log (com.belrazo.sdk2.meet.model.Call).
 */
public final class SipAddressParser {

    private SipAddressParser() {
    }

    public static final class Parsed {
        public String displayName = "";
        public String number = "";
        public String host = "";

        /** The address without display name and parameters: number@host, or the number alone. */
        public String getContactAddress() {
            return TextUtils.isEmpty(host) ? number : number + "@" + host;
        }
    }

    /** Never returns null; an empty or null address gives empty parts. */
    public static Parsed parse(String address) {
        Parsed parsed = new Parsed();
        if (TextUtils.isEmpty(address)) {
            return parsed;
        }
        String s = address.trim();
        int lt = s.indexOf('<');
        int gt = s.lastIndexOf('>');
        if (lt >= 0 && gt > lt) {
            parsed.displayName = s.substring(0, lt).trim().replace("\"", "");
            s = s.substring(lt + 1, gt);
        }
        int colon = s.indexOf(':');
        if (s.regionMatches(true, 0, "sip", 0, 3) && colon > 0) {
            s = s.substring(colon + 1);
        }
        int semi = s.indexOf(';');
        if (semi >= 0) {
            s = s.substring(0, semi);
        }
        int at = s.indexOf('@');
        if (at >= 0) {
            parsed.number = s.substring(0, at);
            parsed.host = s.substring(at + 1);
        } else {
            parsed.number = s;
        }
        return parsed;
    }

    /** The number formatted for display in the device's country; empty when there is none. */
    public static String formatNumber(Parsed parsed) {
        if (parsed == null || TextUtils.isEmpty(parsed.number)) {
            return "";
        }
        String formatted = PhoneNumberUtils.formatNumber(parsed.number, Locale.getDefault().getCountry());
        return formatted != null ? formatted : parsed.number;
    }

    /** True for a dialable phone number (digits with an optional leading +). */
    public static boolean isValidNumber(String number) {
        return !TextUtils.isEmpty(number) && PhoneNumberUtils.isGlobalPhoneNumber(number);
    }
}
