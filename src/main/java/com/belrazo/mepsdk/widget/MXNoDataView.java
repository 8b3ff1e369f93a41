/*
 * Vertical, horizontally centered empty-state view built in code from a bold title TextView and a
 * smaller info TextView 4dp below it. init reads the text, sizes and colors from XML attributes,
 * with 15dp sizes and theme surface colors as fallbacks, then adds both views. setTitle and
 * setInfo only replace the text afterwards.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.color.MaterialColors;
import com.belrazo.mepsdk.R;

import util.display.DisplayUtils;

public class MXNoDataView extends LinearLayout {

	private TextView titleView;
	private TextView infoView;

	private String title;
	private String Info;

	/**
	 * Only an XML-inflation constructor exists, so the view is built from attributes with no
	 * default style.
	 */
	public MXNoDataView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		// Load attributes
		final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MXNoDataView, defStyle, 0);

		title = a.getString(R.styleable.MXNoDataView_mx_title);
		Info = a.getString(R.styleable.MXNoDataView_mx_infomation);

		// Sizes are read as pixels, with 15dp converted to pixels as the default, so the
		// setTextSize calls below use pixel units.
		float titleSize = a.getDimensionPixelSize(R.styleable.MXNoDataView_mx_title_size, DisplayUtils.dpToPx(context, 15));
		float infoSize = a.getDimensionPixelSize(R.styleable.MXNoDataView_mx_info_size, DisplayUtils.dpToPx(context, 15));

		// Colors fall back to the theme's on-surface colors, read from this view's context.
		int titleColor = a.getColor(R.styleable.MXNoDataView_mx_title_color, MaterialColors.getColor(this, R.attr.colorOnSurface));
		int infoColor = a.getColor(R.styleable.MXNoDataView_mx_info_color, MaterialColors.getColor(this, R.attr.colorOnSurfaceVariant));
		a.recycle();

		// init layouts
		titleView = new TextView(context);
		titleView.setGravity(Gravity.CENTER);
		final LayoutParams titleParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		titleParams.gravity = Gravity.CENTER_HORIZONTAL;
		titleView.setLayoutParams(titleParams);
		titleView.setTextColor(titleColor);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
		titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
		titleView.setText(title);
		addView(titleView);

		infoView = new TextView(context);
		final LayoutParams infoParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		infoParams.gravity = Gravity.CENTER_HORIZONTAL;
		infoParams.topMargin = DisplayUtils.dpToPx(context, 4);
		infoView.setLayoutParams(infoParams);
		infoView.setTextColor(infoColor);
		infoView.setTextSize(TypedValue.COMPLEX_UNIT_PX, infoSize);
		infoView.setGravity(Gravity.CENTER);
		infoView.setText(Info);
		addView(infoView);
	}

	/**
	 * Replaces only the displayed text; the info string read from XML is not updated.
	 */
	public void setInfo(String info) {

		if (infoView != null) {

			infoView.setText(info);
		}
	}

	public void setTitle(String title) {
		if (titleView != null) {
			titleView.setText(title);
		}
	}
}
