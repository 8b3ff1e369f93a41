/*
 * Colors clickable link text without an underline. Dark-mode colors are used only in dark mode on
 * Android 10 (Q) or later, and the light colors otherwise. A highlighted span also gets the
 * matching background color.
 */
package app.deeplink;

import android.os.Build;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;

import core.AppContext;

public class LinkSpan extends ClickableSpan {
	@Override
	public void onClick(@NonNull View widget) {

	}

	@Override
	public void updateDrawState(@NonNull TextPaint textPaint) {
		if (UiUtils.isDarkMode(AppContext.getContext()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			if (highlighted) {
				textPaint.bgColor = AppContext.getColor(R.color.web_url_text_color_dark_bg);
			}
			textPaint.setColor(AppContext.getColor(R.color.web_url_text_color_dark));
		} else {
			if (highlighted) {
				textPaint.bgColor = AppContext.getColor(R.color.web_url_text_color_bg);
			}
			textPaint.setColor(AppContext.getColor(R.color.web_url_text_color));
		}
		textPaint.setUnderlineText(false);
	}

	/**
	 * Read only inside updateDrawState, so a change shows up the next time the span is drawn.
	 */
	private boolean highlighted;

	public void setHighlighted(boolean h) {
		highlighted = h;
	}
}
