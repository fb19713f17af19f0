/*
 * Stand-in for an R8-renamed Kotlin marker interface of functions with result R.
 */
package kotlin;

public interface c_2<R> {}
