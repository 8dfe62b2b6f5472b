package com.norbetro.ydt

/** A native wait on the network path: cancelled when a recovery replaces it, closed when dropped. */
internal interface NetworkSignal {
    fun cancel()
    fun close()
}
