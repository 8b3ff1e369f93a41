// Stand-in for Play Core's SplitCompat: with all module code in the one build there is no split
// to add to a context, so installing succeeds without doing anything.
package com.google.android.play.core.splitcompat;

import android.content.Context;

public class SplitCompat {
    public static boolean install(Context context) {
        return true;
    }

    public static boolean installActivity(Context context) {
        return true;
    }
}
