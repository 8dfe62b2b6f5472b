// Stand-in for the Java 8+ library desugaring class of the same name; hands on to java.util.Objects.
package j$.util;

public final class Objects {
    public static boolean equals(Object a, Object b) {
        return java.util.Objects.equals(a, b);
    }
}
