// Stand-in for the string-hiding tool's runtime decoder, which isn't part of this source tree. It decodes
// nothing: each call returns its argument unchanged.
package apkmanager.stringen.decode;

public final class StringDecoder {
    public static String _se_v1(String s) {
        return s;
    }

    public static String decode(String s) {
        return s;
    }
}
