package app.svg;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import app.callback.Callback;
import app.viewer.FileApi;

import com.belrazo.binder.model.entity.SignatureRequest;
import com.belrazo.util.Log;

import config.AppConfig;
import app.editor.ElementType2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Base class for SVG elements which extends from {@link Shape Shape}.
 * <p>Subclasses draw themselves through
 * {@link SvgElement#draw(Canvas) draw}; this class also provides
 * helpers to calculate and validate the path
 * of this <code>SvgElement</code> instance.
 * </p>
 */

public abstract class SvgElement extends Shape implements Serializable {

    /**
     * Handle radius in unscaled units, multiplied by scale when drawn. Twice this value is the
     * touch tolerance in hitHandle.
     */
    protected static int HANDLE_SIZE = 24;
    private static int HANDLE_STROKE = 2;

    private static int HANDLE_DOT_SIZE = 10;

    /**
     * The user-defined label belongs to this Svg element.
     */
    private String label;
    /**
     * The SVG ID
     */
    private String uniqueId;
    /**
     * The CSS style attributes for this element
     *
     */
    private SvgStyle style;
    /**
     * Cached bounds of the path
     */
    private RectF bounds;

    private Integer strokeColor;

    /**
     * 255 is fully opaque; it is applied as the stroke alpha.
     */
    private Integer opacity = 255;

    private Paint.Cap strokeCap = Paint.Cap.ROUND;

    protected float scale = 1;

    protected float translateX;
    protected float translateY;

    private Integer fillColor;

    protected Path path = null;

    protected float strokeWidth = 2;

    private boolean hidden2 = false;

    protected Map<String, String> attributes = null;

    private GroupElement parent = null;

    private Boolean visible2 = false;

    private List<SvgElement> children = null;

    private Paint debugPaint = new Paint();

    private int loadCount = 0;

    protected FormField effect;

    protected PointF touchedPoint;

    protected int color = Color.WHITE;

    protected FileApi pageContext;

    protected Paint fillPaint, maskPaint;

    protected Paint hitPaint = new Paint();

    /**
     * The request status is used directly as a colour. With no request the result is Color.WHITE,
     * which is -1 as an int.
     */
    protected int getEntityColor(String memberId) {
        SignatureRequest request = AppConfig.getInstance().getSignatureRequest(memberId);
        if (request != null) {
            return request.getStatus();
        }
        return Color.WHITE;
    }

    /**
     * Labels this <code>SvgElement</code> type in current context.
     * Defined types include:
     *
     * <code>SvgGroup, SvgPath, SvgRect, SvgCircle, SvgEllipse, SvgLine,
     * SvgPolyline, SvgPolygon, SvgText, SvgImage, SvgAudio </code>
     *
     */
    public enum ShapeType {
        svgGroup,
        svgPath,
        svgRect,
        svgCircle,
        svgEllipse,
        svgLine,
        svgPolyline,
        svgPolygon,
        svgText,
        svgImage,
        svgAudio
    }

    /**
     * Returns the raw/inner/original fill color in the 'fill' attribute string value.
     *
     * @return the integer value (aRGB components) of fill-Color,
     * null if there's no such attribute key named 'fill'.
     */
    public Integer getFillColor() {
        if (fillColor != null) {
            return fillColor;
        }

        if (style != null) {
            return style.getColor("fill");
        }

        return null;
    }

    /**
     * Specifies how <code>Paint</code> object must be used to fill the
     * elements in SVG.
     *
     * @return an anti-aliased <code>Paint</code> object with 'Paint.Style.FILL'
     * and the fill color, or null if there is no fill color.
     *
     * @see SvgElement.SvgStyle
     */
    Paint createFillPaint() {
        // A new Paint is built on each call. null means no fill, and callers skip the fill pass.
        Integer fillColor = getFillColor();
        if (fillColor != null) {
            Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(fillColor);
            return fillPaint;
        }
        return null;
    }

    protected Paint getDefaultPaint() {
        if (fillPaint == null) {
            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(Color.CYAN);
        }
        return fillPaint;
    }

    /**
     * Returns raw/inner/original stroke's fill color.
     *
     * @return an integer value represent a aRGB color.
     * The value might be null.
     */
    public Integer getStrokeColor() {
        if (strokeColor != null) {
            return strokeColor;
        }

        if (style != null) {
            return style.getColor("stroke");
        }

        return null;
    }

    /**
     * Specifies the paint of stroke fill color.
     * @see SvgElement.SvgStyle
     */
    Paint createStrokePaint() {
        // setAlpha after setColor makes opacity override the colour's own alpha. For example,
        // opacity 127 on an opaque stroke colour draws it half transparent.
        Integer strokeColor = getStrokeColor();
        if (strokeColor != null) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setStyle(Paint.Style.STROKE);
            p.setColor(strokeColor);
            p.setStrokeWidth(strokeWidth);
            p.setAlpha(opacity);
            p.setStrokeCap(strokeCap);
            return p;
        }
        return null;
    }

    public abstract ElementType2 getKind();

    /**
     * Whether the current user may act on the element of the given member,
     * depending on the current mode.
     */
    protected boolean checkPermission(String memberId) {
        if (AppConfig.getInstance().getMode() == 1) {
            SignatureRequest user = AppConfig.getInstance().getSignatureRequest();
            SignatureRequest request = AppConfig.getInstance().getSignatureRequest(memberId);
            if (request == null) {
                return true;
            }
            if (user != null) {
                return user.equals(request);
            }
            return false;
        }
        if (AppConfig.getInstance().getMode() == 3) {
            return false;
        }
        if (AppConfig.getInstance().getMode() == 2) {
            SignatureRequest user = AppConfig.getInstance().getSignatureRequest();
            SignatureRequest request = AppConfig.getInstance().getSignatureRequest(memberId);
            return user != null && request != null && user.equals(request);
        }
        return true;
    }

    /**
     * With no clip bounds everything counts as inside. Otherwise the rectangle must lie entirely
     * within the clip.
     */
    protected boolean isInsideClip(RectF rect) {
        return AppConfig.getInstance().getClipBounds() == null || AppConfig.getInstance().getClipBounds().contains(rect);
    }

    public String getUniqueId() {
        // An element without its own id takes the id of the nearest ancestor that has one.
        if (this.uniqueId == null && getParent() != null)
            return getParent().getUniqueId();

        return uniqueId;
    }

    /**
     * Loads the children of this element and notifies the callback
     * once all of them have completed.
     */
    public void load(final Callback<Void> callback) {
        // With null or empty children the callback fires at once. Otherwise it fires only when
        // every child has reported completion.
        if (children != null && children.size() > 0) {
            // Reset on each call so a repeated load counts from zero.
            loadCount = 0;
            for (SvgElement ele : children) {
                ele.load(new Callback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        loadCount++;
                        if (loadCount == children.size()) {
                            callback.onCompleted(null);
                        }
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        // An error only logs and is not counted, so the callback is never called
                        // for that load.
                        Log.d("SvgElement", "onError() called with: errorCode = [" + errCode + "], message = [" + errMsg + "]");
                    }
                });
            }
        } else {
            callback.onCompleted(null);
        }
    }

    /**
     * Creates and returns a new object which is a copy of this element.
     * The precondition to this is that the class of
     * this {@code SvgElement} instance implements the interface {@code Cloneable}.
     * @see java.lang.Cloneable
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // copyFrom runs after the shallow clone so children, attributes and effect become separate
        // copies. path, style and bounds stay shared with the source.
        SvgElement newElement = (SvgElement) super.clone();
        if (newElement != null) {
            newElement.copyFrom(this);
        }
        return newElement;
    }

    /**
     * The stroke width compounds while scale is replaced. scale(2) applied twice leaves scale at 2
     * but takes strokeWidth from 2 to 4 to 8.
     */
    public void scale(float scalar) {
        this.scale = scalar;
        strokeWidth *= scalar;
    }

    /**
     * Returns a new RectF on each call. With a stroke colour it grows by the full strokeWidth on
     * every side, so a path from 0 to 10 with width 2 gives -2 to 12.
     */
    @Override
    public RectF getBounds() {
        if (path == null) {
            updatePath();
        }
        RectF bounds = new RectF();
        if (path != null) {
            path.computeBounds(bounds, true);
        }
        if (getStrokeColor() != null) {
            bounds.inset(-strokeWidth, -strokeWidth);
        }
        return bounds;
    }

    public void setVisible2(boolean isVisible2) {
        // Applies to the whole subtree.
        this.visible2 = isVisible2;
        if (getChildren() != null) {
            for (SvgElement ele : children) {
                ele.setVisible2(isVisible2);
            }
        }
    }

    /**
     * Compares this {@code SvgElement} object against specified svg element, returns whether these
     * elements are equal. Equal mean they have the same <b>unique Id</b>.
     *
     * @param obj the object to compare this SVG element against.
     * @return {@code true} if the specified svg element is equal to this svg element;
     * {@code false} otherwise.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SvgElement)) {
            return false;
        }
        // Identity is the unique id, including one inherited from a parent. An element with no id
        // is never equal to anything, itself included.
        if (getUniqueId() == null) {
            return false;
        }

        if (obj != null) {
            return getUniqueId().equals(((SvgElement) obj).getUniqueId());
        }

        return false;
    }

    public void setContext(FileApi pageContext2) {
        pageContext = pageContext2;
        if (this.children != null) {
            for (SvgElement e : this.children) {
                // The context is pushed down to every descendant.
                e.setContext(pageContext2);
            }
        }
    }

    public void setPath(Path path) {
        this.path = path;
        if (path != null) {
            if (bounds == null) {
                bounds = new RectF();
            }
            // getBounds reads the path assigned just above.
            bounds.set(getBounds());
        } else if (bounds != null) {
            bounds.setEmpty();
        }
    }

    /**
     * Creates and returns a copy of this <code>SvgElement</code> instance.
     */
    public SvgElement copyElement() {
        try {
            return (SvgElement) clone();
        } catch (CloneNotSupportedException e) {
            Log.e("SvgElement", "cloneElement: ", e);
        }
        // null signals that the copy failed; callers must check.
        return null;
    }

    /**
     * Specifies this element attributes from another one.
     */
    public void copyFrom(SvgElement other) {
        super.copyFrom(other);
        label = other.label;
        uniqueId = other.uniqueId;
        style = other.style;
        bounds = other.bounds;
        strokeColor = other.strokeColor;
        opacity = other.opacity;
        strokeCap = other.strokeCap;
        strokeWidth = other.strokeWidth;
        fillColor = other.fillColor;
        path = other.path;
        hidden2 = other.hidden2;
        // Copies are reparented to this element, so a source with children requires this element
        // to be a GroupElement, or the cast throws.
        if (other.children != null) {
            children = new ArrayList<SvgElement>();
            for (SvgElement child : other.children) {
                SvgElement copy = child.copyElement();
                copy.setParent((GroupElement) this);
                children.add(copy);
            }
        }
        if (other.attributes != null) {
            attributes = new HashMap<>(other.attributes);
        } else {
            attributes = null;
        }
        visible2 = other.visible2;
        if (other.effect != null) {
            try {
                effect = (FormField) other.effect.clone();
            } catch (CloneNotSupportedException e) {
                Log.e("SvgElement", "Error when clone element", e);
            }
        }
    }

    public void update() {
        updatePath();
    }

    /**
     * Each handle is a blue ring with a white disc and a blue dot inside it. At scale 1 their
     * radii are 24, 22 and 10.
     */
    protected void drawHandles(Canvas canvas) {
        List<PointF> points;
        points = this.getHandlePoints();
        if (points != null) {
            for (PointF p : points) {
                debugPaint.setAntiAlias(true);
                debugPaint.setAlpha(200);
                debugPaint.setStyle(Paint.Style.STROKE);
                debugPaint.setColor(Color.BLUE);
                debugPaint.setStrokeWidth(HANDLE_STROKE * scale);
                canvas.drawCircle(p.x, p.y, HANDLE_SIZE * scale, debugPaint);

                debugPaint.setStyle(Paint.Style.FILL);
                debugPaint.setColor(Color.WHITE);
                canvas.drawCircle(p.x, p.y, (HANDLE_SIZE - HANDLE_STROKE) * scale, debugPaint);

                debugPaint.setStyle(Paint.Style.FILL);
                debugPaint.setColor(Color.BLUE);
                canvas.drawCircle(p.x, p.y, HANDLE_DOT_SIZE * scale, debugPaint);
            }
        }
    }

    public void draw(Canvas canvas) {
        drawShape(canvas);
        drawHandles(canvas);
    }

    /**
     * Returns whether the point is near one of the handle points,
     * remembering the handle point that was hit.
     */
    public boolean hitHandle(PointF point) {
        List<PointF> points = this.getHandlePoints();
        if (points != null) {
            for (PointF pt : points) {
                // The tolerance is 48 in view units and ignores scale. The first handle within
                // range wins and is kept in touchedPoint.
                if (distance(point, pt) <= HANDLE_SIZE * 2) {
                    touchedPoint = pt;
                    return true;
                }
            }
        }
        return false;
    }

    public boolean contains2(final float x, final float y) {
        return getBounds().contains(x, y);
    }

    protected Paint getMaskPaint() {
        if (maskPaint == null) {
            maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            maskPaint.setStyle(Paint.Style.FILL);
            maskPaint.setColor(Color.GRAY);
            maskPaint.setAlpha(127);
        }
        return maskPaint;
    }

    public Rect getHitRect() {
        Rect hitRect = new Rect();
        getBounds().roundOut(hitRect);

        // Grows the rounded-out bounds by the scaled handle radius plus one pixel. At scale 1.5
        // that is round(36)+1 = 37 on each side.
        int inset = Math.round(HANDLE_SIZE * scale) + 1;
        hitRect.left -= inset;
        hitRect.top -= inset;
        hitRect.right += inset;
        hitRect.bottom += inset;

        return hitRect;
    }

    public int getHitPadding() {
        return 0;
    }

    public Boolean isVisible2() {
        if (getParent() != null) {
            // Visible when this element or any ancestor has visible2 set.
            return visible2 || getParent().isVisible2();
        }
        return visible2;
    }

    public void translate(float x, float y) {

    }

    /**
     * The move is all or nothing. If the result leaves the clip, it is undone exactly.
     */
    public void moveClamped(float x, float y) {
        translate(x, y);
        if (!isWithinBounds()) {
            translate(-x, -y);
        }
    }

    private float distance(final PointF point1, final PointF point2) {
        return (float) Math.sqrt(Math.pow(point1.x - point2.x, 2) + Math.pow(point1.y - point2.y, 2));
    }

    public void moveBy(float dx, float dy, boolean isInside) {
        translate(dx, dy);
    }

    public List<SvgElement> getChildren() {
        return children;
    }

    public List<PointF> getHandlePoints() {
        return null;
    }

    public String getLabel() {
        return label;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public GroupElement getParent() {
        return parent;
    }

    public Integer getOpacity() {
        return opacity;
    }

    public Paint.Cap getStrokeCap() {
        return strokeCap;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public SvgStyle getCssStyle() {
        return style;
    }

    public FormField getEffect() {
        return effect;
    }

    public ShapeType getElementType() {
        return ShapeType.svgPath;
    }

    public boolean isWithinBounds() {
        return isInsideClip(getBounds());
    }

    public boolean isContainer() {
        return false;
    }

    public boolean isSelectable() {
        return true;
    }

    public void onMoveHandle(float diffX, float diffY) {
    }

    public void setChildren(ArrayList<SvgElement> children) {
        this.children = children;
    }

    public void setFillColor(Integer fillColor) {
        this.fillColor = fillColor;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public void setParent(GroupElement element) {
        this.parent = element;
    }

    public boolean isDrawable() {
        // Shape.visible starts false and no caller sets it, so it reads as a hide flag here.
        return !(isVisible() || hidden2);
    }

    public void setOpacity(Integer alpha) {
        this.opacity = alpha;
    }

    public void setStrokeCap(Paint.Cap strokeLinecap) {
        this.strokeCap = strokeLinecap;
    }

    public void setStrokeColor(Integer strokeColor) {
        this.strokeColor = strokeColor;
    }

    public void setStrokeWidth(float width) {
        this.strokeWidth = width;
    }

    public void drawShape(Canvas canvas) {
    }

    public void setStyle2(String style) {
        this.style = new SvgStyle(style);
    }

    public void setUniqueId(String id) {
        this.uniqueId = id;
    }

    public String getContent() {
        return "";
    }

    @Override
    public String toString() {
        return "uniqueId = " + getUniqueId() + ", " + getElementType();
    }

    public void onUpdated() {
    }

    /**
     * The view scale the element is drawn at (handles grow with it); unlike scale(float), the
     * geometry and the stroke width stay as they are.
     */
    public void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * The offset of the page image in the view while the element is edited (DrawLayer).
     */
    public void setTranslate(float dx, float dy) {
        this.translateX = dx;
        this.translateY = dy;
    }

    /**
     * Loads the element again (its file, or its children's), nobody waiting for the result.
     */
    public void reload() {
        load(new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
    }

    /**
     * The e-sign field kind of the element (0 = none); field subclasses report theirs.
     */
    public int getKindId() {
        return 0;
    }

    /**
     * Drawing and hit-test order among elements; subclasses that must stay above or below others
     * report a different value.
     */
    public int getPriority() {
        return 50;
    }

    /**
     * The style attribute of the element's SVG tag, from its CSS declarations ("" without a
     * style).
     */
    public String getSvgStyle() {
        if (style == null || style.declarations.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder("style=\"");
        for (Map.Entry<String, String> entry : style.declarations.entrySet()) {
            sb.append(entry.getKey()).append(':').append(entry.getValue()).append(';');
        }
        sb.append('"');
        return sb.toString();
    }

    /**
     * The element as SVG text.
     */
    public String toSvgString() {
        return getText();
    }

    public String getText() {
        return "";
    }

    public void updatePath() {
    }

    /**
     * Class for storing SVG style string. This class stores a collection of
     * name/value pairs, which can be obtained using appropriate
     * typed getter methods.
     * CSS style declarations are separated with semicolons; name and value
     * are separated with either a colon or an equal sign.
     * These two forms denote same style info
     * {@code fill:#FF0000;opacity:1;fill-opacity:1} or
     * {@code fill=#FF0000;opacity=1;fill-opacity=1 } stored in the map
     * object.
     */

    public static class SvgStyle implements Serializable {
        HashMap<String, String> declarations = new HashMap<String, String>();

        /**
         * Alpha is dropped, and null gives black.
         */
        public static String toRgbString(Integer skwifty) {
            if (skwifty == null) {
                return "rgb(0,0,0)";
            }

            int red = Color.red(skwifty);
            int green = Color.green(skwifty);
            int blue = Color.blue(skwifty);

            return String.format(Locale.US, "rgb(%d,%d,%d)", red, green, blue);
        }

        /**
         * Accepts "#hex", "rgb(r,g,b)" and "rgba(r,g,b,a)". Any other value, or a malformed one,
         * returns null. Components are not range-checked.
         */
        public Integer getColor(String propertyName) {
            Integer retVal = null;

            String str = declarations.get(propertyName);
            if (str == null) {
                return null;
            }

            if (str.startsWith("#")) {
                try {
                    // Integer.parseInt rejects values above 0x7FFFFFFF, so eight-digit forms with
                    // alpha 80 or more yield null.
                    int c = Integer.parseInt(str.substring(1), 16);
                    // "#FF0000" parses to 0x00FF0000 and becomes opaque 0xFFFF0000.
                    retVal = toArgb(c);
                } catch (NumberFormatException e) {
                }
            } else if (str.startsWith("rgb(")) {
                int r, g, b;
                str = str.substring(4);
                str = str.replace(")", "");
                // Whitespace is stripped so "rgb(255, 0, 0)" parses like "rgb(255,0,0)".
                str = str.replace(" ", "");
                str = str.replace("\t", "");
                str = str.replace("\n", "");
                try {
                    String[] values = str.split(",");
                    if (values.length != 3) {
                        return null;
                    }
                    r = Integer.parseInt(values[0], 10);
                    g = Integer.parseInt(values[1], 10);
                    b = Integer.parseInt(values[2], 10);
                    int c = 0;
                    c |= r;
                    c <<= 8;
                    c |= g;
                    c <<= 8;
                    c |= b;
                    retVal = toArgb(c);
                } catch (NumberFormatException e) {
                }
            } else if (str.startsWith("rgba(")) {
                int r, g, b, a;
                str = str.substring(5);
                str = str.replace(")", "");
                str = str.replace(" ", "");
                str = str.replace("\t", "");
                str = str.replace("\n", "");
                try {
                    String[] values = str.split(",");
                    if (values.length != 4) {
                        return null;
                    }
                    r = Integer.parseInt(values[0], 10);
                    g = Integer.parseInt(values[1], 10);
                    b = Integer.parseInt(values[2], 10);
                    a = Integer.parseInt(values[3], 10);

                    int c = 0;
                    // Alpha goes into the top byte and toArgb is skipped, so rgba(255,0,0,128)
                    // gives 0x80FF0000 and alpha 0 stays fully transparent.
                    c |= a;
                    c <<= 8;
                    c |= r;
                    c <<= 8;
                    c |= g;
                    c <<= 8;
                    c |= b;
                    retVal = c;
                } catch (NumberFormatException e) {
                }

            }

            return retVal;
        }

        /**
         * Declarations are split on ';', and each on ':', with '=' as a fallback. Any declaration
         * that does not split into exactly two parts is dropped. A later duplicate name overwrites
         * an earlier one. null gives an empty style.
         */
        private SvgStyle(String styleString) {
            if (styleString == null) {
                return;
            }

            for (String declaration : styleString.split(";")) {
                String[] kvp = declaration.split(":");
                if (kvp.length == 2) {
                    declarations.put(kvp[0].trim(), kvp[1].trim());
                } else {
                    kvp = declaration.split("=");
                    if (kvp.length == 2) {
                        declarations.put(kvp[0].trim(), kvp[1].trim());
                    }
                }
            }
        }

        /**
         * A zero top byte means no alpha was given, so the colour becomes opaque. For example,
         * rgb(0,0,0) becomes 0xFF000000.
         */
        private Integer toArgb(int rgbPart) {
            if (rgbPart >>> 24 == 0) {
                return 0xFF << 24 | rgbPart;
            }
            return rgbPart;
        }

        public String getValue(String propertyName) {
            return declarations.get(propertyName);
        }
    }
}
