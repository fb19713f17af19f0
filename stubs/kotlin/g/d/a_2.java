/*
 * Stand-in for an R8-renamed Kotlin platform helper: b() gives the default Random.
 */
package kotlin.g.d;

import kotlin.random.Random;

public class a_2 {
	public Random b() {
		return new kotlin.random.c.a_2();
	}
}
