/*
 * Declares a view type that adds nothing to ClipSelectionView beyond a constructor passing the
 * context through.
 */
package com.belrazo.binder.ui.meet;

import android.content.Context;

import com.belrazo.binder.ui.webclip.ClipSelectionView;

public class MeetContainerFragment2 extends ClipSelectionView {

    public MeetContainerFragment2(Context context) {
        super(context);
    }
}
