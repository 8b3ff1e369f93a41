package app.svg;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

import app.editor.ElementType2;

/**
 * An SVG group (&lt;g&gt;): a container of child elements. Children without their own unique id
 * take the group's (SvgElement.getUniqueId); a copied group re-parents the copied children to
 * itself (SvgElement.copyFrom).
 */
public class GroupElement extends SvgElement {
    /**
     * Where the group is placed; subclasses that lay out their children move it with them.
     */
    protected PointF position = new PointF();

    @Override
    public ElementType2 getKind() {
        return ElementType2.None;
    }

    @Override
    public ShapeType getElementType() {
        return ShapeType.svgGroup;
    }

    @Override
    public boolean isContainer() {
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        drawChildren(canvas, true);
    }

    @Override
    public void drawShape(Canvas canvas) {
        drawChildren(canvas, false);
    }

    /**
     * Draws the children in order, with their handles (draw) or without (drawShape).
     */
    protected void drawChildren(Canvas canvas, boolean withHandles) {
        if (getChildren() == null) {
            return;
        }
        for (SvgElement child : getChildren()) {
            if (withHandles) {
                child.draw(canvas);
            } else {
                child.drawShape(canvas);
            }
        }
    }

    /**
     * The union of the children's bounds (empty without children).
     */
    @Override
    public RectF getBounds() {
        RectF bounds = new RectF();
        if (getChildren() != null) {
            for (SvgElement child : getChildren()) {
                bounds.union(child.getBounds());
            }
        }
        return bounds;
    }

    @Override
    public void translate(float dx, float dy) {
        position.x += dx;
        position.y += dy;
        if (getChildren() != null) {
            for (SvgElement child : getChildren()) {
                child.translate(dx, dy);
            }
        }
    }

    @Override
    public void copyFrom(SvgElement other) {
        super.copyFrom(other);
        if (other instanceof GroupElement) {
            position = new PointF(((GroupElement) other).position.x, ((GroupElement) other).position.y);
        }
    }

    /**
     * &lt;g&gt; with the group's id and the SVG text of each child.
     */
    @Override
    public String toSvgString() {
        StringBuilder sb = new StringBuilder("<g");
        String id = getLabel() != null ? getLabel() : getUniqueId();
        if (id != null) {
            sb.append(" id=\"").append(android.text.TextUtils.htmlEncode(id)).append("\"");
        }
        if (attributes != null) {
            for (java.util.Map.Entry<String, String> entry : attributes.entrySet()) {
                if (!"id".equals(entry.getKey())) {
                    sb.append(" ").append(entry.getKey()).append("=\"")
                            .append(android.text.TextUtils.htmlEncode(entry.getValue())).append("\"");
                }
            }
        }
        sb.append(">");
        if (getChildren() != null) {
            for (SvgElement child : getChildren()) {
                sb.append(child.toSvgString());
            }
        }
        sb.append("</g>");
        return sb.toString();
    }

    @Override
    public String getText() {
        return toSvgString();
    }
}
