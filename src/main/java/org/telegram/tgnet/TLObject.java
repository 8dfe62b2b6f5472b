/*
 * Base of all protocol objects; serializeToStream throws UnsupportedOperationException naming the
 * subclass unless a subclass overrides it.
 */
package org.telegram.tgnet;

public class TLObject {

    public void serializeToStream(SerializedData stream) {
        throw new UnsupportedOperationException(getClass().getSimpleName());
    }
}
