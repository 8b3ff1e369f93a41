/*
 * Holds the fixed set of regions the phone widgets offer, each a two-letter region code paired
 * with a string resource for its display name, plus three static helpers over that set. The edit
 * view checks a detected region with isSupported, falls back to defaultCountry when the check
 * fails, and shows getDialCode as its prefix hint. The picker dialog lists the same array in order
 * and shows getDialCode beside each name, so both views agree on which regions exist and what
 * prefix each has.
 */
package com.belrazo.mepsdk.widget.country;

import androidx.annotation.NonNull;

import com.belrazo.mepsdk.R;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * All members are static, so callers reach the table and helpers through the class name.
 */
final class CountryCodes {

    /**
     * Array order is the picker's display order and the index space for the preselected row. Codes
     * must stay unique, since both lookups stop at the first match. Each code is passed to
     * PhoneNumberUtil.getInstance().q, both for the hint and for the list rows.
     */
    static final CountryItem[] countries = {
            new CountryItem("AF", R.string.Afghanistan),
            new CountryItem("AL", R.string.Albania),
            new CountryItem("AD", R.string.Andorra),
            new CountryItem("AR", R.string.Argentina),
            new CountryItem("AM", R.string.Armenia),
            new CountryItem("AW", R.string.Aruba),
            new CountryItem("AU", R.string.Australia),
            new CountryItem("AT", R.string.Austria),
            new CountryItem("AZ", R.string.Azerbaijan),
            new CountryItem("BH", R.string.Bahrain),
            new CountryItem("BD", R.string.Bangladesh),
            new CountryItem("BY", R.string.Belarus),
            new CountryItem("BE", R.string.Belgium),
            new CountryItem("BA", R.string.Bosnia_and_Herzegovina),
            new CountryItem("BR", R.string.Brazil),
            new CountryItem("BN", R.string.Brunei),
            new CountryItem("BG", R.string.Bulgaria),
            new CountryItem("CA", R.string.Canada),
            new CountryItem("CL", R.string.Chile),
            new CountryItem("CN", R.string.China),
            new CountryItem("CO", R.string.Colombia),
            new CountryItem("CR", R.string.Costa_Rica),
            new CountryItem("HR", R.string.Croatia),
            new CountryItem("CY", R.string.Cyprus),
            new CountryItem("CZ", R.string.Czech_Republic),
            new CountryItem("DK", R.string.Denmark),
            new CountryItem("DO", R.string.Dominican_Republic),
            new CountryItem("EC", R.string.Ecuador),
            new CountryItem("EG", R.string.Egypt),
            new CountryItem("SV", R.string.El_Salvador),
            new CountryItem("EE", R.string.Estonia),
            new CountryItem("FI", R.string.Finland),
            new CountryItem("FR", R.string.France),
            new CountryItem("GE", R.string.Georgia),
            new CountryItem("DE", R.string.Germany),
            new CountryItem("GR", R.string.Greece),
            new CountryItem("GT", R.string.Guatemala),
            new CountryItem("HN", R.string.Honduras),
            new CountryItem("HK", R.string.HongKong),
            new CountryItem("HU", R.string.Hungary),
            new CountryItem("IS", R.string.Iceland),
            new CountryItem("IN", R.string.India),
            new CountryItem("ID", R.string.Indonesia),
            new CountryItem("IR", R.string.Iran),
            new CountryItem("IE", R.string.Ireland),
            new CountryItem("IL", R.string.Israel),
            new CountryItem("IT", R.string.Italy),
            new CountryItem("JP", R.string.Japan),
            new CountryItem("JO", R.string.Jordan),
            new CountryItem("KZ", R.string.Kazakhstan),
            new CountryItem("KE", R.string.Kenya),
            new CountryItem("KR", R.string.Korea),
            new CountryItem("XK", R.string.Kosovo),
            new CountryItem("KW", R.string.Kuwait),
            new CountryItem("LV", R.string.Latvia),
            new CountryItem("LB", R.string.Lebanon),
            new CountryItem("LT", R.string.Lithuania),
            new CountryItem("LU", R.string.Luxembourg),
            new CountryItem("MK", R.string.Macedonia),
            new CountryItem("MG", R.string.Madagascar),
            new CountryItem("MY", R.string.Malaysia),
            new CountryItem("MV", R.string.Maldives),
            new CountryItem("MT", R.string.Malta),
            new CountryItem("MU", R.string.Mauritius),
            new CountryItem("MX", R.string.Mexico),
            new CountryItem("MD", R.string.Moldova),
            new CountryItem("MA", R.string.Morocco),
            new CountryItem("NP", R.string.Nepal),
            new CountryItem("NL", R.string.Netherlands),
            new CountryItem("NZ", R.string.New_Zealand),
            new CountryItem("NI", R.string.Nicaragua),
            new CountryItem("NG", R.string.Nigeria),
            new CountryItem("NO", R.string.Norway),
            new CountryItem("OM", R.string.Oman),
            new CountryItem("PK", R.string.Pakistan),
            new CountryItem("PA", R.string.Panama),
            new CountryItem("PY", R.string.Paraguay),
            new CountryItem("PE", R.string.Peru),
            new CountryItem("PH", R.string.Philippines),
            new CountryItem("PL", R.string.Poland),
            new CountryItem("PT", R.string.Portugal),
            new CountryItem("QA", R.string.Qatar),
            new CountryItem("RO", R.string.Romania),
            new CountryItem("RU", R.string.Russia),
            new CountryItem("SA", R.string.Saudi_Arabia),
            new CountryItem("RS", R.string.Serbia),
            new CountryItem("SG", R.string.Singapore),
            new CountryItem("SK", R.string.Slovakia),
            new CountryItem("SI", R.string.Slovenia),
            new CountryItem("ZA", R.string.South_Africa),
            new CountryItem("ES", R.string.Spain),
            new CountryItem("LK", R.string.Sri_Lanka),
            new CountryItem("SE", R.string.Sweden),
            new CountryItem("CH", R.string.Switzerland),
            new CountryItem("TW", R.string.Taiwan),
            new CountryItem("TH", R.string.Thailand),
            new CountryItem("TR", R.string.Turkey),
            new CountryItem("UA", R.string.Ukraine),
            new CountryItem("AE", R.string.United_Arab_Emirates),
            new CountryItem("GB", R.string.United_Kingdom),
            new CountryItem("US", R.string.United_States_of_America),
            new CountryItem("UY", R.string.Uruguay),
            new CountryItem("VN", R.string.Vietnam),
    };

    /**
     * Linear scan over every entry until the first match, so the cost grows with the table length.
     */
    static boolean isSupported(@NonNull String country) {
        for (CountryItem countryItem : countries) {
            // Matching ignores case, so "us" and "US" both return true. The picker's own lookup
            // compares exactly, so the caller's spelling still matters there.
            if (countryItem.code.equalsIgnoreCase(country)) {
                return true;
            }
        }

        // Any string that matches no entry ends up here, and that false result is what sends the
        // edit view to defaultCountry.
        return false;
    }

    /**
     * Fallback region used whenever the detected one is not in countries. It is listed in the
     * table, so the picker can find its row. A value missing from the table would leave the
     * picker's first row preselected.
     */
    @NonNull
    static String defaultCountry() {
        return "US";
    }

    /**
     * Builds the prefix text by putting "+" before the value PhoneNumberUtil.getInstance().q returns for the code.
     */
    @NonNull
    static String getDialCode(@NonNull String country) {
        // getCountryCodeForRegion gives the numeric calling code, so "GB" yields "+44" and "US"
        // yields "+1". A region that library does not know gives 0, which produces "+0".
        return "+" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(country);
    }
}
