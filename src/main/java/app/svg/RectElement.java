/*
 * Models an axis-aligned rectangle with an optional corner radius. The fields x, y, width and
 * height drive the corner handles, drag-resizing, scaling, a rounded-rect Path used for drawing
 * and an SVG rect string. onMoveHandle and translate rebuild the Path through updatePath, and
 * drawShape builds it lazily when none exists yet. scale only changes the stored numbers, so the
 * Path follows on the next updatePath.
 */
package app.svg;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressLint("DefaultLocale")
public class RectElement extends SvgElement {

	/**
	 * x and y are the top-left corner. width and height extend right and down from it, matching
	 * the handle layout below.
	 */
	private float x;
	private float y;
	private float width;
	private float height;
	/**
	 * Only rx sets the drawn radius. ry is read only by getText, to choose between the plain and
	 * the rounded rect form.
	 */
	private float rx;
	private float ry;

	@Override
	public List<PointF> getHandlePoints() {
		// The order is top-left, bottom-left, top-right, bottom-right. onMoveHandle finds the
		// dragged corner by comparing touchedPoint exactly against these same sums.
		List<PointF> ret = new ArrayList<PointF>();
		ret.add(new PointF(this.x, this.y));// 左上
		ret.add(new PointF(this.x, this.y + this.height));// 左下
		ret.add(new PointF(this.x + this.width, this.y));// 右上
		ret.add(new PointF(this.x + this.width, this.y + this.height));// 右下
		return ret;
	}

	@Override
	public void onMoveHandle(float x, float y) {
		// touchedPoint must equal a corner exactly. If none matches, the size is unchanged, but
		// the path is still rebuilt and touchedPoint still moves. For example, with x=10, y=10,
		// w=100 and h=50, dragging the top-left corner to (20,15) gives width 90 and height 45 at
		// (20,15), so the opposite corner stays at (110,60).
		if (touchedPoint.x == this.x && touchedPoint.y == this.y) {
			{// left top handle
				this.width = this.width + touchedPoint.x - x;
				this.height = this.height + touchedPoint.y - y;
				this.x = x;
				this.y = y;
			}
		} else if (touchedPoint.x == this.x
				&& touchedPoint.y == this.y + this.height) {// left bottom handle
			// Bottom-left: the left edge follows the drag while y stays put, and height grows as
			// the drag goes down.
			this.width = this.width + touchedPoint.x - x;
			this.height = this.height - touchedPoint.y + y;
			this.x = x;
		} else if (touchedPoint.x == this.x + this.width
				&& touchedPoint.y == this.y) {// right top handle
			// Top-right: width grows to the right, and the top edge moves to y with the bottom
			// fixed.
			this.width = this.width - touchedPoint.x + x;
			this.height = this.height + touchedPoint.y - y;
			this.y = y;
		} else if (touchedPoint.x == this.x + this.width
				&& touchedPoint.y == this.y + this.height) {
			{// right bottom handle
				// Bottom-right: only the size changes, and the top-left corner stays fixed.
				this.width = this.width - touchedPoint.x + x;
				this.height = this.height - touchedPoint.y + y;
			}
		}
		this.updatePath();
		// Storing the new point lets the next call match the corner at its moved position.
		this.touchedPoint.x = x;
		this.touchedPoint.y = y;
	}

	@Override
	public void scale(float ratio) {
		super.scale(ratio);
		this.x *= ratio;
		this.y *= ratio;
		this.rx *= ratio;
		this.ry *= ratio;
		this.width *= ratio;
		this.height *= ratio;
	}

	@Override
	public void copyFrom(SvgElement element) {
		super.copyFrom(element);

		// Throws ClassCastException when given anything other than a RectElement.
		RectElement el = (RectElement) element;

		this.x = el.x;
		this.y = el.y;
		this.width = el.width;
		this.height = el.height;
		this.rx = el.rx;
		this.ry = el.ry;
	}

	@Override
	public void drawShape(Canvas canvas) {
		if (!isDrawable()) {
			return;
		}

		if (this.path == null) {
			this.updatePath();
		}

		// A null stroke paint means nothing is drawn, and no fill is drawn here.
		final Paint paint = createStrokePaint();
		if (paint != null) {
			canvas.drawPath(path, paint);
		}
	}

	@Override
	public String getContent() {
		StringBuffer ret = new StringBuffer();
		String color = "none";
		// Only the RGB channels are written, so alpha is dropped. A null color gives "none".
		Integer strokeColor = getStrokeColor();
		if (strokeColor != null) {
			int r = Color.red(strokeColor);
			int g = Color.green(strokeColor);
			int b = Color.blue(strokeColor);

			color = String.format(Locale.US, "rgb(%d,%d,%d)", r, g, b);
		}

		String fillColor = "none";

		if (getFillColor() != null) {
			int r = Color.red(getFillColor());
			int g = Color.green(getFillColor());
			int b = Color.blue(getFillColor());

			fillColor = String.format(Locale.US, "rgb(%d,%d,%d)", r, g, b);
		}
		ret.append(String
				.format(Locale.US,
						"style=\"fill:%s;stroke:%s;stroke-opacity:%f;stroke-width:%d;stroke-linecap:%s;stroke-linejoin:%s;stroke-miterlimit:%d;\"",
						fillColor,
						color,
						1.0 * getOpacity().intValue() / 255,
						Math.round(getStrokeWidth()),
						(getStrokeCap() == Cap.ROUND ? "round" : "butt"),
						"round",
						Math.round(getStrokeWidth())));
		return ret.toString();
	}

	@Override
	public String getText() {
		RectF rect = new RectF();

		rect.top = this.getY();
		rect.bottom = this.getY() + this.getHeight();
		rect.left = this.getX();
		rect.right = this.getX() + this.getWidth();

		// The radius is rx clamped to half the shorter side minus 1, and anything at or below 0
		// becomes 0. For example, w=100, h=40 and rx=30 give min(30, 19) = 19.
		float minValue = Math.min(rect.height(), rect.width());
		float radius = this.getRx() > 0 ? this.getRx() : 0;
		radius = Math.min(this.getRx(), minValue / 2 - 1);

		if (radius <= 0) {
			radius = 0;
		}

		String ret = "";
		// When rx and ry are both 0, the rx and ry attributes are omitted. Otherwise both
		// attributes get the clamped radius taken from rx. The (int) casts truncate, so 10.9
		// becomes 10.
		if ((this.rx == 0f && this.ry == 0f)) {
			ret = String.format(Locale.US, "<rect x=\"%d\" y=\"%d\"  width=\"%d\" height=\"%d\" %s/>",
					(int) (this.x),
					(int) (this.y),
					(int) (this.width),
					(int) (this.height),
					getContent());
		} else {
			ret = String.format(Locale.US, "<rect x=\"%d\" y=\"%d\" rx=\"%d\" ry=\"%d\"  width=\"%d\" height=\"%d\" %s/>",
					(int) (this.x),
					(int) (this.y),
					(int) radius,
					(int) radius,
					(int) (this.width),
					(int) (this.height),
					getContent());
		}

		return ret;
	}

	@Override
	public void updatePath() {
		// rewind clears the existing path so it can be reused without allocating a new one.
		if (path == null) {
			path = new Path();
		} else {
			path.rewind();
		}

		RectF rect = new RectF();

		rect.top = this.getY();
		rect.bottom = this.getY() + this.getHeight();
		rect.left = this.getX();
		rect.right = this.getX() + this.getWidth();

		// Uses the same clamping as getText, so the drawn corners match the exported ones.
		float minValue = Math.min(rect.height(), rect.width());
		float radius = this.getRx() > 0 ? this.getRx() : 0;
		radius = Math.min(this.getRx(), minValue / 2 - 1);

		if (radius <= 0) {
			radius = 0;
		}

		// Uses one radius for both axes and a clockwise direction.
		this.path.addRoundRect(rect,
				radius,
				radius,
				Direction.CW);

		setPath(this.path);
	}

	@Override
	public void translate(float x, float y) {
		// Both corners move by the same offset, so the size is unchanged.
		this.x += x;
		this.y += y;
		updatePath();
	}

	public float getHeight() {
		return height;
	}

	public float getRx() {
		return rx;
	}

	public float getRy() {
		return ry;
	}

	public float getWidth() {
		return width;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	public void setRx(float rx) {
		this.rx = rx;
	}

	@Override
	public app.editor.ElementType2 getKind() {
		return app.editor.ElementType2.Rect;
	}

	public void setRy(float ry) {
		this.ry = ry;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public void setX(float x) {
		this.x = x;
	}

	public void setY(float y) {
		this.y = y;
	}

	@Override
	public ShapeType getElementType() {
		return ShapeType.svgRect;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

}
