/*
 * A tappable field chip that inflates its own layout into itself and shows a title, an icon and a
 * drag indicator. bind stores the text, icon and two colors, then applies the enabled state.
 * setEnabled repaints every child from the stored colors, so colors only show once bind has stored
 * them.
 */
package app.esign;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belrazo.mepsdk.R;

import core.AppContext;

public class SignFieldButton extends FrameLayout {
    /**
     * Because inflate is given this as the parent and attaches to it, it returns this button, so
     * root is the button itself and background changes apply to it.
     */
    private View root;
    private LayoutInflater inflater;
    private ImageView dragIndicator;
    private ImageView icon;
    private TextView titleView;
    private int tintColor; // drag indicator color
    private int fillColor; // background color

    public SignFieldButton(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        inflater = LayoutInflater.from(context);
        root = inflater.inflate(R.layout.sign_filed_button_layout, this);
        dragIndicator = root.findViewById(R.id.drag_indicator);
        icon = root.findViewById(R.id.filed_item_icon);
        titleView = root.findViewById(R.id.sign_filed_title);
    }

    /**
     * The colors are stored before setEnabled is called because setEnabled reads fillColor and
     * tintColor when it repaints; signFiledName and drawableId go straight to the views.
     */
    public void bind(String signFiledName, int drawableId, int bgColor, int tintColor, boolean enabled) {
        if (titleView != null) titleView.setText(signFiledName);
        if (icon != null) icon.setImageResource(drawableId);
        fillColor = bgColor;
        this.tintColor = tintColor;
        setEnabled(enabled);
    }

    /**
     * Calls super first so the enabled flag is set, then restyles the children. The null checks
     * keep this from failing if it runs before initViews has found the views.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if(enabled) {
            if(root != null) {
                // Builds a rounded fill whose 1-pixel stroke uses the same fill color, so the edge
                // matches the fill; fillColor is 0 until bind has run.
                GradientDrawable bgDrawable = new GradientDrawable();
                bgDrawable.setColor(fillColor);
                bgDrawable.setCornerRadius(AppContext.getDimensionPixelSize(R.dimen.dimen_3));
                bgDrawable.setStroke(1, fillColor);
                root.setBackgroundDrawable(bgDrawable);
            }
            if(dragIndicator != null) {
                dragIndicator.setVisibility(View.VISIBLE);
                dragIndicator.setColorFilter(tintColor);
            }
            if(icon != null) {
                icon.setColorFilter(AppContext.getColor(R.color.white));
            }
            if(titleView != null) {
                titleView.setTextColor(AppContext.getColor(R.color.white));
            }
        } else {
            if(root != null) {
                root.setBackgroundResource(R.drawable.outline);
            }
            if(dragIndicator != null) {
                // INVISIBLE rather than GONE keeps the indicator's space in the layout.
                dragIndicator.setVisibility(View.INVISIBLE);
            }
            if(icon != null) {
                icon.setColorFilter(AppContext.getColor(R.color.transaction_step_disabled));
            }
            if(titleView != null) {
                titleView.setTextColor(AppContext.getColor(R.color.transaction_step_disabled));
            }
        }
    }

    /**
     * Returns the bgColor from the last bind, not the tint color.
     */
    public int getSignColor() {
        return fillColor;
    }

    public String getSignFieldName() {
        return titleView.getText().toString();
    }
}
