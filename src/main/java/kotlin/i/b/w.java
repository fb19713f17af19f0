package kotlin.i.b;

/**
 * Carries nine parameter types and result R, with no method here.
 */
public interface w<P1, P2, P3, P4, P5, P6, P7, P8, P9, R> extends kotlin.c_2<R> {}
