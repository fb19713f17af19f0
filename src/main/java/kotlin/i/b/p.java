package kotlin.i.b;

/**
 * Two parameters: c() takes P1 and P2 values and returns R.
 */
public interface p<P1, P2, R> extends kotlin.c_2<R> {
  R c(P1 p1, P2 p2);
}
