package kotlin.h;

import java.io.Closeable;
import java.io.IOException;

public final class a_2 {
   
   // with a cause given, an exception from close() is handed to kotlin.a_2.a together with it instead of being thrown
   public static final void a(Closeable closeable, Throwable cause) throws IOException {
      // A null closeable is skipped, and with no cause a close() failure is thrown unchanged.
      if (closeable != null) {
         if (cause == null) {
            closeable.close();
         } else {
            try {
               closeable.close();
            } catch (Throwable closeException) {
               kotlin.a_2.a(cause, closeException);
            }
         }
      }
   }
}
