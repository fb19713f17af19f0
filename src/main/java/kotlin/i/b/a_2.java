package kotlin.i.b;

/**
 * Carries only the result type R and adds no parameter types.
 */
public interface a_2<R> extends kotlin.c_2<R> {}
