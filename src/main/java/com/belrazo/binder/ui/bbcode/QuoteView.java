/*
 * Shows a list of BBCode tokens as one indented, end-ellipsized quote inside a LinearLayout whose
 * text view comes from inflated XML. The text colour is applied only inside setTokens, so
 * setTextColor must be called first to affect the shown text.
 */
package com.belrazo.binder.ui.bbcode;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.LeadingMarginSpan;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.mepsdk.R;

import java.util.List;

public class QuoteView extends LinearLayout {

	public QuoteView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	Context context;

	public QuoteView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	TextView textView;

	List<BBCode.BBCodeToken> tokens;

	private void initViews(Context context) {
		this.context = context;
		// findViewById only finds the child after inflation has added it, which is why
		// onFinishInflate repeats this lookup.
		textView = findViewById(R.id.textview);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initViews(getContext());
	}

	public void setTokens(List<BBCode.BBCodeToken> tokens) {

		this.tokens = tokens;

		String str = BBCode.BBCodeToken.toText(tokens);

		SpannableString spString = new SpannableString(str);

		// The indent is 10 dp converted to pixels and truncated. Density 2.0 gives 20 px, 1.5
		// gives 15 and 1.33 gives 13.
		spString.setSpan(new LeadingMarginSpan.Standard((int) (10 * DimenUtil.getDensity(context))),
				0, spString.length(), Spannable.SPAN_PARAGRAPH);

		textView.setText(spString);
		textView.setEllipsize(TextUtils.TruncateAt.END);

		if (textColor != 0) {
			textView.setTextColor(textColor);
		}
	}

	/**
	 * 0 means no override, which leaves the text view's own colour.
	 */
	private int textColor = 0;

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}
}
