package app.swipemenu;

import android.content.Context;

/**
 * One button of a swipe menu: text, text size and colour, background resource and width.
 */
public class SwipeMenuItem {
    private final Context context;
    private int background;
    private int width;
    private String text;
    private int textSize;
    private int textColor;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void setBackground(int resId) {
        this.background = resId;
    }

    public int getBackground() {
        return background;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getWidth() {
        return width;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getTextColor() {
        return textColor;
    }
}
