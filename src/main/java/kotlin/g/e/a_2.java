package kotlin.g.e;

import kotlin.random.Random;

public class a_2 extends kotlin.g.d.a_2 {
	
	// true when the SDK level is unknown or at least the given one
	private final boolean c(int expectedSdkVersion) {
	    Integer sdkInt = a_3.b;
	    return sdkInt == null || sdkInt >= expectedSdkVersion;
	}

	@Override
	public Random b() {
	    // At SDK 34 or above, or when the level is unknown, kotlin.random.c.a_2 is used; otherwise
	    // the superclass decides.
	    if (c(34)) {
	        return new kotlin.random.c.a_2();
	    }
	        
	    return super.b();
	}
	
	// Android SDK level read by reflection; null when it cannot be read or is not positive
	private static final class a_3 {
	    public static final a_3 a = new a_3();
	    
	    public static final Integer b;
	    
	    static {
	        Integer value = null;
	        try {
	            // Reflection lets this load without Android classes, and any failure leaves the
	            // value null.
	            Class<?> versionClass = Class.forName("android.os.Build$VERSION");
	            Object sdkIntValue = versionClass.getField("SDK_INT").get(null);
	            
	            if (sdkIntValue instanceof Integer) {
	                value = (Integer) sdkIntValue;
	            }
	        } catch (Throwable e) {
	        }
	         
	        // A zero or negative reading is treated as unknown, which c() counts as new enough.
	        if (value == null || (!(value > 0))) {
	            value = null;
	        }
	         
	        b = value;
	    }
	}
}
