// Stand-in for the audio/video meeting engine (com.belrazo.meetsdk), a native SDK no registry serves.
// The engine's video render surface: a plain view group; with no engine no frames are drawn into it.
package com.belrazo.meetsdk;

import android.content.Context;
import android.widget.FrameLayout;

public class RenderViewGroup extends FrameLayout {

    public RenderViewGroup(Context context) {
        super(context);
    }
}
