/*
 * Scores a QR code module matrix from ZXing with penalty rules, where cells equal to 1 are dark.
 * totalPenalty sums only the row and column run scores, while blockPenalty, finderPenalty and
 * balancePenalty are separate package-level scores a caller can add. isMaskBitSet tells whether a
 * mask pattern numbered 0 to 7 applies at a given position.
 */
package app.qrcode;

import com.google.zxing.qrcode.encoder.ByteMatrix;

final class MaskPenalty {
    /**
     * Scores runs of five or more equal modules along rows when isHorizontal is true, else along
     * columns: each such run adds 3 plus one per module past five, so a run of 7 adds 5.
     */
    private static int runPenalty(ByteMatrix matrix, boolean isHorizontal) {
        int majorMax = isHorizontal ? matrix.getHeight() : matrix.getWidth();
        int minorMax = isHorizontal ? matrix.getWidth() : matrix.getHeight();
        byte[][] array = matrix.getArray();
        int penalty = 0;

        for (int i = 0; i < majorMax; ++i) {
            int sameCount = 0;
            // Starts at -1 so the first module of each line begins a new run when cells hold 0 or
            // 1.
            byte prevValue = -1;

            for (int j = 0; j < minorMax; ++j) {
                byte value = isHorizontal ? array[i][j] : array[j][i];
                if (value == prevValue) {
                    ++sameCount;
                } else {
                    if (sameCount >= 5) {
                        penalty += 3 + (sameCount - 5);
                    }

                    sameCount = 1;
                    prevValue = value;
                }
            }

            // A run that reaches the end of the line is never closed by a change of value, so it
            // is scored here.
            if (sameCount >= 5) {
                penalty += 3 + (sameCount - 5);
            }
        }

        return penalty;
    }

    /**
     * Counts every 2 by 2 square whose four modules are equal, each worth 3; squares overlap, so a
     * uniform 3 by 3 area has four of them and scores 12.
     */
    static int blockPenalty(ByteMatrix matrix) {
        byte[][] array = matrix.getArray();
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int penalty = 0;

        for (int y = 0; y < height - 1; ++y) {
            byte[] curRow = array[y];

            for (int x = 0; x < width - 1; ++x) {
                byte value = curRow[x];
                if (value == curRow[x + 1] && value == array[y + 1][x] && value == array[y + 1][x + 1]) {
                    ++penalty;
                }
            }
        }

        return penalty * 3;
    }

    /**
     * Looks for the dark, light, three dark, light, dark sequence in both directions with four
     * light modules on at least one side, adding 40 per hit.
     */
    static int finderPenalty(ByteMatrix matrix) {
        byte[][] array = matrix.getArray();
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int penalty = 0;

        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                byte[] curRow = array[y];
                if (x + 6 < width
                        && curRow[x] == 1
                        && curRow[x + 1] == 0
                        && curRow[x + 2] == 1
                        && curRow[x + 3] == 1
                        && curRow[x + 4] == 1
                        && curRow[x + 5] == 0
                        && curRow[x + 6] == 1
                        && (isRangeClear(curRow, x - 4, x) || isRangeClear(curRow, x + 7, x + 11))) {
                    ++penalty;
                }

                if (y + 6 < height
                        && array[y][x] == 1
                        && array[y + 1][x] == 0
                        && array[y + 2][x] == 1
                        && array[y + 3][x] == 1
                        && array[y + 4][x] == 1
                        && array[y + 5][x] == 0
                        && array[y + 6][x] == 1
                        && (isColumnRangeClear(array, x, y - 4, y) || isColumnRangeClear(array, x, y + 7, y + 11))) {
                    ++penalty;
                }
            }
        }

        return penalty * 40;
    }

    static int balancePenalty(ByteMatrix matrix) {
        byte[][] array = matrix.getArray();
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int blackCount = 0;

        for (int i = 0; i < height; ++i) {
            byte[] curRow = array[i];

            for (int j = 0; j < width; ++j) {
                if (curRow[j] == 1) {
                    ++blackCount;
                }
            }
        }

        int matrixCount = matrix.getHeight() * matrix.getWidth();
        // Scores how far the dark share is from half, in whole steps of 10 percent, each worth 10;
        // for 441 modules with 250 dark, the gap is 59, then 590 divided by 441 gives 1, so the
        // result is 10.
        return Math.abs((blackCount << 1) - matrixCount) * 10 / matrixCount * 10;
    }

    /**
     * Returns true where the chosen mask's formula is zero at (x, y); for pattern 3 at x 1 and y 2
     * the sum 3 is divisible by 3, so it returns true. Numbers outside 0 to 7 throw.
     */
    static boolean isMaskBitSet(int maskPattern, int x, int y) {
        int result;

        switch (maskPattern) {
            case 0:
                result = (y + x) & 1;
                break;
            case 1:
                result = y & 1;
                break;
            case 2:
                result = x % 3;
                break;
            case 3:
                result = (y + x) % 3;
                break;
            case 4:
                // Uses whole-number halves of y and thirds of x, so the pattern changes in blocks
                // of 2 rows by 3 columns.
                result = ((y /= 2) + (x /= 3)) & 1;
                break;
            case 5:
                result = ((y *= x) & 1) + y % 3;
                break;
            case 6:
                result = ((y *= x) & 1) + y % 3;
                result &= 1;
                break;
            case 7:
                // Addition binds tighter than the bitwise and, so the first term is the parity of
                // y plus x.
                result = (y + x & 1) + y * x % 3;
                result &= 1;
                break;
            default:
                throw new IllegalArgumentException("Invalid mask pattern: " + maskPattern);
        }

        return result == 0;
    }

    /**
     * Clamps from and to into the row before scanning, so indices outside the array are treated as
     * light instead of throwing.
     */
    private static boolean isRangeClear(byte[] bits, int from, int to) {
        from = Math.max(from, 0);
        to = Math.min(to, bits.length);

        for (int i = from; i < to; ++i) {
            if (bits[i] == 1) {
                return false;
            }
        }

        return true;
    }

    /**
     * Same clamping as isRangeClear, over rows of one column, bounded by the number of rows.
     */
    private static boolean isColumnRangeClear(byte[][] array, int columnNum, int from, int to) {
        from = Math.max(from, 0);
        to = Math.min(to, array.length);

        for (int i = from; i < to; ++i) {
            if (array[i][columnNum] == 1) {
                return false;
            }
        }

        return true;
    }

    /**
     * Adds only the row and column run scores; the other penalty methods are not included in this
     * sum.
     */
    static int totalPenalty(ByteMatrix matrix) {
        return runPenalty(matrix, true) + runPenalty(matrix, false);
    }
}
