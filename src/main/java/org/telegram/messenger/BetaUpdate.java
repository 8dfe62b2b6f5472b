/*
 * Carries a beta release's version name; versionCode and changelog are accepted but not stored.
 */
package org.telegram.messenger;

public class BetaUpdate {

    public final String version;

    public BetaUpdate(String version, int versionCode, String changelog) {
        this.version = version;
    }
}
