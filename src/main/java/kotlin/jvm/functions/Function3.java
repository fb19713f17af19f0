/*
 * Marker for a function type with parameter types P1 to P3 and result R; no methods declared.
 */
package kotlin.jvm.functions;

public interface Function3<P1, P2, P3, R> extends kotlin.Function<R> {}
