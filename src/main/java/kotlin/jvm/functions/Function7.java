/*
 * Marker for a function type with parameter types P1 to P7 and result R; no methods declared.
 */
package kotlin.jvm.functions;

public interface Function7<P1, P2, P3, P4, P5, P6, P7, R> extends kotlin.Function<R> {}
