package kotlin.i.b;

/**
 * Carries three parameter types and result R, with no method here.
 */
public interface q<P1, P2, P3, R> extends kotlin.c_2<R> {}
