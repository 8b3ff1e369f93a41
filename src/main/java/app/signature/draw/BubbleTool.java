package app.signature.draw;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.belrazo.binder.ui.annotation.model.BubbleTagData;

import java.util.ArrayList;

import app.svg.SvgElement;
import app.svg.TagBubbleElement;

/**
 * Audio / voice tag bubble: a tap on the page marks where it goes; addBubble places the bubble
 * (its avatar image and text) there and hands it over.
 */
public class BubbleTool extends DrawToolBase<TagBubbleElement> {
    private final PointF position = new PointF();

    @Override
    public TouchResult onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && isValidTouch(event)) {
            trackPoint(position, event);
        }
        return result;
    }

    public void addBubble(BubbleTagData data, String avatarPath, int width, int height) {
        if (pageBounds != null && position.x == 0 && position.y == 0) {
            position.set(pageBounds.centerX(), pageBounds.centerY());
        }
        element = new TagBubbleElement();
        element.setChildren(new ArrayList<SvgElement>());
        addElement(element);
        element.setLabel(avatarPath, position, width, height);
        element.applyTagData(data, position, width, height);
        finishElement();
    }

    @Override
    public boolean usesStroke() {
        return false;
    }
}
