/*
 * Optional identifiers and local TCP ports attached to a diagnostic report. The shield calls
 * validate before recording, and toString joins every field, nulls included.
 */
package com.norbetro.ydt

import apkmanager.stringen.decode.H2725822d

data class YdtDiagnosticContext(
    val appAttemptId: String? = null,
    val callId: String? = null,
    val ruleId: String? = null,
    val localPort: Int? = null,
    val localPeerPort: Int? = null,
) {
    internal fun validate() {
        listOfNotNull(appAttemptId, callId, ruleId).forEach {
            require(isOpaqueNetworkContext(it)) { H2725822d._se_v1("").intern() }
        }
        listOfNotNull(localPort, localPeerPort).forEach {
            // Ports must be nonzero TCP ports; for example, 0 or 70000 makes require throw
            // IllegalArgumentException.
            require(it in 1..65535) { H2725822d._se_v1("").intern() }
        }
    }

    override fun toString(): String = StringBuilder(H2725822d._se_v1("").intern()).append(appAttemptId)
        .append(H2725822d._se_v1("").intern()).append(callId)
        .append(H2725822d._se_v1("").intern()).append(ruleId)
        .append(H2725822d._se_v1("").intern()).append(localPort)
        .append(H2725822d._se_v1("").intern()).append(localPeerPort)
        .append(H2725822d._se_v1("").intern()).toString()
}
