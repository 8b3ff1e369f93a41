/*
 * A circular progress ring with a centered label. onMeasure makes the view a square of side size
 * and insets arcBounds by half the bar width. Every onDraw rebuilds the paints from the current
 * fields, draws a background arc over sweepAngle and a gradient progress arc over currentSweep,
 * both from startAngle, then shows either a progress/max text or a done or cancel icon.
 * setProgressNum and ProgressAnimation are the only writers of currentSweep; other setters change
 * fields without invalidating, so they show on the next redraw.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.mepsdk.R;

import org.json.JSONObject;

public class TransactionProgressView extends View {
    private RectF arcBounds;
    private Paint bgPaint;
    private Paint progressPaint;
    private Paint textPaint;
    private float currentSweep;   //进度值，用于绘制对应进度的度数
    private float progressNum;   //当前进度
    private float maxNum;         //最大值
    private float barWidth;       //圆环宽度
    private ProgressStatus status;
    private ProgressAnimation animation;
    private float startAngle;   //圆环起始角度
    private float sweepAngle;   //圆环经过角度

    private int size;           //直径
    private int defaultSize;    //默认直径

    private boolean showCenterView; //是否显示中心文字
    private String progressText;

    private Rect textBounds;

    private int startColor;//开始颜色
    private int endColor;//结束颜色
    private int bgColor;//背景颜色

    public TransactionProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initFromAttributes(context, attrs);
    }

    /**
     * Example, if 32dp converts to 64 px: size 200 gives a limit of min(120, 136) = 120, and a
     * 48×24 bitmap scales by min(2.5, 5) = 2.5, so its wider side fits the limit.
     */
    private float computeScale(Bitmap bitmap) {
        int bitW = bitmap.getWidth();     //Bitmap的宽度
        int bitH = bitmap.getHeight();    //Bitmap的高度

        float MAX_ICON_SIZE = size - DimenUtil.dip2px(getContext(), 32);

        /*图标最大显示尺寸取直径的60%与(直径-32dp)中的较小者*/
        if (size * 0.6F > MAX_ICON_SIZE || size * 0.6F > MAX_ICON_SIZE) {
            return Math.min(MAX_ICON_SIZE / bitW, MAX_ICON_SIZE / bitH);
        } else {
            return Math.min((size * 0.6F) / bitW, (size * 0.6F) / bitH);
        }
    }

    /**
     * Defaults give a flat green ring on gray starting at -90 degrees, the top of the circle, and
     * sweeping a full 360; progress starts at 0 of 100.
     */
    private void initFromAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TransactionProgressView);
        startColor = a.getColor(R.styleable.TransactionProgressView_progress_start_color, Color.GREEN);
        endColor = a.getColor(R.styleable.TransactionProgressView_progress_end_color, Color.GREEN);
        bgColor = a.getColor(R.styleable.TransactionProgressView_bg_color, Color.GRAY);
        startAngle = a.getFloat(R.styleable.TransactionProgressView_start_angle, -90);
        sweepAngle = a.getFloat(R.styleable.TransactionProgressView_sweep_angle, 360);
        barWidth = a.getDimension(R.styleable.TransactionProgressView_bar_width, DimenUtil.dip2px(context, 8));
        showCenterView = a.getBoolean(R.styleable.TransactionProgressView_show_center_view, true);
        a.recycle();

        progressNum = 0f;
        maxNum = 100f;
        defaultSize = DimenUtil.dip2px(context, 60);

        arcBounds = new RectF();
        animation = new ProgressAnimation();
        textBounds = new Rect();
    }

    /**
     * Runs on every draw, so the text reflects the latest values, truncated to ints: 37.8 of 100
     * reads 37/100.
     */
    private void initPaints() {
        if (showCenterView) {
            //显示文字
            progressText = (int) this.progressNum + "/" + (int) this.maxNum;
            textPaint = new Paint();
            textPaint.setTextSize(DimenUtil.dip2px(getContext(), 14));
            textPaint.setColor(getResources().getColor(R.color.mxGrey60));
            textPaint.getTextBounds(progressText, 0, progressText.length(), textBounds);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }

        progressPaint = new Paint();
        progressPaint.setStyle(Paint.Style.STROKE);  //绘制空心圆
        progressPaint.setAntiAlias(true);  //消除锯齿
        progressPaint.setStrokeWidth(barWidth); //设置圆环的宽度
        progressPaint.setStrokeCap(Paint.Cap.ROUND); //定义线段断点形状为圆头

        //线性渐变
        Shader shader = new LinearGradient(0F, 0F, 0F, (float) (size), new int[]{startColor, endColor}, null, Shader.TileMode.CLAMP);
        progressPaint.setShader(shader);

        //背景圆环画笔
        bgPaint = new Paint();
        bgPaint.setStyle(Paint.Style.STROKE);
        bgPaint.setColor(bgColor);
        bgPaint.setAntiAlias(true);
        bgPaint.setStrokeWidth(barWidth);
        bgPaint.setStrokeCap(Paint.Cap.ROUND);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        initPaints();
        //绘制圆环背景
        canvas.drawArc(arcBounds, startAngle, sweepAngle, false, bgPaint);
        //绘制圆弧 ,arcBounds是圆弧的外切矩形，从startAngle开始按顺时针绘制currentSweep度，false代表不填充图形，画笔为progressPaint
        canvas.drawArc(arcBounds, startAngle, currentSweep, false, progressPaint);

        if (showCenterView) {
            // Only DONE and CANCEL show an icon; PROGRESS, DISABLE and a null status show the
            // text.
            if (status == ProgressStatus.DONE || status == ProgressStatus.CANCEL) {
                Bitmap bitmap = null;
                if (status == ProgressStatus.DONE) {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_done);
                } else if (status == ProgressStatus.CANCEL) {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_cancel);
                }

                if (null != bitmap) {
                    //显示状态
                    canvas.save();

                    float scaleWidth = computeScale(bitmap);
                    float scaleHeight = computeScale(bitmap);
                    // The same factor on both axes keeps the icon's aspect ratio, and scaling
                    // about the center keeps the centered bitmap centered.
                    canvas.scale(scaleWidth, scaleHeight, size / 2f, size / 2f);
                    //有了缩放画布的操作，下面的图像就按照我们的意图来做缩放展示了
                    canvas.drawBitmap(bitmap, size / 2 - bitmap.getWidth() / 2,
                            size / 2 - bitmap.getHeight() / 2, new Paint());
                    canvas.restore();
                }
            } else {
                //显示文字
                Paint.FontMetrics metrics = textPaint.getFontMetrics();
                float top = metrics.top;            //为基线到字体上边框的距离
                float bottom = metrics.bottom;      //为基线到字体下边框的距离
                //绘制中间文字
                int baseLineY = (int) (arcBounds.centerY() - top / 2 - bottom / 2);//基线中间点的y轴计算公式
                canvas.drawText(progressText, arcBounds.centerX(), baseLineY, textPaint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        /**
         * 高度设置同宽度一致，一方面如果宽高比例可以自己进行设置，直接去掉高度设置、连同下面的代码即可。
         */
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        //取出宽高中的较小值
        size = Math.min(widthMode == MeasureSpec.EXACTLY ? widthSize : defaultSize, heightMode == MeasureSpec.EXACTLY ? heightSize : defaultSize);

        //如果宽高有一个是wrap_content，保证宽高一致
        setMeasuredDimension(size, size);
        //圆环描边向内缩进一半宽度，保证完整显示
        if (size >= barWidth * 2) {
            arcBounds.set(barWidth / 2f, barWidth / 2f, size - barWidth / 2f, size - barWidth / 2f);
        }
    }

    public void setProgressNum(float progressNum) {
        this.progressNum = progressNum;
        // Zero or negative progress still sweeps one degree, which the round cap draws as a dot.
        // Example: sweep 360, max 100 and progress 25 give 90 degrees.
        if (progressNum <= 0) {
            this.currentSweep = 1;
        } else {
            this.currentSweep = (progressNum * sweepAngle) / this.maxNum;
        }
        // postInvalidate may be called from any thread.
        postInvalidate();
    }

    public void setStatus(ProgressStatus status) {
        this.status = status;
        // Both gradient ends take the theme's colorPrimary, or 0 if the attribute is missing,
        // giving a flat ring; nothing is invalidated here.
        int startColor = MaterialColors.getColor(getContext(), R.attr.colorPrimary, 0);
        int endColor = MaterialColors.getColor(getContext(), R.attr.colorPrimary, 0);
        int bgColor = getResources().getColor(R.color.color_progress_bg);

        this.startColor = startColor;
        this.endColor = endColor;
        this.bgColor = bgColor;
    }

    /**
     * Only the object's null-ness is read: non-null shows the view, null hides it; either way
     * status becomes PROGRESS and the colors reset to the resource set.
     */
    public void setStatus(JSONObject jStatus) {
        this.status = ProgressStatus.PROGRESS;

        int startColor = getResources().getColor(R.color.color_progress_start);
        int endColor = getResources().getColor(R.color.color_progress_end);
        int bgColor = getResources().getColor(R.color.color_progress_bg);

        if (jStatus != null) {
            super.setVisibility(View.VISIBLE);
        } else {
            super.setVisibility(View.GONE);
            //!!! trick code here, when status is null, the view will be gone.
        }
        this.startColor = startColor;
        this.endColor = endColor;
        this.bgColor = bgColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    /**
     * currentSweep is not recomputed here, so set the maximum before setProgressNum, which divides
     * by it.
     */
    public void setMaxNum(float maxNum) {
        this.maxNum = maxNum;
    }

    public void setProgressEndColor(int endColor) {
        this.endColor = endColor;
    }

    public void setProgressStartColor(int startColor) {
        this.startColor = startColor;
    }

    /**
     * Degrees clockwise from the three o'clock direction, as Canvas.drawArc measures them.
     */
    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
    }

    /**
     * When run on this view, it ramps currentSweep with interpolatedTime from 0 up to the progress
     * target: progress 50 of 100 over 360 gives 90 degrees at time 0.5.
     */
    public class ProgressAnimation extends Animation {
        public ProgressAnimation() {
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            currentSweep = (interpolatedTime * sweepAngle * progressNum) / maxNum;
            postInvalidate();
        }
    }

    public enum ProgressStatus {
        PROGRESS,
        DONE,
        CANCEL,
        DISABLE;
    }
}
