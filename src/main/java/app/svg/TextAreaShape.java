/*
 * Models an editable rectangular text box whose geometry, font settings and text are held in
 * fields. It is drawn on a Canvas through a TextPaint and StaticLayout and serialised as a
 * textArea element with an inline style string. updateTextPaint must run before any layout or
 * measurement, because it derives the typeface, colours and hasStroke from the current fields;
 * drawTextLayout, measureTextHeight and getTypeface call it first. scale and translate rebuild the
 * rectangle path and push the new bounds into the effect object, which onUpdated replaces with a
 * freshly configured FormField. applyStyle and getStyle move styling in and out through
 * TextTagData.
 */
package app.svg;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.Locale;
import java.util.Map;

import config.AppConfig;
import app.editor.ElementType2;
import app.annotation.TextTagData;

public class TextAreaShape extends SvgElement {
    /**
     * updatePath turns these into the rectangle path; clampToBounds edits x and y without
     * rebuilding it.
     */
    float x, y, width, height;
    float fontSize;//字体大小
    String fontFamily = null;
    String textAlign=null;
    String fontWeight=null;
    String fontStyle=null;
    String verticalAlign = null;
    /**
     * Empty text stops text drawing, makes measureTextHeight return 0 and makes the shape
     * unselectable.
     */
    String text = "";
    String placeholder = "";//占位文字

    protected Paint backgroundPaint;//背景画笔
    protected TextPaint textPaint;//文字画笔
    /**
     * Derived from textAlign by setTextAlign; copyFrom copies both fields directly.
     */
    protected Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
    private boolean verticalCentered = false;//文字是否垂直居中
	
    /**
     * Recomputed by every updateTextPaint call: true only with a non-null stroke colour and a
     * positive stroke width.
     */
    protected boolean hasStroke;

    //圆角半径
    protected int cornerRadius = 20;
    protected Paint outlinePaint;

    //是否文字自适应宽
    protected boolean autoWidth = false;
    //是否会截断文字
    protected boolean truncate = false;	


    //同步元素的值到影响图
    private void syncBounds() {
        // Keeps the effect's box and font size equal to this shape's after scale and translate;
        // does nothing while effect is null.
        if (effect != null) {
            effect.setX(x);
            effect.setY(y);
            effect.setWidth(width);
            effect.setHeight(height);
            effect.setFontSize(fontSize);
        }

    }

    //限制元素位置在画布范围内
    public void clampToBounds() {
        float canvasX0 = 0, canvasY0 = 0, canvasX1 = 0, canvasY1 = 0;
        // Only the position moves, never the size. Left and top are checked before right and
        // bottom, so a box larger than the canvas ends flush with the right or bottom edge.
        // Example: canvas 0–100, x -10, width 120 gives x 0, then x -20.
        RectF boundsRect = AppConfig.getInstance().getCanvasBounds();

        canvasX0 = boundsRect.left;
        canvasY0 = boundsRect.top;
        canvasX1 = boundsRect.right;
        canvasY1 = boundsRect.bottom;

        if (canvasX0 > x) {
            x = canvasX0;
        }
        if (canvasY0 > y) {
            y = canvasY0;
        }
        if (x + width > canvasX1) {
            x = canvasX1 - width;
        }

        if (y + height > canvasY1) {
            y = canvasY1 - height;
        }
    }

    /**
     * 应用文字设计数据到当前shape上
     *
     * @param data
     */
    public void applyStyle(TextTagData data) {
        //样式属性
        setFillColor(data.fillColor);
        Integer strokeColor = data.strokeColor;
        // Integer.MIN_VALUE is treated like null and clears the stroke colour; getSvgStyle writes
        // that same sentinel as none.
        if(strokeColor!=null && strokeColor != Integer.MIN_VALUE ){
            setStrokeColor(data.strokeColor);
        }else{
            setStrokeColor(null);
        }
            

        // These lowercase words still satisfy isBold and isItalic, which ignore case, so they
        // round-trip through getStyle.
        setFontWeight(data.bold ? "bold" : "normal");
        setFontStyle(data.italic ? "italic" : "normal");
        // setFontSize raises anything at or below 5 to 5, and setTextAlign turns null into start.
        setFontSize(data.fontSize);
        setFontFamily(data.fontFamily);
        setTextAlign(data.textAlign);

        setStrokeWidth(data.strokeWidth );
    }

    /**
     * 用于编辑画板上计算文字的高度
     *
     * @return
     */
    public int measureTextHeight() {
        if (!TextUtils.isEmpty(text)) {

            // The paint must reflect the current font before the text is wrapped to the box width,
            // which is truncated to int.
            updateTextPaint();
            StaticLayout sl = new StaticLayout(text, textPaint,
                    (int) width,
                    alignment, 1.0F, 0.0F, true);

            return sl.getHeight();
        } else {
            return 0;
        }
    }

	public void drawTextLayout(Canvas canvas, boolean isImageExport) {
		// The paint is refreshed before the early returns so that hasStroke and the colours are
		// current; a missing path is built lazily, and an empty one stops drawing.
		updateTextPaint();
		if(!isDrawable()){
			return;
		}
		if(width <= 0 ){
			return;
		}

		if (TextUtils.isEmpty(text)) {
			return;
		}
		if (path == null) {
			this.updatePath();
		}		
		if(path.isEmpty()){
			return;
		}		
		

		Rect bounds = new Rect();
		textPaint.getTextBounds(text, 0, text.length(), bounds);
		float textMetric = textPaint.measureText(text);	

		float yPos = this.getY();
		float boxWidth = width;

		// autoWidth widens the layout to the single-line text width plus 5 instead of wrapping.
		if (autoWidth && textMetric > boxWidth) {
			boxWidth = textMetric + 5;
		}
		String showText = text;
		// Characters are dropped from the end one at a time, and each candidate is re-measured
		// with the ellipsis appended, until it fits or no characters remain. With autoWidth also
		// on this cannot trigger, because the box was already widened.
		if (truncate && textMetric > boxWidth) {
			int length = showText.length();
			while (textMetric > boxWidth && length > 0) {
				length--;
				showText = text.substring(0, length) + "...";
				textMetric = textPaint.measureText(showText);				
			}
		}

		StaticLayout sl;
		// The stroke pass is drawn first and the fill is painted over it; hasStroke guarantees
		// that getStrokeColor is non-null here.
		if (hasStroke) {
            textPaint.setStyle(Paint.Style.STROKE);
            textPaint.setStrokeWidth(this.getStrokeWidth());
            textPaint.setColor(this.getStrokeColor());
            sl = new StaticLayout(showText, textPaint, (int)boxWidth, 
                    alignment, 1.0F, 0.0F, true);
            canvas.save();
			// Centring applies when verticalCentered or autoWidth is set: y + (height - layout
			// height) / 2, so text taller than the box starts above y. Example: height 100 and
			// layout 40 give y + 30.
			if ((verticalCentered) || autoWidth) {
				float th = sl.getHeight();
				float h = height;
				yPos = this.getY() + (h - th) / 2.0F;
			}
			canvas.translate(this.getX(), yPos);
			sl.draw(canvas);
			canvas.restore();			
		}


		canvas.save();
		// Style and colour are reset because the stroke pass left the shared paint in STROKE mode
		// with the stroke colour.
		textPaint.setStyle(Paint.Style.FILL);
		int color = this.getFillColor();			
		textPaint.setColor(color);

		float th = 0;
		sl = new StaticLayout(showText, textPaint, (int) boxWidth, alignment, 1, 0, true);

		if (verticalCentered || autoWidth) {
			th = sl.getHeight();
			float h = height;
			yPos = this.getY() + (h - th) / 2;
		}

		canvas.translate(this.getX(), yPos);
		sl.draw(canvas);
		canvas.restore();
	}


	
	@Override
	public void drawShape(Canvas canvas) {
        drawTextLayout(canvas, false);
	}

    @Override
    public void draw(Canvas canvas) {

        RectF rect = getBounds();
        // The background is drawn first and the text second, so the text lies over the translucent
        // box.
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, getBackgroundPaint());
        drawTextLayout(canvas, true);
    }
 
    public void drawBackground(Canvas canvas) {

        // The rectangle path is rebuilt from the current fields before the bounds are read.
        updatePath();
        RectF rect = getBounds();
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, getBackgroundPaint());
    }

    protected Paint getBackgroundPaint() {
        // Created once and cached, so the stroke width captured here does not follow later
        // changes. setAlpha(64) after setColor replaces the colour's opaque alpha with about 25%.
        if (backgroundPaint == null) {
            backgroundPaint = new Paint();
            backgroundPaint.setAntiAlias(true);
            backgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);

            backgroundPaint.setStrokeWidth(this.getStrokeWidth());

            backgroundPaint.setColor(0xFF888888);

            backgroundPaint.setAlpha(64);
        }

        return backgroundPaint;
    }


    public TextTagData getStyle() {
        TextTagData style = new TextTagData();
        style.fillColor = getFillColor();
        style.strokeColor = getStrokeColor();
        style.bold = isBold();
        style.italic = isItalic();
        style.fontFamily = fontFamily;//Typeface
        style.fontSize = getFontSize();
        // A null textAlign is reported as "start".
        style.textAlign = this.textAlign==null?"start":this.textAlign;
        style.strokeWidth = getStrokeWidth();
        return style;
    }

    /**
     * 根据data配置TextPaint
     *
     */
    protected void updateTextPaint() {
        if (textPaint == null) {
            textPaint = new TextPaint();
        }
        int style = Typeface.NORMAL;
        if (isBold() && isItalic()) {
            style = Typeface.BOLD_ITALIC;
        } else if (isBold()) {
            style = Typeface.BOLD;
        } else if (isItalic()) {
            style = Typeface.ITALIC;
        }
        Integer color = null;
        hasStroke = false;
 

        
        // The text colour prefers the fill colour and falls back to the stroke colour; if both are
        // null the paint keeps its previous colour.
        color = this.getFillColor();	
        if(color == null){
            color =  this.getStrokeColor();			
        }

        if(color != null){
            textPaint.setColor(color);
        }
        
        color = this.getStrokeColor();	

        if(color != null && this.getStrokeWidth() > 0 ){
            hasStroke = true;
        }

        // With no named family the default typeface takes the style alone. A named family also
        // gets fake bold and a -0.25 skew on top of the requested style.
        if (fontFamily == null || fontFamily.equals("")) {
            textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, style));
            textPaint.setFakeBoldText(false);
            textPaint.setTextSkewX(0);
        } else {
            Typeface typeface = Typeface.create(fontFamily, style);
            textPaint.setTypeface(typeface);		
            textPaint.setFakeBoldText(isBold());
            textPaint.setTextSkewX(isItalic() ? -0.25f : 0);
        }
        textPaint.setTextSize(getFontSize());
        textPaint.setAntiAlias(true);

    }

    /**
     * 按比例放大或缩小
     *
     * @param scale 比例
     */
    @Override
    public void scale(float scale) {
        // Position, size and font size all scale about the origin; the path is rebuilt and the
        // effect resynced afterwards.
        super.scale(scale);

        x *= scale;
        y *= scale;
        width *= scale;
        height *= scale;

        fontSize *= scale;

        updatePath();
        syncBounds();

    }
 
    public String buildExtraAttributes() {
        // The keys that getText writes itself are removed from the attributes map permanently, not
        // just from this output, so they are not emitted twice.
        if (attributes != null && attributes.size() != 0) {
            attributes.remove("x");
            attributes.remove("y");
            attributes.remove("width");
            attributes.remove("height");
            attributes.remove("placeholder");

            if (attributes.size() == 0) {
                return "";
            }
            Boolean isFirst = true;
            StringBuffer sb = new StringBuffer();
            for (Map.Entry<String, String> entry : attributes.entrySet()) {
                Object propName = entry.getKey();
                // Values are HTML-encoded but keys are written as stored. The first entry gets a
                // leading space and every entry a trailing one, so a single entry id=a yields '
                // id="a" '.
                Object propValue = TextUtils.htmlEncode(String.valueOf(entry.getValue()));
                if (isFirst) {
                    isFirst = false;
                    sb.append(String.format(Locale.US, " %s=\"%s\" ", propName, propValue));
                } else {
                    sb.append(String.format(Locale.US, "%s=\"%s\" ", propName, propValue));
                }

            }
            return sb.toString();

        } else {
            return "";
        }

    }

    public  String getTextAlign(){
        return this.textAlign;
    }

    public void setTextAlign(String textAlign){
        // Null becomes start. center maps to ALIGN_CENTER, and right or end to ALIGN_OPPOSITE,
        // with case ignored only for end; any other value, such as left, leaves the previous
        // alignment in place.
        this.textAlign = textAlign;
        if(textAlign==null){
            this.textAlign= "start";
        }

        if(this.textAlign == null){
            alignment = Layout.Alignment.ALIGN_NORMAL;
        }
        else if(this.textAlign.equals("start")){
            alignment = Layout.Alignment.ALIGN_NORMAL;
        }
        else if(this.textAlign.equals("center")){
            alignment = Layout.Alignment.ALIGN_CENTER;
        }
        else if(this.textAlign.equals("right")){
            alignment = Layout.Alignment.ALIGN_OPPOSITE;
        }
        else if(this.textAlign.equalsIgnoreCase("end")){
            alignment = Layout.Alignment.ALIGN_OPPOSITE;
        }

    }
 

    public String getText2(){
        return this.text;
    }

    public void setText(String text){
        this.text = text;
    }

    public String getFontStyle(){
        return this.fontStyle;
    }

    public void setFontStyle(String fontStyle){
        this.fontStyle = fontStyle;
    }

    public float getFontSize() {
        // Reads clamp to at least 5 because scale and copyFrom write the field directly and can
        // leave a smaller value.
        if ((this.fontSize <= 5.0F ) ){
            return 5.0F;
        }else{
            return this.fontSize;
        }
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
        if((fontSize <= 5.0F )){
            this.fontSize = 5.0F;
        }
    }

    public String getFontWeight(){
        return this.fontWeight;
    }

    public void setFontWeight(String fontWeight){
        this.fontWeight = fontWeight;
    }

    public String getFontFamily(){
        return this.fontFamily;
    }

    public void setFontFamily(String fontFamily){
        this.fontFamily = fontFamily;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }


    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public boolean isBold() {
        return "Bold".equalsIgnoreCase(fontWeight);
    }

    public boolean isItalic() {
        return "italic".equalsIgnoreCase(fontStyle);
    }

    /**
     * 判断文字是否可选择，有文字且文字不为空串的返回true
     *
     * @return 文字是否可选择
     */
    @Override
    public boolean isSelectable() {
        return !TextUtils.isEmpty(text);
    }

    public String getVerticalAlign() {
        return verticalAlign;
    }

    public void setVerticalAlign(String verticalAlign) {
        this.verticalAlign = verticalAlign;
    }

    public void setCornerRadius(float cornerRadius) {
        // The fractional part is discarded.
        this.cornerRadius = (int) cornerRadius;
    }

    public void setVerticalCentered(boolean verticalCentered) {
        this.verticalCentered = verticalCentered;
    }

    /**
     * 转为文字
     *
     * @return 文字xml
     */
    @Override
    public String getText() {
        StringBuffer sb = new StringBuffer();
        // Coordinates are written with six decimals, so 10 becomes 10.000000; the placeholder and
        // text are HTML-encoded, and a null placeholder becomes empty.
        sb.append(String.format(Locale.US, "<textArea x=\"%f\" y=\"%f\" width=\"%f\" height=\"%f\" placeholder=\"%s\" ",
                getX(), getY(), getWidth(), getHeight(), TextUtils.htmlEncode(getPlaceholder() == null ? "" : getPlaceholder())));
        sb.append(getSvgStyle());
        String extraAttribute = buildExtraAttributes();
        if (extraAttribute.length() > 0) {
            sb.append(" ");
            sb.append(extraAttribute);
        }
        sb.append(">");

        String text = getText2();
        if (!TextUtils.isEmpty(text)) {
            sb.append(TextUtils.htmlEncode(text));
        }

        sb.append("</textArea>");
        return sb.toString();
    }

    /**
     * 转为文字xml的样式字段
     *
     * @return
     */
    @Override
    public String getSvgStyle() {
        StringBuffer sb = new StringBuffer();
        String strokeColor = "none";
        // The stroke is none unless the width is positive and the colour is neither null nor
        // Integer.MIN_VALUE. stroke-width is written with px in every case, opacity as a 0–1
        // fraction and the font size truncated to int.
        if(this.getStrokeWidth() > 0 && this.getStrokeColor() != null && this.getStrokeColor() != Integer.MIN_VALUE ){
            strokeColor = SvgStyle.toRgbString(this.getStrokeColor());             
        }

        sb.append(String.format(Locale.US, "style=\"fill:%s;stroke:%s;stroke-width:%s;stroke-opacity:%f;font-family:%s;font-weight:%s;font-style:%s;font-size:%d;vertical-align:%s;text-align:%s\"",
                SvgStyle.toRgbString(this.getFillColor()), strokeColor,
                this.getStrokeWidth() + "px", this.getOpacity() / 255.0f,
                nullToEmpty(getFontFamily()),
                nullToEmpty(getFontWeight()),
                nullToEmpty(getFontStyle()),
                ((int) getFontSize()), nullToEmpty(getVerticalAlign()), nullToEmpty(getTextAlign())));
        return sb.toString();
    }

    private String nullToEmpty(String str) {
        return str == null ? "" : str;
    }

    /**
     * 复制元素数据
     *
     * @param src 被复制元素
     */
    @Override
    public void copyFrom(SvgElement src) {
        super.copyFrom(src);
        // The cast makes a source that is not a TextAreaShape throw ClassCastException. Paints,
        // cornerRadius, autoWidth and truncate are left as they were, and no path or effect is
        // rebuilt.
        TextAreaShape srcTs = (TextAreaShape) src;
        this.x = srcTs.x;
        this.y = srcTs.y;
        this.width = srcTs.width;
        this.height = srcTs.height;
        this.fontFamily = srcTs.fontFamily;
        this.textAlign = srcTs.textAlign;
        this.alignment = srcTs.alignment;
        this.fontWeight = srcTs.fontWeight;
        this.fontStyle = srcTs.fontStyle;
        this.fontSize = srcTs.fontSize;

        this.text = srcTs.text;
        this.placeholder = srcTs.placeholder;
        this.verticalCentered = srcTs.verticalCentered;
        this.verticalAlign = srcTs.verticalAlign;

    }

    //转换为另一种文字元素，并复制当前数据
    public TextLabelShape toTextLabelShape() {
        TextLabelShape shape = new TextLabelShape();
        shape.copyFrom(this);
        return shape;
    }

    //转换为另一种文字元素，并复制当前数据
    public TextBlockShape toTextBlockShape() {
        TextBlockShape shape = new TextBlockShape();
        shape.copyFrom(this);
        return shape;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public ElementType2 getKind() {
        return ElementType2.Text;
    }


    @Override
    public Integer getFillColor() {
        // A missing fill colour reads as opaque black, which drawing, serialising and getStyle
        // rely on.
        return  super.getFillColor() == null ? 0xFF000000 :  super.getFillColor();
    }

 	@Override
	public void updatePath() {
		// The existing Path is rewound and reused rather than reallocated; drawTextLayout builds
		// it on first use.
		if (path == null) {
			path = new Path();
		} else {
			path.rewind();
		}

        path.addRect(x, y, x + width, y + height, Path.Direction.CCW);
        this.setPath(path);
	}

    public Typeface getTypeface() {
        updateTextPaint();
        return textPaint.getTypeface();
    }
    

    @Override
    public void onUpdated() {
        // Each call replaces the effect with a new FormField that copies the current box and font
        // size, with a fixed grey fill, no stroke, start alignment and no vertical centring.
        FormField formField = new FormField(this);
        boolean verticalCentered = false;
        formField.setVerticalCentered(verticalCentered);
        formField.setFontSize(this.fontSize);

        formField.setX(this.getX());
        formField.setY(this.getY());
        formField.setWidth(this.getWidth());        
        formField.setHeight(this.getHeight());
        formField.setTextAlign("start");
        formField.updatePath();
        formField.setFillColor(Color.parseColor("#646466"));	
        formField.setStrokeWidth(0);

        // Kind 80 uses the configured placeholder, while kind 90 keeps its own and falls back to
        // the default when it is empty; both centre it vertically, and other kind ids skip this
        // step.
        switch (this.getKindId()) {
            case 80: {
                formField.setPlaceholder(AppConfig.getInstance().getPlaceholderText());
                formField.setVerticalAlign("middle");
            }

            break;

            case 90: {
                String w = TextUtils.isEmpty(this.getPlaceholder()) ? AppConfig.getInstance().getDefaultPlaceholderText() : this.getPlaceholder();
                formField.setPlaceholder(w);
                formField.setVerticalAlign("middle");
            }

            break;
        }
        this.effect = formField;
    }


	@Override
	public ShapeType getElementType(){
		return ShapeType.svgText;
	}


	@Override
	public void translate(float dx, float dy) {
		// The path and effect follow the new position immediately.
		this.x += dx;
		this.y += dy;
		updatePath();
		syncBounds();
	}		
}
