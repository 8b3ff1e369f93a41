/*
 * Holds a matched pattern index, its run counts, and two result points marking the start and end x
 * positions on row y.
 */
package app.pattern;

import com.google.zxing.ResultPoint;

public final class ScanCandidate {

    private final int index;
    private final int[] counts;
    private final ResultPoint[] points;

    public ScanCandidate(int index, int[] counts, int start, int end, int y) {
        this.index = index;
        this.counts = counts;
        this.points = new ResultPoint[2];
        this.points[0] = new ResultPoint(start, y);
        this.points[1] = new ResultPoint(end, y);
    }

    /**
     * Two candidates for the same pattern at different positions count as equal and collapse into
     * one entry in a hash set.
     */
    @Override
    public boolean equals(Object o) { // only index
        if (!(o instanceof ScanCandidate)) {
            return false;
        }
        ScanCandidate that = (ScanCandidate) o;
        return this.index == that.index;
    }

    public ResultPoint[] getPoints() {
        return points;
    }

    /**
     * Returns the array given to the constructor, so later changes to it by the caller show here.
     */
    public int[] getCounts() {
        return counts;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public int hashCode() { // only index
        return index;
    }
}
