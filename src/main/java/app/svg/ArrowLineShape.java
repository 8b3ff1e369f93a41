/*
 * Builds an arrow between two editable anchors as one closed outline: a rounded tail behind
 * startPoint, a shaft, and a head that widens to a tip at endPoint. movePoint, scale and translate
 * edit the anchors in place and then call updatePath. updatePath clears the inherited segments and
 * regenerates them from the anchors alone, using computeBarb for point pairs across the line,
 * lerpPoint for stations along it and computeArrowHead for the point behind the tail. copyFrom can
 * rebuild the anchors from another path by reading its segments in that same layout.
 */
package app.svg;

import android.graphics.Color;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.editor.ElementType2;
import util.display.DisplayUtils;

public class ArrowLineShape extends PathElement {
    /**
     * These objects are handed out by getPoints and edited in place; updatePath, scale and
     * translate return early while either anchor is null.
     */
    public PointF startPoint;
    public PointF endPoint;

    /**
     *计算箭头的第三点
     *
     *@param p1   起点前面的段点1
     *@param p2   起点前面的段点2
     *@param beginPoint   起点
     *@param endPoint   终点
     * 返回第三点的坐标
     */
    private PointF computeArrowHead(PointF p1, PointF p2, PointF beginPoint, PointF endPoint) {
        PointF arrowPoint = new PointF();
        // Given barbs from computeBarb, each half-difference is half the barb length times one
        // component of the unit direction, with the axes swapped. Example: begin (0,0), end
        // (30,40), barbs (-0.8,0.6) and (0.8,-0.6) give halfH 0.6 and halfV 0.8.
        float halfH = Math.abs((p2.y - p1.y) / 2);
        float halfV = Math.abs((p2.x - p1.x) / 2);
        // Each sign points away from endPoint, so the result sits half the barb length straight
        // behind beginPoint: (-0.6,-0.8) in the example.
        if ((beginPoint.x - endPoint.x) > 0) {
            arrowPoint.x = beginPoint.x + halfH;
        }
        else {
            arrowPoint.x = beginPoint.x - halfH;
        }
        if ((beginPoint.y - endPoint.y) > 0) {
            arrowPoint.y = beginPoint.y + halfV;
        }
        else {
            arrowPoint.y = beginPoint.y - halfV;
        }
        return arrowPoint;
    }

    /**
     * 用于计算箭头起点的2侧的点，使之起点到这两个点的直线距离是箭头的length的一半
     *
     *@param beginPoint
     *@param endPoint
     *@param length     和前面的起点关系是 p1, beginpoint,p2, 并且 线段p1 - p2 的距离是length,startPoint点p1-p2的中点, 且beginpoint和end在p1-p2的中垂线上
     *@param p1
     *@param p2
     * @return
     */
    private boolean computeBarb(PointF beginPoint, PointF endPoint, float length, PointF p1, PointF p2) {
        float halfLength = (float) (length / 2.0);
        PointF v = new PointF();
        PointF v1 = new PointF();
        PointF v2 = new PointF();
        v.x = (endPoint.x - beginPoint.x);
        v.y = (endPoint.y - beginPoint.y);
        // v1 and v2 are v turned a quarter turn each way, and scaling them by halfLength / d puts
        // each output halfLength from beginPoint. Example: begin (0,0), end (10,0), length 4 gives
        // ratio 0.2, p1 (0,2), p2 (0,-2).
        v1.x = -v.y;
        v1.y = v.x;
        v2.x = v.y;
        v2.y = -v.x;
        float d = DisplayUtils.distance(beginPoint, endPoint);
        // Without a direction both outputs collapse onto beginPoint and false is returned;
        // updatePath ignores the result.
        if (d <= 0.0001) {
            p1.x = beginPoint.x;
            p1.y = beginPoint.y;
            p2.x = beginPoint.x;
            p2.y = beginPoint.y;
            return false;
        }
        float ratio = halfLength / d;
        p1.x = beginPoint.x + v1.x * ratio;
        p1.y = beginPoint.y + v1.y * ratio;
        p2.x = beginPoint.x + v2.x * ratio;
        p2.y = beginPoint.y + v2.y * ratio;
        return true;
    }

    /**
     * 用于某段Bezier曲线中间的点
     * 
     * @param beginPoint
     * @param endPoint
     * @param n
     * @return
     */
    private PointF lerpPoint(PointF beginPoint, PointF endPoint, float n) {
        PointF point = new PointF();
        // An n outside [0,1], including NaN from a zero-length line in updatePath, falls back to
        // DisplayUtils.midpoint rather than extrapolating.
        if ((n >= 0) && (n <= 1)) {
            point.x = ((1 - n) * beginPoint.x + n * endPoint.x);
            point.y = ((1 - n) * beginPoint.y + n * endPoint.y);
        }
        else {
            point = DisplayUtils.midpoint(beginPoint, endPoint);
        }
        return point;
    }

    @Override
    public List<PointF> getPoints() {
        // The list holds the live anchor objects, not copies.
        List<PointF> points = new ArrayList<>(2);
        points.add(startPoint);
        points.add(endPoint);
        return points;
    }


    @Override
    public void movePoint(float nowX, float nowY) {
        // touchedPoint is compared with equals, so when both anchors coincide only startPoint
        // moves, and a touch that matches neither changes nothing.
        if (touchedPoint.equals(startPoint)) {
            startPoint.x = nowX;
            startPoint.y = nowY;
            updatePath();
        }
        else if (touchedPoint.equals(endPoint)) {
            endPoint.x = nowX;
            endPoint.y = nowY;
            updatePath();
        }
    }

    @Override
    public void scale(float scale) {
        super.scale(scale);
        // super.scale runs even without anchors; the anchors then scale about the origin, not
        // about the arrow's centre.
        if ((startPoint == null) || (endPoint == null)) {

            return;
        }
        startPoint.x *= scale;
        startPoint.y *= scale;
        endPoint.x *= scale;
        endPoint.y *= scale;

        updatePath();

    }

    @Override
    public void copyFrom(SvgElement src) {
        super.copyFrom(src);
        // New PointF objects keep the two shapes' anchors independent; a source with a null anchor
        // leaves this shape's anchors unchanged.
        if ((src instanceof ArrowLineShape)) {
            ArrowLineShape newSe = (ArrowLineShape) src;
            if ((newSe.startPoint == null) || (newSe.endPoint == null)) {
                return;
            }
            this.startPoint = new PointF(newSe.startPoint.x, newSe.startPoint.y);
            this.endPoint = new PointF(newSe.endPoint.x, newSe.endPoint.y);
            return;
        }
        // Other paths are read in updatePath's layout: moveTo gives a provisional start, and each
        // cubic pulls the start halfway to its first control point and restarts the count. The
        // third lineTo after that, which is the tip in that layout, becomes endPoint only if none
        // is set yet.
        if ((src instanceof PathElement)) {
            PathElement dpSrc = (PathElement) src;
            int count = 0;

            for (int i = 0; i < dpSrc.getSegments().size(); i++) {
                PathSegment segment = (PathSegment) dpSrc.getSegments().get(i);
                PathSegment.SegmentType type = segment.getType();
                if (type == PathSegment.SegmentType.moveTo) {
                    MoveToSegment moveToSegment = (MoveToSegment) segment;
                    startPoint = new PointF(moveToSegment.getX(), moveToSegment.getY());
                }
                else if (type == PathSegment.SegmentType.lineTo) {
                    LineToSegment lineToSegment = (LineToSegment) segment;
                    count++;
                    if ((3 == count) && (endPoint == null)) {
                        endPoint = new PointF(lineToSegment.getX(), lineToSegment.getY());
                    }
                }
                else if (type == PathSegment.SegmentType.curveToCubic) {
                    CurveSegment curveToCubicSegment = (CurveSegment) segment;
                    PointF p1 = new PointF(curveToCubicSegment.getX1(), curveToCubicSegment.getY1());
                    startPoint.x = ((startPoint.x + p1.x) / 2);
                    startPoint.y = ((startPoint.y + p1.y) / 2);
                    count = 0;
                }
            }
        }
    }

    @Override
    public String getSvgStyle() {
        StringBuffer styles = new StringBuffer();
        Integer strokeInt = getStrokeColor();
        String stroke = "none";
        // Only the RGB channels are written, so any alpha is dropped; a null colour becomes none.
        if (strokeInt != null) {
            int strokeR = Color.red(strokeInt);
            int strokeG = Color.green(strokeInt);
            int strokeB = Color.blue(strokeInt);

            stroke = String.format(Locale.US, "rgb(%d,%d,%d)", new Object[]{Integer.valueOf(strokeR), Integer.valueOf(strokeG), Integer.valueOf(strokeB)});
        }
        String fill = "none";
        if (getFillColor() != null) {
            int fillR = Color.red(getFillColor());
            int fillG = Color.green(getFillColor());
            int fillB = Color.blue(getFillColor());

            fill = String.format(Locale.US, "rgb(%d,%d,%d)", new Object[]{Integer.valueOf(fillR), Integer.valueOf(fillG), Integer.valueOf(fillB)});
        }

        // Opacity on a 0–255 scale becomes a fraction (128 gives 0.501961); the stroke width is
        // truncated to int and reused as the miter limit.
        styles.append(String.format(Locale.US, "style=\"fill:%s;stroke:%s;stroke-opacity:%f;stroke-width:%d;stroke-linecap:%s;stroke-linejoin:%s;stroke-miterlimit:%d;\"", new Object[]{fill,

                stroke, Double.valueOf(getOpacity() * 1.0D / 255.0D), Integer.valueOf((int) getStrokeWidth()), "butt", "miter", Integer.valueOf((int) getStrokeWidth())}));

        return styles.toString();
    }

    @Override
    public void updatePath() {
        // Without both anchors the previous segments stay in place.
        if ((startPoint == null) || (endPoint == null)) {
            return;
        }
        segments.clear();

        PointF outerLeft = new PointF(); PointF outerRight = new PointF();
        PointF secondLeft = new PointF(); PointF secondRight = new PointF();
        PointF mainLeft = new PointF(); PointF mainRight = new PointF(); PointF mainTip = new PointF();

        PointF bendPoint = new PointF(); PointF tailBarb = new PointF(); PointF wingBarb = new PointF();
        PointF endCP = new PointF();

        // The half-widths grow with length but are clamped: tip [2,10], tail [2,6], body [2,25]. A
        // length of 90 gives 6, 3 and 11.25.
        float lineL = DisplayUtils.distance(startPoint, endPoint);
        float tipHalfW= lineL / 15;
        if(tipHalfW < 2){
            tipHalfW = 2;
        }else if(tipHalfW > 10){
            tipHalfW = 10;
        }

        float tailHalfW= lineL / 30;
        if(tailHalfW < 2){
            tailHalfW = 2;
        }else if(tailHalfW > 6){
            tailHalfW = 6;
        }

        float bodyHalfW =  lineL / 8;
        if(bodyHalfW  < 2 ){
            bodyHalfW  = 2;
        }else if(bodyHalfW  > 25){
            bodyHalfW  = 25;
        }

        float wingKr = 5.0F;
        float mainKr = 6.0F;
        float secondKr = 6.0F;
        // 线段过短时按比例缩小箭头
        if (6 * tipHalfW > lineL) {
            float k = lineL / tipHalfW / 6;
            wingKr = 5 * k;
            mainKr = 6 * k;
            secondKr = mainKr;
        }
        computeBarb(startPoint, endPoint, tailHalfW, tailBarb, wingBarb);
        // ok is wingKr × tipHalfW back from the tip (30 for length 90) and holds the shaft
        // corners, bodyHalfW apart. For length 0 the fraction is 0/0, so lerpPoint uses the
        // midpoint.
        PointF ok = lerpPoint(endPoint, startPoint, wingKr * tipHalfW / lineL);
        computeBarb(ok, endPoint, bodyHalfW , outerLeft, outerRight);

        // sk is mainKr × tipHalfW back (36 for length 90) and holds the head's wide corners,
        // tipHalfW × secondKr apart (36, so 18 on each side).
        PointF sk = lerpPoint(endPoint, startPoint, mainKr * tipHalfW / lineL);
        computeBarb(sk, endPoint, tipHalfW * secondKr, secondLeft, secondRight);



        // bp lies tailHalfW/2 behind startPoint, and endCP and bendPoint move the tail barbs back
        // by the same offset. For a horizontal length 90 from (0,0): bp (-1.5,0), endCP
        // (-1.5,1.5), bendPoint (-1.5,-1.5).
        PointF bp = computeArrowHead(tailBarb, wingBarb, startPoint, endPoint);
        
        endCP.x = bp.x -startPoint.x + tailBarb.x;
        endCP.y = bp.y -startPoint.y + tailBarb.y;
        bendPoint.x = bp.x -startPoint.x + wingBarb.x;
        bendPoint.y = bp.y -startPoint.y + wingBarb.y;

        

        // The loop starts at tailBarb and passes the tail through two cubics. It then runs up
        // outerRight and secondRight to the tip and down secondLeft and outerLeft. The right
        // points share wingBarb's rotation in computeBarb and the left ones share tailBarb's, so
        // ClosePath returns to tailBarb on the side the walk did not go out on.
        MoveToSegment moveTo = new MoveToSegment(tailBarb.x, tailBarb.y);
        segments.add(moveTo);

        CurveSegment firstCurve = new CurveSegment(bp.x, bp.y, 
        endCP.x, endCP.y,(bp.x+endCP.x)/2, (bp.y+endCP.y)/2);
        segments.add(firstCurve);

        CurveSegment secondCurve = new CurveSegment(wingBarb.x, wingBarb.y,
            (bp.x+bendPoint.x)/2, (bp.y+bendPoint.y)/2, bendPoint.x, bendPoint.y
            );
        segments.add(secondCurve);

        LineToSegment lineOuterRight = new LineToSegment(outerRight.x, outerRight.y);
        segments.add(lineOuterRight);
        LineToSegment lineSecondRight = new LineToSegment(secondRight.x, secondRight.y);
        segments.add(lineSecondRight);
        LineToSegment lineTip = new LineToSegment(endPoint.x, endPoint.y);
        segments.add(lineTip);
        LineToSegment lineSecondLeft = new LineToSegment(secondLeft.x, secondLeft.y);
        segments.add(lineSecondLeft);
        LineToSegment lineOuterLeft = new LineToSegment(outerLeft.x, outerLeft.y);
        segments.add(lineOuterLeft);

        ClosePathSegment close = new ClosePathSegment();
        segments.add(close);

        this.setSegments(segments);
        super.updatePath();
    }

    @Override
    public void translate(float dx, float dy) {
        if ((startPoint == null) || (endPoint == null)) {
            return;
        }
        startPoint.x += dx;
        startPoint.y += dy;
        endPoint.x += dx;
        endPoint.y += dy;
        updatePath();
    }

    @Override
    public int getKindId() {
        return 10;
    }

    @Override
    public ElementType2 getKind() {
        return ElementType2.ArrowLine;
    }
}
