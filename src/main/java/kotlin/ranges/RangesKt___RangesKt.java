package kotlin.ranges;

class RangesKt___RangesKt extends RangesKt__RangesKt {
   // larger of the two values
   public static int coerceAtLeast(int firstValue, int secondValue) {
      // On a tie firstValue is returned, and the long form does the same.
      return firstValue >= secondValue ? firstValue : secondValue;
   }

   public static long coerceAtLeast(long firstValue, long secondValue) {
      return firstValue >= secondValue ? firstValue : secondValue;
   }

   // smaller of the two values
   public static int coerceAtMost(int firstValue, int secondValue) {
      // On a tie firstValue is returned, and the long form does the same.
      return firstValue <= secondValue ? firstValue : secondValue;
   }

   public static long coerceAtMost(long firstValue, long secondValue) {
      return firstValue <= secondValue ? firstValue : secondValue;
   }

   // descending progression from 'from' to 'to' with step -1
   public static IntProgression downTo(int from, int to) {
      return IntProgression.Companion.fromClosedRange(from, to, -1);
   }
}
