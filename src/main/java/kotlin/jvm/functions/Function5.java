/*
 * Marker for a function type with parameter types P1 to P5 and result R; no methods declared.
 */
package kotlin.jvm.functions;

public interface Function5<P1, P2, P3, P4, P5, R> extends kotlin.Function<R> {}
