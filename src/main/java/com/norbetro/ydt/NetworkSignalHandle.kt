/*
 * Wraps a native signal handle; after close destroys it and sets it to 0, later cancel or close
 * calls do nothing.
 */
package com.norbetro.ydt

internal class NetworkSignalHandle(private var handle: Long) : NetworkSignal {
    @Synchronized
    override fun cancel() {
        if (handle != 0L) YdtNative.cancelNetworkSignal(handle)
    }

    @Synchronized
    override fun close() {
        if (handle != 0L) {
            YdtNative.destroyNetworkSignal(handle)
            handle = 0L
        }
    }
}
