package kotlin.i.b;

/**
 * Carries six parameter types and result R, with no method here.
 */
public interface t<P1, P2, P3, P4, P5, P6, R> extends kotlin.c_2<R> {}
