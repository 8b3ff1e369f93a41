/*
 * Base class for ZXing one-dimensional readers that work on groups of four bar and space runs. It
 * owns scratch arrays sized from the four counts: eight edges, four weights and ratios, and four
 * low and four high indices. Subclasses reach these through final getters and reuse them instead
 * of allocating new ones. Static helpers check finder-like proportions, pick the first pattern
 * within variance, and adjust a count chosen by its weight.
 */
package app.pattern;

import com.google.zxing.oned.OneDReader;

import com.google.zxing.NotFoundException;

public abstract class PatternDetector extends OneDReader {

    private final int[] counts = new int[4];
    private final int[] edges = new int[counts.length * 2];

    private final float[] weights = new float[counts.length];
    private final float[] ratios = new float[weights.length];

    private final int[] lowIndices = new int[edges.length / 2];
    private final int[] highIndices = new int[edges.length / 2];

    protected PatternDetector() {
    }

    /**
     * Ties keep the earliest index because only a strictly smaller weight moves it; for example,
     * weights {0.3, 0.1, 0.1, 0.5} decrement counts[1]. The loop length comes from counts, so
     * weights must be at least as long.
     */
    protected static void decrementMin(int[] counts, float[] weights) {
        int minIdx = 0;
        float min = weights[0];
        for (int i = 1; i < counts.length; i++) {
            float e = weights[i];
            if (e < min) {
                min = e;
                minIdx = i;
            }
        }
        counts[minIdx]--;
    }

    /**
     * Mirror of decrementMin: the earliest largest weight wins, so weights {0.5, 0.2, 0.5, 0.1}
     * increment counts[0].
     */
    protected static void incrementMax(int[] counts, float[] weights) {
        int maxIdx = 0;
        float max = weights[0];
        for (int i = 1; i < counts.length; i++) {
            float e = weights[i];
            if (e > max) {
                max = e;
                maxIdx = i;
            }
        }
        counts[maxIdx]++;
    }

    /**
     * Checks that the first two counts make up between 19/24 and 25/28 of the total
     * and that no count is ten or more times another.
     *
     * @param counts the counts to check
     * @return true if the counts match
     */
    protected static boolean isFinderRatio(int[] counts) {

        int total = counts[0] + counts[1];
        float ratios = (float) total / (total + counts[2] + counts[3]);
        // Example: counts {4, 4, 1, 1} give 8/10 = 0.8, which is in range, and the max of 4 is
        // below the min of 1 times 10, so the result is true.
        if (ratios >= 0.79166668f && ratios <= 0.89285713f) {

            // Check that the counts are not too far apart
            int max = Integer.MIN_VALUE;
            int min = Integer.MAX_VALUE;
            for (int element : counts) {
                if (element > max) {
                    max = element;
                }
                if (element < min) {
                    min = element;
                }
            }

            if (max < min * 10) {
                return true;
            }
        }
        return false;
    }

    protected static int findBestPattern(int[] counts, int[][] patterns) throws NotFoundException {
        // Return the first pattern that matches closely enough
        for (int i = 0; i < patterns.length; i++) {
            int[] pattern = patterns[i];
            // Each element may deviate up to 0.45 and the total variance must stay under 0.2; the
            // earliest passing pattern wins, even if a later one is closer.
            float variatio = OneDReader.patternMatchVariance(counts, pattern, 0.45f);
            if (variatio < 0.2f) {
                return i;
            }
        }
        throw NotFoundException.getNotFoundInstance();
    }

    protected final int[] getEdges() {
        return edges;
    }

    protected final int[] getCounts() {
        return counts;
    }

    protected final int[] getHighIndices() {
        return highIndices;
    }

    protected final float[] getRatios() {
        return ratios;
    }

    protected final int[] getLowIndices() {
        return lowIndices;
    }

    protected final float[] getWeights() {
        return weights;
    }
}
