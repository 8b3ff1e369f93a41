package com.belrazo.binder.ui.annotation.pageview.common;

/**
 * The drawing style a layer applies to the element being drawn: fill and stroke colours, stroke
 * width and font size.
 */
public interface DrawStyle {

    void setFillColor(Integer fillColor);

    void setFontSize(float fontSize);

    void setStrokeColor(Integer strokeColor);

    void setStrokeWidth(float strokeWidth);
}
