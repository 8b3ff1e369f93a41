/*
 * Draws a participant's display name as centered white text on top of whatever the image view
 * itself draws. setRoster builds the text from the participant's audio and presenter flags and
 * invalidates, and onDraw rescales and ellipsizes it to the current width before drawing.
 */
package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.belrazo.mepsdk.R;

import meeting.Participant;

/**
 * This class can display roster to show active speaker roster in video.
 */
public class MXAvatarImageView extends AppCompatImageView {
    /**
     * Created once when the class loads and shared by every instance.
     */
    private static Typeface mediumTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);

    private Paint paint;
    private String name;

    public MXAvatarImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setColor(Color.WHITE);

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(mediumTypeface);
        // Starting size of 9 dp; onDraw replaces it from the view width before each draw.
        float textSize = getResources().getDisplayMetrics().density * 9;
        paint.setTextSize(textSize);
        name = "";
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth() / 2;
        // Text size grows with width at 9 px per 160 px, so a view 320 px wide draws 18 px text.
        float textSize = getWidth() / 160.0F * 9.0F;
        paint.setTextSize(textSize);

        // Cuts the name with a trailing ellipsis to fit the width less 10 px of margin.
        CharSequence nameStr = TextUtils.ellipsize(name, new TextPaint(paint),
                getWidth() - 10, TextUtils.TruncateAt.END);

        // Ascent is negative, so subtracting half of (descent + ascent) from the mid-height moves
        // the baseline down until the glyphs sit vertically centered.
        canvas.drawText(nameStr.toString(), width, (int) (getHeight() / 2.0F
                - (paint.descent() + paint.ascent()) / 2), paint);
    }

    /**
     * Four cases: audio and presenter appends a space plus one resource string, audio only or
     * presenter only formats the name into a resource prefixed by a space, and neither keeps the
     * plain name. The roster is dereferenced, so it must be non-null.
     */
    public void setRoster(Participant roster) {
        name = roster.getName();
        if (roster.getAudioEnabled()) {
            if (roster.getPresenter()) {
                name = name + " " + getContext().getString(R.string.host_presenter);
            } else {
                name = " " + getContext().getString(R.string.x_host, name);
            }
        } else {
            if (roster.getPresenter()) {
                name = " " + getContext().getString(R.string.x_presenter, name);
            }
        }
        invalidate();
    }
}
