/*
 * Immutable pair of a region code and the string resource naming it, one picker row.
 */
package com.belrazo.mepsdk.widget.country;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

final class CountryItem {
    final String code;
    @StringRes
    final int nameRes;

    CountryItem(@NonNull String code, @StringRes int res) {
        this.code = code;
        this.nameRes = res;
    }
}
