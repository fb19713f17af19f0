/*
 * Stand-in for an R8-renamed Kotlin int progression: first to last by step, iterated by b_2.
 */
package kotlin.j;

import java.util.Iterator;

public class a_2 implements Iterable<Integer> {
	public static final Factory g = new Factory();

	private final int first, last, step;

	a_2(int first, int last, int step) {
		this.first = first;
		this.last = last;
		this.step = step;
	}

	@Override
	public Iterator<Integer> iterator() {
		return new b_2(first, last, step);
	}

	public static final class Factory {
		public a_2 a(int first, int last, int step) {
			return new a_2(first, last, step);
		}
	}
}
