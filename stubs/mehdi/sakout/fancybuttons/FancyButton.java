// Stand-in for FancyButtons (mehdi.sakout.fancybuttons), which no reachable registry serves.
// The app only finds it in layouts and sets click listeners, so it is a plain clickable layout.
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class FancyButton extends LinearLayout {

    public FancyButton(Context context) {
        super(context);
    }

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
