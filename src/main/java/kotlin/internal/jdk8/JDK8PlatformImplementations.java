package kotlin.internal.jdk8;

import kotlin.internal.jdk7.JDK7PlatformImplementations;
import kotlin.random.Random;
import kotlin.random.jdk8.PlatformThreadLocalRandom;

public class JDK8PlatformImplementations extends JDK7PlatformImplementations {
	
	// true when the SDK level is unknown or at least the given one
	private final boolean sdkIsNullOrAtLeast(int expectedSdkVersion) {
	    Integer sdkInt = ReflectSdkVersion.sdkVersion;
	    return sdkInt == null || sdkInt >= expectedSdkVersion;
	}

	@Override
	public Random defaultPlatformRandom() {
	    // At SDK 34 or above, or when the level is unknown, PlatformThreadLocalRandom is used;
	    // otherwise the superclass decides.
	    if (sdkIsNullOrAtLeast(34)) {
	        return new PlatformThreadLocalRandom();
	    }
	        
	    return super.defaultPlatformRandom();
	}
	
	// Android SDK level read by reflection; null when it cannot be read or is not positive
	private static final class ReflectSdkVersion {
	    public static final ReflectSdkVersion INSTANCE = new ReflectSdkVersion();
	    
	    public static final Integer sdkVersion;
	    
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
	         
	        // A zero or negative reading is treated as unknown, which sdkIsNullOrAtLeast counts as
	        // new enough.
	        if (value == null || (!(value > 0))) {
	            value = null;
	        }
	         
	        sdkVersion = value;
	    }
	}
}
