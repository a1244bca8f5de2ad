/*
 * Finds the last value that a stepped integer progression actually reaches, in int and long forms.
 * It does this by moving end back to the nearest value that is congruent to start modulo the step.
 * A zero step throws IllegalArgumentException, and a range that is already past end returns end
 * unchanged.
 */
package app.util.exceptions;

public abstract class ProgressionUtils {
    // Last value reached when stepping from start towards end by step.
    public static final int lastElement(int start, int end, int step) {
        if (step > 0) {
            if (start < end) {
                // Example: start 0, end 10, step 3 gives (10 − 0) mod 3 = 1, so the result is 9.
                return end - differenceModulo(end, start, step);
            }
            return end;
        } else if (step >= 0) {
            throw new IllegalArgumentException("Step is zero.");
        } else {
            if (start > end) {
                // Example: start 10, end 0, step -3 gives (10 − 0) mod 3 = 1, so the result is 1.
                return end + differenceModulo(start, end, -step);
            }
            return end;
        }
    }

    public static final long lastElementLong(long start, long end, long step) {
        if (step > 0) {
            if (start < end) {
                return end - differenceModuloLong(end, start, step);
            }
            return end;
        } else if (step >= 0) {
            throw new IllegalArgumentException("Step is zero.");
        } else {
            if (start > end) {
                return end + differenceModuloLong(start, end, -step);
            }
            return end;
        }
    }

    private static final int differenceModulo(int a, int b, int c) {
        // Each operand is reduced first, so the subtraction stays within (-c, c) and cannot
        // overflow.
        return mod(mod(a, c) - mod(b, c), c);
    }

    private static final long differenceModuloLong(long a, long b, long c) {
        return modLong(modLong(a, c) - modLong(b, c), c);
    }

    private static final int mod(int a, int b) {
        int mod = a % b;
        // Java's % takes the sign of the dividend, so a negative remainder is shifted into [0, b):
        // for example, -7 % 3 = -1 becomes 2.
        return mod >= 0 ? mod : mod + b;
    }

    private static final long modLong(long a, long b) {
        long mod = a % b;
        return mod >= 0 ? mod : mod + b;
    }
}
