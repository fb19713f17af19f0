/*
 * Stand-in for an R8-renamed Kotlin iterator over ints: next() returns b().
 */
package kotlin.collections;

import java.util.Iterator;

public abstract class w implements Iterator<Integer> {
	@Override
	public final Integer next() {
		return b();
	}

	public abstract int b();
}
