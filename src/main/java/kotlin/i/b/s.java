package kotlin.i.b;

/**
 * Carries five parameter types and result R, with no method here.
 */
public interface s<P1, P2, P3, P4, P5, R> extends kotlin.c_2<R> {}
