/*
 * Holds build flags. The static block reads the app's version name through the package manager,
 * and the string stays empty when the context is not yet set or the lookup fails.
 */
package org.telegram.messenger;

public class BuildVars {
    public static boolean DEBUG_VERSION = false;
    public static String BUILD_VERSION_STRING = "";

    static {
        try {
            String name = ApplicationLoader.applicationContext.getPackageManager()
                    .getPackageInfo(ApplicationLoader.applicationContext.getPackageName(), 0).versionName;
            if (name != null) {
                BUILD_VERSION_STRING = name;
            }
        } catch (Exception ignore) {
        }
    }

    public static boolean isBetaApp() {
        return false;
    }
}
