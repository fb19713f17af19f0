package kotlin.j;

class f extends e_2 {
   // larger of the two values
   public static int a(int firstValue, int secondValue) {
      // On a tie firstValue is returned, and b() does the same for long.
      return firstValue >= secondValue ? firstValue : secondValue;
   }

   public static long b(long firstValue, long secondValue) {
      return firstValue >= secondValue ? firstValue : secondValue;
   }

   // smaller of the two values
   public static int c(int firstValue, int secondValue) {
      // On a tie firstValue is returned, and d() does the same for long.
      return firstValue <= secondValue ? firstValue : secondValue;
   }

   public static long d(long firstValue, long secondValue) {
      return firstValue <= secondValue ? firstValue : secondValue;
   }

   // descending progression from 'from' to 'to' with step -1
   public static a_2 e(int from, int to) {
      return a_2.g.a(from, to, -1);
   }
}
