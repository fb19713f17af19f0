/*
 * Clamping helpers and descending ranges. coerceAtLeast returns the larger of its two arguments
 * and coerceAtMost the smaller, for both int and long, with firstValue winning a tie. downTo
 * builds an int progression running from 'from' down to 'to' in steps of -1.
 */
package kotlin.ranges;

/**
 * Public entry points, where each method only forwards to the same-named method in RangesKt___RangesKt.
 */
public final class RangesKt extends RangesKt___RangesKt {
   public static int coerceAtLeast(int firstValue, int secondValue) {
      return RangesKt___RangesKt.coerceAtLeast(firstValue, secondValue);
   }

   public static long coerceAtLeast(long firstValue, long secondValue) {
      return RangesKt___RangesKt.coerceAtLeast(firstValue, secondValue);
   }

   public static int coerceAtMost(int firstValue, int secondValue) {
      return RangesKt___RangesKt.coerceAtMost(firstValue, secondValue);
   }

   public static long coerceAtMost(long firstValue, long secondValue) {
      return RangesKt___RangesKt.coerceAtMost(firstValue, secondValue);
   }

   public static IntProgression downTo(int from, int to) {
      return RangesKt___RangesKt.downTo(from, to);
   }
}
