package kotlin.j;

/**
 * Public entry points, where each method only forwards to the same-named method in f.
 */
public final class d_2 extends f {
   public static int a(int firstValue, int secondValue) {
      return f.a(firstValue, secondValue);
   }

   public static long b(long firstValue, long secondValue) {
      return f.b(firstValue, secondValue);
   }

   public static int c(int firstValue, int secondValue) {
      return f.c(firstValue, secondValue);
   }

   public static long d(long firstValue, long secondValue) {
      return f.d(firstValue, secondValue);
   }

   public static a_2 e(int from, int to) {
      return f.e(from, to);
   }
}
