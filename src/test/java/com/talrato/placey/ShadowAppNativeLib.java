package com.talrato.placey;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * For tests: AppNativeLib's values live in a native library the JVM can't load. The avatar database
 * asks for its password (the SQLCipher stand-in takes it and doesn't use it): the test gives one of
 * its own. Use with @Config(shadows = ShadowAppNativeLib.class, instrumentedPackages = "com.talrato.placey.AppNativeLib").
 */
@Implements(AppNativeLib.class)
public class ShadowAppNativeLib {

    @Implementation
    public static String getAppDatabasePassword() {
        return "test-avatar-db-password";
    }
}
