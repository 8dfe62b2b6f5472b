/*
 * Builds a nine-patch chunk buffer in native byte order from one horizontal and one vertical
 * stretch range plus padding.
 */
package org.telegram.ui.Components.blur3.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NinePatchBuilder {
    private static final int NO_COLOR = 0x00000001;

    public static ByteBuffer createNinePatchChunk(int xStart, int xEnd, int yStart, int yEnd, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        // 84 bytes: a 32-byte header of four bytes and seven ints, two x ints, two y ints, then
        // nine color ints, which the puts below fill exactly.
        ByteBuffer buffer = ByteBuffer.allocate(32 + 2 * 4 + 2 * 4 + 9 * 4).order(ByteOrder.nativeOrder());
        buffer.put((byte) 1);
        buffer.put((byte) 2);
        buffer.put((byte) 2);
        buffer.put((byte) 9);
        buffer.putInt(0);
        buffer.putInt(0);
        buffer.putInt(paddingLeft);
        buffer.putInt(paddingRight);
        buffer.putInt(paddingTop);
        buffer.putInt(paddingBottom);
        buffer.putInt(0);
        buffer.putInt(xStart);
        buffer.putInt(xEnd);
        buffer.putInt(yStart);
        buffer.putInt(yEnd);
        for (int a = 0; a < 9; a++) {
            buffer.putInt(NO_COLOR);
        }
        return buffer;
    }
}
