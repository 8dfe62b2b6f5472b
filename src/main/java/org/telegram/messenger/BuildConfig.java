package org.telegram.messenger;

public final class BuildConfig {
    public static final byte[] YDT_SHIELD_KEY_MASKED = new byte[0];
    public static final byte[] YDT_SHIELD_KEY_MASK = new byte[0];
}
