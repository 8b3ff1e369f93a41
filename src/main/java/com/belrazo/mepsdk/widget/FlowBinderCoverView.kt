/*
 * Draws its image as a hexagon with a vertex at the top, filled through a bitmap shader and
 * stroked with a border. When configured, it also draws a progress track and an indicator tracing
 * part of the outline. Size, padding and style changes run updatePaints, then updatePaths, then
 * updateShader. updatePaths shrinks one rectangle in steps, builds each hexagon from it and stores
 * the final image rectangle in bounds. updateShader fits the bitmap to that rectangle, so it must
 * run after updatePaths. onDraw only fills and strokes the prepared paths, which exist once
 * updatePaths has run with a nonzero size.
 */
package com.belrazo.mepsdk.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.CornerPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.ThumbnailUtils
import android.util.AttributeSet
import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.ceil
import kotlin.math.sqrt

class FlowBinderCoverView @JvmOverloads constructor(context: Context,
                                                 attrs: AttributeSet?,
                                                 defStyleAttr: Int = 0)
    : AppCompatImageView(context, attrs, defStyleAttr) {

    companion object {
        /**
         * Joins the six vertices from vertexAt, top and then clockwise, into a closed path with
         * sharp corners; the rounding on screen comes from each paint's CornerPathEffect.
         */
        private fun hexagonPath(bounds: RectF): Path {
            val p = Path()
            p.reset()
            for (i in 0..5) {
                val point = vertexAt(bounds, i)
                when {
                    i == 0 -> p.moveTo(point.x, point.y)
                    else -> {
                        p.lineTo(point.x, point.y)
                        if (i == 5) {
                            p.close()
                        }
                    }
                }
            }
            return p
        }

        // Traces the rounded hexagon outline clockwise from the top vertex, up to the given fraction of its length.
        private fun progressPath(bounds: RectF, progress: Float, borderRadius: Float): Path {
            // Progress is shared equally by the six sides. Each side, from one corner's middle to
            // the next, gets 1/6: half an arc, the straight part, then half the next arc, whatever
            // their real lengths.
            var progressLocal = progress
            val p = Path()
            p.reset()

            // In a 120-degree corner rounded with radius r, each tangent point lies r / sqrt(3)
            // from the vertex and the arc centre lies 2r / sqrt(3) from it.
            val innerRadius = borderRadius / sqrt(3f)

            // An edge of this hexagon is as long as half its height, so this is the share of one
            // edge taken by one corner's rounding.
            val halfArcEdgeRatio = innerRadius / (bounds.height() / 2)
            val halfArcRatio = halfArcEdgeRatio / 6
            // Example: height 200 and borderRadius 10 × sqrt(3) give halfArcEdgeRatio 0.1,
            // halfArcRatio about 0.0167 and edgeRatio about 0.1333. Progress 0.1 draws the first
            // half arc, leaving 0.0833, then draws 62.5% of the first straight part and returns.
            val edgeRatio = 1 / 6f - halfArcRatio * 2
            var currentVertex = vertexAt(bounds, 0)

            var arcBoundsLocal = arcBounds(currentVertex, borderRadius, 0)
            // With no progress the path holds only a zero-length segment at the middle of the
            // rounded top corner, where any progress starts.
            if (progressLocal == 0f) {
                p.moveTo(arcBoundsLocal.centerX(), arcBoundsLocal.top)
                p.rLineTo(0f, 0f)
            }
            else {
                for (i in 0..5) {
                    // On the last pass nextVertexIndex is 6, which vertexAt and arcBounds both
                    // treat as the top vertex, closing the loop.
                    val nextVertexIndex = i + 1; val nextVertex = vertexAt(bounds, nextVertexIndex)
                    progressLocal = if (progressLocal < halfArcRatio) {
                        // Angles grow clockwise on screen, so -90 degrees is the arc point nearest
                        // the top vertex. Each piece returns early once the remaining progress
                        // ends inside it.
                        p.addArc(arcBoundsLocal, 60f * i - 90f, 30f * progressLocal / halfArcRatio)
                        return p
                    } else {
                        p.addArc(arcBoundsLocal, 60f * i - 90f, 30f)
                        progressLocal - halfArcRatio
                    }

                    // addArc starts a new contour, so the pieces meet only because each arc begins
                    // at the tangent point where the previous straight part ended.
                    val edgeArcBoundsLocal = edgeArcBounds(currentVertex, nextVertex, halfArcEdgeRatio)
                    p.lineTo(edgeArcBoundsLocal.left, edgeArcBoundsLocal.top)
                    progressLocal = if (progressLocal < edgeRatio) {
                        p.lineTo(edgeArcBoundsLocal.left + progressLocal / edgeRatio * edgeArcBoundsLocal.width(), edgeArcBoundsLocal.top + progressLocal / edgeRatio * edgeArcBoundsLocal.height())
                        return p
                    }
                    else {
                        p.lineTo(edgeArcBoundsLocal.right, edgeArcBoundsLocal.bottom)
                        progressLocal - edgeRatio
                    }

                    arcBoundsLocal = arcBounds(nextVertex, borderRadius, nextVertexIndex)
                    progressLocal = if (progressLocal < halfArcRatio) {
                        // This half ends at 60i - 30 degrees, the corner's middle, which is where
                        // the next pass's first arc at 60(i+1) - 90 begins.
                        p.addArc(arcBoundsLocal, 60f * i - 60f, 30f * progressLocal / halfArcRatio)
                        return p
                    } else {
                        p.addArc(arcBoundsLocal, 60f * i - 60f, 30f)
                        progressLocal - halfArcRatio
                    }
                    currentVertex = nextVertex
                }
            }
            // Reached only when progress is at least the sum of all parts, which is 1.
            return p
        }

        /**
         * Returns the square of side 2r around the circle that rounds the given vertex. Its centre
         * lies 2r / sqrt(3) from the vertex toward the middle; any direction outside 1 to 5 means
         * the top vertex.
         */
        private fun arcBounds(origin: PointF, radius: Float, direction: Int): RectF {
            val center = PointF(origin.x, origin.y)
            when (direction) {
                1 -> center.offset(-radius, radius / sqrt(3f))
                2 -> center.offset(-radius, -radius / sqrt(3f))
                3 -> center.offset(0f, -2 * radius / sqrt(3f))
                4 -> center.offset(radius, -radius / sqrt(3f))
                5 -> center.offset(radius, radius / sqrt(3f))
                else -> center.offset(0f, 2 * radius / sqrt(3f))
            }
            val left = center.x - radius
            val top = center.y - radius
            val right = center.x + radius
            val bottom = center.y + radius
            return RectF(left, top, right, bottom)
        }

        /**
         * Holds two points, not a normalized rectangle: left/top lies that share along the edge
         * from p1, right/bottom the same distance back from p2. Width and height may be negative
         * and give the signed direction that progressPath interpolates with.
         */
        private fun edgeArcBounds(p1: PointF, p2: PointF, halfArcEdgeRatio: Float): RectF {
            val dx = (p2.x - p1.x) * halfArcEdgeRatio
            val dy = (p2.y - p1.y) * halfArcEdgeRatio
            val left = p1.x + dx
            val top = p1.y + dy
            val right = p2.x - dx
            val bottom = p2.y - dy
            return RectF(left, top, right, bottom)
        }

        /**
         * Side vertices at 1/4 and 3/4 of the height form a regular hexagon only when width is
         * sqrt(3)/2 of height, which updatePaths arranges.
         */
        private fun vertexAt(bounds: RectF, direction: Int): PointF {
            val rightTop = PointF(bounds.right, bounds.top + (bounds.bottom - bounds.top) * 1 / 4)
            val rightBottom = PointF(bounds.right, bounds.top + (bounds.bottom - bounds.top) * 3 / 4)
            val bottom = PointF((bounds.left + bounds.right) / 2, bounds.bottom)
            val leftBottom = PointF(bounds.left, bounds.top + (bounds.bottom - bounds.top) * 3 / 4)
            val leftTop = PointF(bounds.left, bounds.top + (bounds.bottom - bounds.top) * 1 / 4)
            val top = PointF((bounds.left + bounds.right) / 2, bounds.top)
            return when (direction) {
                1 -> rightTop
                2 -> rightBottom
                3 -> bottom
                4 -> leftBottom
                5 -> leftTop
                else -> top
            }
        }

        /**
         * A BitmapDrawable's own bitmap is returned directly. Any other drawable is drawn into a
         * new ARGB_8888 bitmap of its intrinsic size, where a non-positive size such as -1 becomes
         * 1 pixel. Running out of memory gives null, so updateShader keeps the old shader.
         */
        private fun toBitmap(drawable: Drawable?): Bitmap? {
            if (drawable == null) {
                return null
            }
            val bitmap: Bitmap
            if (drawable is BitmapDrawable) {
                return drawable.bitmap
            } else {
                val width: Int = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else 1
                val height: Int = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else 1

                try {
                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                } catch (e: OutOfMemoryError) {
                    return null
                }
                val canvas = Canvas(bitmap)
                drawable.setBounds(0, 0, canvas.width, canvas.height)
                drawable.draw(canvas)
                return bitmap
            }
        }
    }

    private lateinit var imagePath: Path
    private lateinit var borderPath: Path
    private lateinit var progressTrackPath: Path
    private lateinit var progressIndicatorPath: Path
    /**
     * Zero until onSizeChanged; while zero, updatePaths and updateShader return at once.
     */
    private var viewWidth = 0
    private var viewHeight = 0
    private val fillPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val borderPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
    }
    private val progressTrackPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
    }
    private val progressIndicatorPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        // Round caps shape both ends of a partial indicator.
        strokeCap = Paint.Cap.ROUND
    }
    private val coverStyle = FlowCoverStyle()
    /**
     * Image rectangle left by the last updatePaths; updateShader fits the bitmap to it.
     */
    private var bounds = RectF().apply { set(0f, 0f, 0f, 0f) }

    private fun updateShader() {
        if (viewHeight <= 0 || viewWidth <= 0) {
            return
        }
        val source = toBitmap(drawable) ?: return

        val matrix = Matrix().apply {
            setTranslate(bounds.left, bounds.top)
        }
        // extractThumbnail scales and centre-crops the bitmap to the bounds size, and the
        // translation moves it from the origin to the bounds corner.
        val shader = BitmapShader(
                ThumbnailUtils.extractThumbnail(source, bounds.width().toInt(), bounds.height().toInt()),
                Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply {
            setLocalMatrix(matrix)
        }
        fillPaint.shader = shader
    }

    private fun updatePaths() {
        if (viewHeight <= 0 || viewWidth <= 0) {
            return
        }
        // Example: a 200 by 200 view with no padding gives radius min(115.47, 100) = 100. The next
        // inset then takes 13.4 from each side, leaving a 173.2 by 200 box.
        val bounds = RectF().apply {
            set(paddingLeft.toFloat(), paddingTop.toFloat(), (viewWidth - paddingRight).toFloat(), (viewHeight - paddingBottom).toFloat())
        }

        // Insetting x by d and y by d × 2/sqrt(3) moves every hexagon edge inward by d and keeps
        // the ratio, as a 120-degree vertex moves 2d / sqrt(3) when both its edges move d.
        val factor = 2 / sqrt(3f)
        val radius = (bounds.width() / sqrt(3.0)).toFloat().coerceAtMost(bounds.height() / 2)
        bounds.inset((bounds.width() - sqrt(3.0).toFloat() * radius) / 2, (bounds.height() - 2 * radius) / 2)

        if (coverStyle.showProgress) {
            // Strokes are centred on their path, so the track is built half its width inside the
            // outer box and its outer edge touches that box.
            val indicatorInset = coverStyle.progressWidth / 2
            bounds.inset(indicatorInset, indicatorInset * factor)
            progressTrackPath = hexagonPath(bounds)
            if (coverStyle.showIndicator) {
                // Exactly 1 uses the closed hexagon; other values trace part of the outline, with
                // corner arcs of radius 1.5 × cornerRadius.
                progressIndicatorPath =
                        if (coverStyle.progress == 1f) {
                            hexagonPath(bounds)
                        } else {
                            progressPath(bounds, coverStyle.progress, coverStyle.cornerRadius * 1.5f)
                        }
            }
            // With the next inset this leaves the box 2 × progressWidth inside the outer one, a
            // gap as wide as the track between its inner edge and the border.
            bounds.inset(coverStyle.progressWidth, coverStyle.progressWidth * factor)
            bounds.inset(indicatorInset, indicatorInset * factor)
        }

        // The border is built half its width inside the image outline and the inset is then
        // undone, so its stroke lies within the image area.
        bounds.inset(coverStyle.borderWidth / 2, coverStyle.borderWidth / 2 * factor)
        borderPath = hexagonPath(bounds)
        bounds.inset(-coverStyle.borderWidth / 2, -coverStyle.borderWidth / 2 * factor)
        this.bounds = bounds
        imagePath = hexagonPath(bounds)
    }

    private fun updatePaints() {
        // With progress shown, fill and border round their corners by 4/6 of cornerRadius; track
        // and indicator always use the full cornerRadius.
        fillPaint.pathEffect = if (coverStyle.showProgress) CornerPathEffect(coverStyle.cornerRadius * 4 / 6) else CornerPathEffect(coverStyle.cornerRadius)

        borderPaint.apply {
            pathEffect = if (coverStyle.showProgress) CornerPathEffect(coverStyle.cornerRadius * 4 / 6) else CornerPathEffect(coverStyle.cornerRadius)
            strokeWidth = coverStyle.borderWidth
            color = coverStyle.borderColor
        }

        progressTrackPaint.apply {
            pathEffect = CornerPathEffect(coverStyle.cornerRadius)
            strokeWidth = coverStyle.progressWidth
            color = coverStyle.trackColor
        }

        progressIndicatorPaint.apply {
            pathEffect = CornerPathEffect(coverStyle.cornerRadius)
            strokeWidth = coverStyle.progressWidth
            color = coverStyle.indicatorColor
        }
    }

    /**
     * The old progress paths are kept but no longer drawn; updatePaths runs before updateShader so
     * the shader fits the larger image area.
     */
    fun showBorderOnly(borderWidth: Float) {
        coverStyle.borderWidth = borderWidth
        coverStyle.showProgress = false
        updatePaints()
        updatePaths()
        updateShader()
        invalidate()
    }

    /**
     * progress is a fraction of the outline, 0 for none and 1 for a full loop. Values set before
     * the first layout are applied when onSizeChanged rebuilds everything.
     */
    fun configure(
            borderWidth: Float,
            progressWidth: Float,
            @ColorInt trackColor: Int,
            showIndicator: Boolean,
            @ColorInt indicatorColor: Int,
            progress: Float) {
        coverStyle.borderWidth = borderWidth
        coverStyle.progressWidth = progressWidth
        coverStyle.showProgress = true
        coverStyle.showIndicator = showIndicator
        coverStyle.trackColor = trackColor
        coverStyle.indicatorColor = indicatorColor
        coverStyle.progress = progress
        updatePaints()
        updatePaths()
        updateShader()
        invalidate()
    }

    /**
     * super.onDraw is never called, so the image shows only through fillPaint's shader. With no
     * drawable or a zero intrinsic size nothing is drawn, border and progress included.
     */
    override fun onDraw(canvas: Canvas?) {
        drawable?.apply {
            if (intrinsicWidth == 0 || intrinsicHeight == 0) {
                return
            }
        } ?: return
        if (canvas != null) {
            canvas.drawPath(imagePath, fillPaint)
            canvas.drawPath(borderPath, borderPaint)
            if (coverStyle.showProgress) {
                canvas.drawPath(progressTrackPath, progressTrackPaint)
                if (coverStyle.showIndicator) {
                    canvas.drawPath(progressIndicatorPath, progressIndicatorPaint)
                }
            }
        }
    }

    // Keeps the hexagon's width to height ratio of sqrt(3) : 2 when one side is bounded only.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.AT_MOST) {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            // Example: an exact width of 300 gives height ceil(600 / 1.732) = ceil(346.41) = 347.
            val height = ceil(2 * width.toDouble() / sqrt(3.0)).toInt()
            setMeasuredDimension(width, height)
        } else if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.EXACTLY) {
            val height = MeasureSpec.getSize(heightMeasureSpec)
            val width = ceil(sqrt(3.0) * height.toDouble() / 2).toInt()
            setMeasuredDimension(width, height)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        viewWidth = width
        viewHeight = height
        // Example: a 200 by 231 view gives cornerRadius 10.
        coverStyle.cornerRadius = viewWidth.coerceAtMost(viewHeight) * 0.05f
        updatePaints()
        updatePaths()
        updateShader()
    }

    override fun setImageBitmap(bm: Bitmap?) {
        super.setImageBitmap(bm)
        // Image changes affect only the shader; the paths depend on size, padding and style.
        updateShader()
        invalidate()
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        updateShader()
        invalidate()
    }

    override fun setImageResource(resId: Int) {
        super.setImageResource(resId)
        updateShader()
        invalidate()
    }

    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        super.setPadding(left, top, right, bottom)
        // Padding moves the hexagon's outer box, so paths and shader are rebuilt; before the first
        // size change both return at their size check.
        updatePaths()
        updateShader()
        invalidate()
    }

    override fun setPaddingRelative(start: Int, top: Int, end: Int, bottom: Int) {
        super.setPaddingRelative(start, top, end, bottom)
        updatePaths()
        updateShader()
        invalidate()
    }
}
