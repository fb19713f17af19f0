/*
 * Yields ints from first onward by step and stops once it has returned finalElement; the
 * constructor decides emptiness by comparing first and last in the step's direction.
 */
package kotlin.ranges;

import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;

public final class IntProgressionIterator extends IntIterator {
   private final int step;
   private final int finalElement;
   // whether a value remains
   private boolean hasNext;
   // next value to return
   private int next;

   public IntProgressionIterator(int first, int last, int step) {
      this.step = step;
      this.finalElement = last;
      this.hasNext = step > 0 ? first <= last : first >= last;
      // An empty range parks next on finalElement, so nextInt reaches the throw.
      this.next = this.hasNext ? first : this.finalElement;
   }

   @Override
   public boolean hasNext() {
      return this.hasNext;
   }

   @Override
   public int nextInt() {
      int value = this.next;
      // Returning last ends the run: 1 to 5 by 2 yields 1, 3, 5.
      if (value == this.finalElement) {
         if (!this.hasNext) {
            throw new NoSuchElementException();
         }

         this.hasNext = false;
      } else {
         this.next += this.step;
      }

      return value;
   }
}
