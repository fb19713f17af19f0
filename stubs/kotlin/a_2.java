/*
 * Stand-in for an R8-renamed Kotlin helper: adds the second throwable as suppressed to the first.
 */
package kotlin;

public final class a_2 {
	public static void a(Throwable first, Throwable second) {
		if (first != second) first.addSuppressed(second);
	}
}
