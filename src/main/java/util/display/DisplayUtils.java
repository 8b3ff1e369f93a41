/*
 * Small static helpers for point geometry and converting dp and sp to pixels.
 */
package util.display;

import android.content.Context;
import android.graphics.PointF;
import android.util.TypedValue;

public class DisplayUtils {

    public static float distance(PointF a, PointF b) {
        // Euclidean distance, for example (0,0) to (3,4) gives 5.
        return (float) Math.sqrt((a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y));
    }

    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel; 3dp at density 1.5 gives 4.5 +
        // 0.5, which is 5.
        return (int) (dp * density + 0.5f);
    }

    public static PointF midpoint(PointF a, PointF b) {
        PointF result = new PointF();
        result.x = (a.x + b.x) / 2;
        result.y = (a.y + b.y) / 2;
        return result;
    }

    public static float spToPx(Context context, float sp) {
        // For SP, applyDimension also takes the user's font scale into account.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                sp, context.getResources().getDisplayMetrics());
    }

}
