/*
 * Marker interface extending kotlin.Function with only result type R; declares no methods.
 */
package kotlin.jvm.functions;

public interface Function0<R> extends kotlin.Function<R> {}
