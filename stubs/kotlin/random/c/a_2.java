/*
 * Stand-in for an R8-renamed Kotlin Random backed by java.util.concurrent.ThreadLocalRandom.
 */
package kotlin.random.c;

import java.util.concurrent.ThreadLocalRandom;

import kotlin.random.Random;

public final class a_2 extends Random {
	@Override
	public int nextBits(int bitCount) {
		return bitCount == 0 ? 0 : ThreadLocalRandom.current().nextInt() >>> (32 - bitCount);
	}
}
