package app.barcode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;

/*
 * Locates the vertices of barcodes in a bit matrix by searching
 * each row for a start and a stop pattern.
 */
public final class BarcodeDetector {

    /**
     * slots in the result array for the vertices of the first pattern
     */
    private final static int[] topIndexMap = new int[]{0, 4, 1, 5};

    /**
     * slots in the result array for the vertices of the second pattern
     */
    private final static int[] bottomIndexMap = new int[]{6, 2, 7, 3};

    /**
     * module widths of the first pattern searched in a row
     */
    private final static int[] topModuleSizes = new int[]{8, 1, 1, 1, 1, 1, 1, 3};

    /**
     * module widths of the second pattern searched in a row
     */
    private final static int[] bottomModuleSizes = new int[]{7, 1, 1, 3, 1, 1, 1, 2, 1};

    /*
     * Copy the points from src to destination
     *
     *
     * @param dest destination points based on the map
     * @param src source points from detected pattern
     * @param indexMap slot in dest for each point of src
     */
    private final static void copyPoints(ResultPoint[] dest, ResultPoint[] src, int[] indexMap) {
        // Each of the four points of src lands in the slot its index map names. With topIndexMap
        // the top left goes to 0, the top right to 4, the bottom left to 1 and the bottom right to
        // 5. The result keeps the left edges of the first pattern in 0 and 1, the right edges of
        // the second in 2 and 3, and the inner edges in 4 to 7.
        for (int i = 0; i < indexMap.length; i++) {
            dest[indexMap[i]] = src[i];
        }
    }

    /**
     * Scans the matrix row by row for barcode vertices.
     * <p/>
     *
     * @param tryharder   whether to go on searching after the first barcode found
     * @param matrixValue matrix to scan
     * @return vertices of every barcode found, eight points each
     */
    private static List<ResultPoint[]> collectPatterns(boolean tryharder, final BitMatrix matrixValue) {
        final List<ResultPoint[]> patternPoints = new ArrayList<ResultPoint[]>();

        int row = 0;
        int column = 0;
        // This is set once a barcode has been found since the last restart at column 0. A miss
        // while it is still clear ends the scan, which is what stops the loop.
        boolean found = false;

        // search the bar code images
        while (row < matrixValue.getHeight()) {

            ResultPoint[] points = detectRowPatterns(matrixValue, row,
                    column);

            // Slot 0 belongs to the first pattern and slot 3 to the second, so a row counts as a
            // miss only when neither pattern was found.
            if (points[0] == null && points[3] == null) {
                if (!found) {
                    break;
                }
                // restart from the first column below the lowest barcode found so far
                found = false;
                column = 0;
                // Slot 1 holds the last row of the first pattern and slot 3 the last row of the
                // second, so row ends at the lowest edge of any barcode found.
                for (ResultPoint[] pointArray : patternPoints) {
                    // top
                    if (pointArray[1] != null) {
                        row = (int) Math.max(row, pointArray[1].getY());
                    }
                    // bottom
                    if (pointArray[3] != null) {
                        row = Math.max(row, (int) pointArray[3].getY());
                    }
                }
                // The search resumes five rows below that edge, the same step the vertex search
                // uses, so it starts past the barcode. For example, a lowest edge at row 120
                // restarts at row 125.
                row += 5;
                continue;
            }
            found = true;
            patternPoints.add(points);
            // Without tryharder only the first barcode is returned.
            if (!tryharder) {
                break;
            }
            // go on searching to the right of the barcode just found
            if (points[2] != null) {
                // Slot 2 is the top right of the second pattern and slot 4 the top right of the
                // first. The next search starts at that column on the barcode's top row.
                column = (int) points[2].getX();
                row = (int) points[2].getY();
            } else {
                column = (int) points[4].getX();
                row = (int) points[4].getY();
            }
        }
        return patternPoints;
    }

    /**
     * <p>
     * Detects barcodes in a binary image. If none is found, the image
     * is rotated by 180 degrees and searched again.
     * </p>
     *
     * @param image The image to process.
     * @return {@link app.barcode.DetectionResult} holding the searched matrix and
     * the vertices of the barcodes found, which may be empty.
     * @throws com.google.zxing.NotFoundException
     *          if the image cannot be turned into a bit matrix
     */
    public final static DetectionResult detect(BinaryBitmap image,
                                               Map<DecodeHintType, ?> hints, boolean tryHarder) throws NotFoundException {
        BitMatrix matrixValue = image.getBlackMatrix();

        List<ResultPoint[]> patternPoints = collectPatterns(tryHarder,
                matrixValue);
        if (patternPoints.isEmpty()) {
            // rotate180 works in place, so the copy is turned and the matrix held by image keeps
            // its orientation.
            matrixValue = matrixValue.clone();
            matrixValue.rotate180();

            patternPoints = collectPatterns(tryHarder,
                    matrixValue);
        }

        // This is the matrix the points were found in, rotated when the second pass ran, so points
        // must be read against it.
        return new DetectionResult(matrixValue, patternPoints);
    }

    /**
     * <p>
     * Attempts to locate a pattern of bars in one row of a bit matrix.
     * </p>
     *
     * @param matrixValue   Matrix of bits.
     * @param startColumn   first column to begin
     * @param startRow      Row to search.
     * @param width         column at which the search ends
     * @param isBlackBar    colour of the pixels that are not counted in the first run
     * @param pattern       expected module widths
     * @param patternCounts buffer for the measured run lengths
     * @return start and end column of the pattern, or null if it was not found
     */
    private final static int[] findGuardPattern(final BitMatrix matrixValue,
                                                int startColumn, final int startRow, int width,
                                                boolean isBlackBar, final int[] pattern,
                                                final int[] patternCounts) {

        // The buffer is shared by every call of one vertex search, so runs from an earlier row
        // must be cleared.
        Arrays.fill(patternCounts, 0, patternCounts.length, 0);
        // step back over up to three set pixels left of the start
        for (int i = 0; matrixValue.get(startColumn, startRow)
                && startColumn > 0 && i++ < 3; startColumn--) {
        }

        int x = startColumn;
        int patternLength = pattern.length;
        int counterPosition = 0;

        // Runs alternate in colour. With isBlackBar false the first run counts set pixels.
        for (; x < width; x++) {
            final boolean isBlack = matrixValue.get(x, startRow);

            if (isBlack != isBlackBar) {
                patternCounts[counterPosition]++;
            } else {
                // A colour change after the last run closes a full window of runs to test.
                if (counterPosition == patternLength - 1) {
                    // the measured runs match the pattern closely enough
                    if (patternDeviation(patternCounts, pattern, 0.8f) < 0.42f) {
                        // The end is the first column past the pattern.
                        return new int[]{startColumn, x};
                    } else {
                        // No match, so the first two runs are dropped, one of each colour. The
                        // window still starts with the same colour, and the start moves past them;
                        // for example, runs of 5 and 2 move it seven columns right.
                        startColumn += (patternCounts[0] + patternCounts[1]);
                        System.arraycopy(patternCounts, 2, patternCounts, 0,
                                counterPosition - 1);
                        patternCounts[counterPosition - 1] = 0;
                        patternCounts[counterPosition] = 0;
                        counterPosition--;
                    }
                } else {
                    counterPosition++;
                }
                // The pixel that changed the colour opens the next run.
                patternCounts[counterPosition] = 1;
                isBlackBar = !isBlackBar;
            }
        }

        // the pattern may also end at the edge of the searched range
        if (counterPosition == patternLength - 1
                && patternDeviation(patternCounts, pattern, 0.8f) < 0.42f) {
            // Here the last run reaches the edge, so the end given is width - 1, the last column
            // searched, not one past it.
            return new int[]{startColumn, x - 1};
        }
        return null;
    }

    /**
     * Attempts to locate the four vertices of a pattern in a bit matrix.
     *
     * @return top left, top right, bottom left and bottom right vertex of the
     * pattern, all null if it was not found or is less than ten rows high.
     */
    private final static ResultPoint[] findVertexPattern(
            final BitMatrix matrixValue, final int height, final int width,
            int offsetRow, final int firstColumn, final int[] patternValues) {

        ResultPoint[] points = new ResultPoint[4];

        // There is one counter per module width, reused by every findGuardPattern call below.
        final int[] patternCounts = new int[patternValues.length];
        boolean is_barcode_detected = false;

        // step down five rows at a time until the pattern shows up
        for (; offsetRow < height; offsetRow += 5) {
            // Rows are tried five apart, and the walk back below recovers the exact top row.
            int[] guardFirstAndEnd = findGuardPattern(matrixValue, firstColumn,
                    offsetRow, width, false, patternValues, patternCounts);

            if (guardFirstAndEnd != null) {
                // walk back up to the first row that still holds the pattern
                while (offsetRow > 0) {
                    // Each row above is searched from firstColumn again. The first row without a
                    // match ends the walk, and offsetRow steps back onto the last match.
                    int[] guardAbove = findGuardPattern(matrixValue,
                            firstColumn, --offsetRow, width, false,
                            patternValues, patternCounts);
                    if (guardAbove == null) {
                        offsetRow++;
                        break;
                    }
                    guardFirstAndEnd = guardAbove;
                }
                points[0] = new ResultPoint(guardFirstAndEnd[0], offsetRow);
                points[1] = new ResultPoint(guardFirstAndEnd[1], offsetRow);
                is_barcode_detected = true;
                break;
            }
        }

        // When nothing was found, offsetRow is at least height, so the span is one row and the
        // check below keeps all points null.
        int endRow = offsetRow + 1;
        if (is_barcode_detected) {
            // follow the pattern downwards, giving up after more than 25 rows without a match
            int bideOffset = 0;
            // These are the columns of the last matching row, and each next row is searched from
            // its start column.
            int[] lastGuard = new int[]{(int) points[0].getX(),
                    (int) points[1].getX()};

            for (; endRow < height; endRow++) {
                int[] guardRightAndEnd = findGuardPattern(matrixValue,
                        lastGuard[0], endRow, width, false, patternValues,
                        patternCounts);

                // Both edges may shift by at most four columns from the last match. This keeps the
                // search on the same pattern while a slanted edge can still be followed.
                if (guardRightAndEnd != null
                        && Math.abs(lastGuard[0] - guardRightAndEnd[0]) < 5
                        && Math.abs(lastGuard[1] - guardRightAndEnd[1]) < 5) {
                    lastGuard = guardRightAndEnd;
                    bideOffset = 0;
                } else {
                    // bideOffset counts the misses since the last match, and the 27th miss in a
                    // row ends the search.
                    if (bideOffset > 25) {
                        break;
                    }
                    bideOffset++;
                }
            }
            // back to the last row that matched
            endRow -= bideOffset + 1;

            // endRow is now the last matching row. For example, a last match at row 100 and misses
            // at rows 101 to 127 leave the loop at 127 with bideOffset 26, and 127 - 27 = 100. The
            // same holds when the loop stops at height.
            points[2] = new ResultPoint(lastGuard[0], endRow);
            points[3] = new ResultPoint(lastGuard[1], endRow);

        }
        // Patterns spanning fewer than ten rows are dropped; a top at row 40 and a last match at
        // row 48 give 8.
        if (endRow - offsetRow < 10) {
            Arrays.fill(points, null);
        }

        return points;
    }

    /**
     * @param matrixValue matrix to search
     * @param startRow    row to begin the search
     * @param startColumn column to begin the search
     * @return eight vertices of both patterns, null where not found
     */
    private final static ResultPoint[] detectRowPatterns(
            BitMatrix matrixValue, int startRow, int startColumn) {

        final int height = matrixValue.getHeight();
        final int width = matrixValue.getWidth();

        // Slots are filled through the index maps: 0, 1, 4 and 5 from the first pattern, and 6, 2,
        // 7 and 3 from the second.
        ResultPoint[] validPoints = new ResultPoint[8];
        ResultPoint[] points = findVertexPattern(matrixValue, height, width,
                startRow, startColumn, topModuleSizes);
        copyPoints(validPoints, points, topIndexMap);

        // search the second pattern from the end of the first one
        if (validPoints[4] != null) {
            // The second pattern is searched only from the first one's top right column and top
            // row onward. Without a first match, both searches start at the same place.
            startColumn = (int) validPoints[4].getX();
            startRow = (int) validPoints[4].getY();
        }
        points = findVertexPattern(matrixValue, height, width,
                startRow, startColumn, bottomModuleSizes);
        copyPoints(validPoints, points, bottomIndexMap);

        return validPoints;
    }

    /**
     * <p>
     * Determines how closely a set of observed counts of runs of black/white
     * values matches a given target pattern. This is reported as the ratio of
     * the total variance from the expected pattern proportions across all
     * pattern elements, to the total of the observed counts.
     * </p>
     *
     * @param counters         observed counters
     * @param pattern          expected pattern
     * @param maxIndividuality The most any counter can differ before we give up
     * @return ratio of total variance between counters and pattern compared to
     * the total of the counters, or positive infinity if they do not match.
     */
    private static float patternDeviation(final int[] counters,
                                          final int[] pattern, final float maxIndividuality) {
        // counters and pattern must be the same length, since pattern is read by the length of
        // counters.
        int numCounters = counters.length;
        int total = 0;
        int patternLength = 0;
        for (int i = 0; i < numCounters; i++) {
            total += counters[i];
            patternLength += pattern[i];
        }
        if (total < patternLength) {
            // fewer pixels than modules in the pattern
            return Float.POSITIVE_INFINITY;
        }
        // For topModuleSizes with 17 modules, runs of 16, 2, 2, 2, 2, 2, 2 and 6 total 34. That
        // gives a unit of 2.0, every run is exact, and the result is 0.
        float unitBarWidth = (float) total / patternLength;
        float totalVariance = 0.0f;
        // With maxIndividuality 0.8 and a unit of 2.0, a run may be off by at most 1.6 pixels
        // before the match fails.
        float scaledUnitBarWidth = unitBarWidth
                * maxIndividuality;
        for (int x = 0; x < numCounters; x++) {
            int counter = counters[x];
            float scaledPattern = pattern[x] * unitBarWidth;
            // terminate as soon as err above threshold is found
            float variance = counter > scaledPattern ? counter - scaledPattern
                    : scaledPattern - counter;
            if (variance > scaledUnitBarWidth) {
                return Float.POSITIVE_INFINITY;
            }
            totalVariance += variance;
        }
        // This is the mean deviation per pixel. For example, two runs off by 1 out of 34 pixels
        // give about 0.06, below the 0.42 that findGuardPattern accepts.
        return totalVariance / total;

    }
}
