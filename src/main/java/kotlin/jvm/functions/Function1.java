package kotlin.jvm.functions;

/**
 * One parameter: invoke() takes a P1 value and returns R.
 */
public interface Function1<P1, R> extends kotlin.Function<R> {
  R invoke(P1 p1);
}
