/*
 * JNI bindings to the native library. Engine, diagnostics and network-signal handles travel as
 * Long values, with 0 meaning none. Most calls return a status compared against OK, and the
 * rule-start calls return a positive call id or a negated status.
 */
package com.norbetro.ydt

import android.content.Context
import apkmanager.stringen.decode.H2725822d

internal object YdtNative {
    /**
     * The library is loaded once, on first use of this object; if it cannot be found,
     * System.loadLibrary throws UnsatisfiedLinkError.
     */
    init { System.loadLibrary(H2725822d._se_v1("").intern()) }

    external fun version(): String
    external fun initialize(context: Context): Int
    external fun create(config: ByteArray): Long
    external fun createDiagnostics(handle: Long): Long
    external fun destroyDiagnostics(diagnostics: Long)
    external fun diagnosticsReport(diagnostics: Long): String
    external fun localTcpCallId(diagnostics: Long, ruleId: String, localPort: Int, localPeerPort: Int): String?
    external fun recordDiagnostic(diagnostics: Long, event: ByteArray): Int
    external fun createNetworkSignal(handle: Long): Long
    external fun cancelNetworkSignal(signal: Long)
    external fun destroyNetworkSignal(signal: Long)
    external fun destroy(handle: Long)
    /**
     * Handle 0 asks for the error of a call made without an engine handle, such as initialize or
     * create.
     */
    external fun lastError(handle: Long): String?
    external fun doctor(handle: Long): String
    external fun setNetworkContext(handle: Long, contextId: String): Int
    external fun start(handle: Long): Int
    external fun stopRule(handle: Long, ruleId: String, protocol: Int): Int
    external fun startRule(handle: Long, ruleId: String, protocol: Int): Int
    external fun startRuleAuto(handle: Long, ruleId: String): Int
    external fun stopRuleAuto(handle: Long, ruleId: String): Int
    external fun startAndOpenRule(handle: Long, ruleId: String): Int
    external fun refreshControlPlane(handle: Long): Int
    external fun recoverNetwork(handle: Long): Int

    const val OK = 0
    const val ERROR_INVALID_ARGUMENT = 1
    const val ERROR_INVALID_STATE = 2
}
