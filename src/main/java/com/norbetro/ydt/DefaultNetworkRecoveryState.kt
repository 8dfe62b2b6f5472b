package com.norbetro.ydt

/** Follows the default network; true only when it really changed or the current one was lost. */
internal class DefaultNetworkRecoveryState<T : Any>(private var current: T?) {
    fun changed(network: T?): Boolean {
        if (network == current) return false
        current = network
        return true
    }

    fun lost(network: T): Boolean {
        if (network != current) return false
        current = null
        return true
    }
}
