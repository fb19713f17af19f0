package kotlin.i.b;

/**
 * One parameter: g() takes a P1 value and returns R.
 */
public interface l<P1, R> extends kotlin.c_2<R> {
  R g(P1 p1);
}
