/*
 * Big-endian binary buffer used in one direction at a time: the no-argument constructor makes a
 * writer over an in-memory byte stream, the byte-array constructor a reader over that data. Only
 * the streams for the chosen direction exist, so read calls on a writer or write calls on a reader
 * throw NullPointerException. Byte arrays and strings are stored as a 4-byte length followed by
 * the bytes, with -1 standing for null.
 */
package org.telegram.tgnet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class SerializedData {
    private ByteArrayOutputStream outBuffer;
    private DataOutputStream out;
    private DataInputStream in;

    public SerializedData() {
        outBuffer = new ByteArrayOutputStream();
        out = new DataOutputStream(outBuffer);
    }

    public SerializedData(byte[] data) {
        in = new DataInputStream(new ByteArrayInputStream(data));
    }

    /**
     * Closes and nulls every stream, so toByteArray must be called first and any later call throws
     * NullPointerException; close errors are ignored.
     */
    public void cleanup() {
        try {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        } catch (IOException ignored) {
        }
        in = null;
        out = null;
        outBuffer = null;
    }

    /**
     * Returns a copy of everything written so far; writing can continue afterwards.
     */
    public byte[] toByteArray() {
        return outBuffer.toByteArray();
    }

    /**
     * DataOutputStream writes the high byte first, so 258 becomes 00 00 01 02; an IOException is
     * rethrown unchecked.
     */
    public void writeInt32(int value) {
        try {
            out.writeInt(value);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void writeInt64(long value) {
        try {
            out.writeLong(value);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes the length, then the bytes: {7, 8} becomes 00 00 00 02 07 08, an empty array 00 00 00
     * 00 and null FF FF FF FF, so null and empty stay distinct when read back.
     */
    public void writeByteArray(byte[] value) {
        try {
            if (value == null) {
                out.writeInt(-1);
                return;
            }
            out.writeInt(value.length);
            out.write(value);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Strings go through UTF-8, so the length prefix counts bytes, not chars: "é" is written with
     * length 2.
     */
    public void writeString(String value) {
        writeByteArray(value == null ? null : value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The exception flag picks what happens when data runs out: true throws RuntimeException,
     * false returns 0, which the caller cannot tell apart from a stored 0.
     */
    public int readInt32(boolean exception) {
        try {
            return in.readInt();
        } catch (IOException e) {
            if (exception) {
                throw new RuntimeException(e);
            }
            return 0;
        }
    }

    public long readInt64(boolean exception) {
        try {
            return in.readLong();
        } catch (IOException e) {
            if (exception) {
                throw new RuntimeException(e);
            }
            return 0;
        }
    }

    /**
     * Any negative length reads as null, matching the -1 that writeByteArray writes for null. A
     * length larger than the remaining data makes readFully hit the end, which then throws or
     * returns null according to the flag.
     */
    public byte[] readByteArray(boolean exception) {
        try {
            int length = in.readInt();
            if (length < 0) {
                return null;
            }
            byte[] value = new byte[length];
            in.readFully(value);
            return value;
        } catch (IOException e) {
            if (exception) {
                throw new RuntimeException(e);
            }
            return null;
        }
    }

    /**
     * Decodes with UTF-8 to match writeString; a null array, from -1 or a failed read, gives null.
     */
    public String readString(boolean exception) {
        byte[] value = readByteArray(exception);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }
}
