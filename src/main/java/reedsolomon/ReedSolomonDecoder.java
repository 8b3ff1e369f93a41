/*
 * Corrects a received Reed-Solomon codeword in place over GenericGF.FIELD, handling both unknown
 * errors and erasures at given positions. decode first computes syndromes and folds the erasure
 * positions into them. It then runs runEuclidean on x^twoS and the syndrome polynomial to get a
 * locator and an evaluator, finds the locator's roots with findErrorLocations, gets the magnitudes
 * with computeErrorValues, and subtracts them from the received symbols. Any stage that cannot
 * finish throws ReedSolomonException.
 */
package reedsolomon;

import barcode.ReedSolomonException;

public final class ReedSolomonDecoder {
    /**
     * All arithmetic goes through this field, and its size bounds the root search in
     * findErrorLocations.
     */
    private final GenericGF decode = GenericGF.FIELD;

    /**
     * Tries every nonzero field element from 1 to size-1 as a root and stops once degree-many
     * roots are found; each root's inverse is stored as a location. The method throws if fewer
     * roots turn up, for example a degree-3 locator with only two roots, or a repeated root caused
     * by a duplicate erasure position.
     */
    private int[] findErrorLocations(GenericGFPoly errorLocator) throws ReedSolomonException {
        int numErrors = errorLocator.getDegree();
        int[] result = new int[numErrors];
        int errorCount = 0;
        for (int candidate = 1;
             candidate < this.decode.getSize() && errorCount < numErrors;
             candidate++) {
            if (errorLocator.evaluateAt(candidate) == 0) {
                result[errorCount] = this.decode.inverse(candidate);
                errorCount++;
            }
        }
        if (errorCount != numErrors) {
            throw ReedSolomonException.create();
        }
        return result;
    }

    /**
     * Each value is the negated evaluator at the location's inverse, computed with
     * addOrSubtract(0, ...), multiplied by the inverse of the formal derivative at that same
     * point.
     */
    private int[] computeErrorValues(GenericGFPoly errorEvaluator, GenericGFPoly errorLocator, int[] errorLocations) {
        int degree = errorLocator.getDegree();
        int[] derivativeCoefficients = new int[degree];
        // The coefficient for degree i-1 is multiply(i, coefficient i), placed at index degree-i
        // so the array runs from highest degree down. For example, with degree 3, i=1 fills index
        // 2 (the constant term) and i=3 fills index 0.
        for (int i = 1; i <= degree; i++) {
            derivativeCoefficients[degree - i] = this.decode.multiply(i, errorLocator.getCoefficient(i));
        }
        GenericGFPoly formalDerivative = new GenericGFPoly(this.decode, derivativeCoefficients);
        int length = errorLocations.length;
        int[] result = new int[length];
        for (int i = 0; i < length; i++) {
            int xiInverse = this.decode.inverse(errorLocations[i]);
            int numerator = this.decode.addOrSubtract(0, errorEvaluator.evaluateAt(xiInverse));
            int denominatorInverse = this.decode.inverse(formalDerivative.evaluateAt(xiInverse));
            result[i] = this.decode.multiply(numerator, denominatorInverse);
        }
        return result;
    }

    /**
     * Extended Euclid on two polynomials. It tracks sigma alongside the remainders and stops once
     * a remainder's degree falls below degreeLimit/2. It returns {sigma, remainder}, both scaled
     * so that sigma's constant term is 1.
     */
    private GenericGFPoly[] runEuclidean(GenericGFPoly remainder, GenericGFPoly lastRemainder, int degreeLimit) throws ReedSolomonException {
        // Puts the higher-degree polynomial in remainder, so the swap at the top of the loop makes
        // it the dividend in lastRemainder.
        if (remainder.getDegree() < lastRemainder.getDegree()) {
            GenericGFPoly temp = lastRemainder;
            lastRemainder = remainder;
            remainder = temp;
        }
        GenericGFPoly sigma = this.decode.zero();
        GenericGFPoly nextSigma = this.decode.one();
        while (true) {
            GenericGFPoly temp = lastRemainder;
            lastRemainder = remainder;
            remainder = temp;
            GenericGFPoly lastSigma = sigma;
            sigma = nextSigma;
            // The loop continues while the remainder is still too large. For example, twoS=8 with
            // no erasures gives a limit of 8, so division continues while the remainder's degree
            // is 4 or more.
            if (remainder.getDegree() >= degreeLimit / 2) {
                // A zero remainder still at or above half the limit cannot be divided further, so
                // decoding fails.
                if (remainder.isZero()) {
                    throw ReedSolomonException.create();
                }
                GenericGFPoly quotient = this.decode.zero();
                int leadingCoefficient = remainder.getCoefficient(remainder.getDegree());
                int inverseLeading = this.decode.inverse(leadingCoefficient);

                // Long division: each pass cancels lastRemainder's leading term and adds that term
                // to the quotient; what is left becomes the next remainder after the swap.
                while (lastRemainder.getDegree() >= remainder.getDegree() && !lastRemainder.isZero()) {
                    int degreeDiff = lastRemainder.getDegree() - remainder.getDegree();
                    int coefficient = this.decode.multiply(lastRemainder.getCoefficient(lastRemainder.getDegree()), inverseLeading);
                    quotient = quotient.add(this.decode.buildMonomial(degreeDiff, coefficient));
                    GenericGFPoly subtractPoly = remainder.multiplyByMonomial(degreeDiff, coefficient);
                    lastRemainder = lastRemainder.addOrSubtract(subtractPoly);
                }
                // The next locator is built from the quotient, the current sigma and the previous
                // sigma, the same way the remainders advance.
                nextSigma = quotient.multiply(sigma).addOrSubtract(lastSigma).trimLeadingZeros();
            } else {
                // Dividing by sigma's constant term makes the locator's constant 1; a zero
                // constant cannot be normalised, so decoding fails.
                int constant = sigma.getCoefficient(0);
                if (constant == 0) {
                    throw ReedSolomonException.create();
                }
                int inverseConstant = this.decode.inverse(constant);
                return new GenericGFPoly[]{sigma.scale(inverseConstant), remainder.scale(inverseConstant)};
            }
        }
    }

    /**
     * received is corrected in place, twoS is the number of syndromes, and erasures holds indexes
     * into received, or null for none. The return value counts corrected positions, erasures
     * included. It is 0 when every syndrome is zero, and received is then left untouched; twoS of
     * 0 also returns 0.
     */
    public int decode(int[] received, int twoS, int[] erasures) throws ReedSolomonException {
        GenericGFPoly receivedPoly = new GenericGFPoly(this.decode, received);
        int[] syndromeCoefficients = new int[twoS];
        boolean nonZeroFound = false;

        // The syndrome at exp(j) is stored at index twoS-j, so index 0 holds the highest j.
        for (int j = twoS; j > 0; j--) {
            int value = receivedPoly.evaluateAt(this.decode.exp(j));
            syndromeCoefficients[twoS - j] = value;
            if (value != 0) {
                nonZeroFound = true;
            }
        }
        if (!nonZeroFound) {
            return 0;
        }

        GenericGFPoly erasureLocator = this.decode.one();
        if (erasures != null) {
            // Each position adds one factor; a position listed twice adds a repeated root, which
            // findErrorLocations cannot count twice, so decoding then throws.
            for (int position : erasures) {
                // Positions count from the front while powers count from the back. For example,
                // with 10 symbols, position 0 maps to exp(9) and position 9 to exp(0).
                int c = this.decode.exp(received.length - 1 - position);
                GenericGFPoly poly = new GenericGFPoly(this.decode, new int[]{this.decode.addOrSubtract(0, c), 1});
                erasureLocator = erasureLocator.multiply(poly);
            }
        }

        GenericGFPoly syndromePoly = new GenericGFPoly(this.decode, syndromeCoefficients);
        int numErasures = erasureLocator.getDegree();
        if (numErasures > 0) {
            // Folds the erasures into the syndromes: syndromePoly * erasureLocator mod x^twoS.
            GenericGFPoly product = syndromePoly.multiply(erasureLocator);
            int[] modified = new int[twoS];
            for (int i = 0; i < twoS && i <= product.getDegree(); i++) {
                modified[twoS - 1 - i] = product.getCoefficient(i);
            }
            syndromePoly = new GenericGFPoly(this.decode, modified);
        }
        // The limit grows with the erasure count, because each erasure uses one syndrome where an
        // unknown error uses two.
        GenericGFPoly[] sigmaOmega = runEuclidean(this.decode.buildMonomial(twoS, 1), syndromePoly, twoS + numErasures);
        // Multiplying in the erasure locator lets the same root search return erasure positions
        // along with the errors that were found.
        GenericGFPoly errorLocator = sigmaOmega[0].multiply(erasureLocator);
        GenericGFPoly errorEvaluator = sigmaOmega[1];
        int[] errorLocations = findErrorLocations(errorLocator);
        int[] errorValues = computeErrorValues(errorEvaluator, errorLocator, errorLocations);

        for (int i = 0; i < errorLocations.length; i++) {
            // Maps a location back to an array index with received.length-1-log; a negative index
            // means the location lies outside the codeword, so decoding fails.
            int position = received.length - 1 - this.decode.log(errorLocations[i]);
            if (position < 0) {
                throw ReedSolomonException.create();
            }
            // Subtracts the error value from the stored symbol in place.
            received[position] = this.decode.addOrSubtract(received[position], errorValues[i]);
        }
        return errorLocations.length;
    }
}
