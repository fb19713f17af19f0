package kotlin.io;

import java.io.Closeable;
import java.io.IOException;

public final class CloseableKt {
   
   // with a cause given, an exception from close() is added to it as suppressed instead of being thrown
   public static final void closeFinally(Closeable closeable, Throwable cause) throws IOException {
      // A null closeable is skipped, and with no cause a close() failure is thrown unchanged.
      if (closeable != null) {
         if (cause == null) {
            closeable.close();
         } else {
            try {
               closeable.close();
            } catch (Throwable closeException) {
               kotlin.ExceptionsKt.addSuppressed(cause, closeException);
            }
         }
      }
   }
}
