package kotlin.i.b;

public interface r<P1, P2, P3, P4, R> extends kotlin.c_2<R> {}
