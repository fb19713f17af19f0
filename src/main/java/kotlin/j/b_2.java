package kotlin.j;

import java.util.NoSuchElementException;

import kotlin.collections.w;

public final class b_2 extends w {
   // step
   private final int g;
   // last value
   private final int h;
   // whether a value remains
   private boolean i;
   // next value to return
   private int j;

   public b_2(int first, int last, int step) {
      this.g = step;
      this.h = last;
      // It is empty when first is already past last in the step's direction, e.g. 5, 3 with step
      // 1.
      this.i = step > 0 ? first <= last : first >= last;
      this.j = this.i ? first : this.h;
   }

   @Override
   public boolean hasNext() {
      return this.i;
   }

   @Override
   public int b() {
      int value = this.j;
      // This ends only on hitting last exactly, so last must be first plus whole steps; an empty
      // one throws at once.
      if (value == this.h) {
         if (!this.i) {
            throw new NoSuchElementException();
         }

         this.i = false;
      } else {
         this.j += this.g;
      }

      return value;
   }
}
