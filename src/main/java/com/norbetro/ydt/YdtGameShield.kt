/*
 * Wraps a native engine handle. The companion initializes the native library once per process;
 * create then expands the JSON config, builds the handle and registers an Android observer whose
 * events become NetworkRecovery requests. Public operations lock on the shield, which is also the
 * recovery operation lock, so a recovery never overlaps a synchronized native call; starting and
 * refreshing calls first run any pending recovery. Diagnostics use a second native handle under
 * their own lock, so reports do not wait for operations.
 */
package com.norbetro.ydt

import android.content.Context
import android.os.SystemClock
import android.util.Log
import apkmanager.stringen.decode.H2725822d
import java.io.Closeable
import java.io.File
import java.nio.charset.StandardCharsets
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/** True for 1 to 128 characters, each an ASCII letter, a digit or one of a fixed set of extra characters. */
internal fun isOpaqueNetworkContext(value: String) = value.length in 1..128 && value.all {
    it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' ||
        it in H2725822d._se_v1("").intern()
}

/**
 * Only createTimed constructs it. A handle of 0 means closed, which checkOpen rejects and close
 * skips.
 */
class YdtGameShield private constructor(
    private var handle: Long,
) : Closeable {
    private var diagnosticHandle = YdtNative.createDiagnostics(handle)
    private val diagnosticLock = Any()
    private var createMs: Long = 0
    private var identityMs: Long? = null
    private var nativeCreateMs: Long = 0
    private var recoveryObservation: AutoCloseable? = null
    /**
     * One daemon thread runs every recovery worker and retry in order. After shutdownNow in close,
     * enqueue throws RejectedExecutionException, which NetworkRecovery catches.
     */
    private val recoveryExecutor: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, H2725822d._se_v1("").intern()).apply { isDaemon = true }
        }
    /**
     * Using the shield as operationLock makes recovery and the synchronized methods exclude each
     * other. recover records the trigger, asks native code to recover and returns a fresh signal
     * that becomes current.
     */
    private val recovery = NetworkRecovery(
        operationLock = this,
        recover = { reason ->
            checkOpen()
            recordRecoveryTrigger(reason)
            checkStatus(YdtNative.recoverNetwork(handle))
            createNetworkSignal()
        },
        enqueue = { operation, delayMs ->
            recoveryExecutor.schedule(operation, delayMs, TimeUnit.MILLISECONDS)
        },
        nowMs = { SystemClock.elapsedRealtime() },
        onFailure = { error -> Log.w(H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(), error) },
    )

    init {
        // The native engine handle is destroyed before throwing, so a failed construction does not
        // leave it behind.
        if (diagnosticHandle == 0L) {
            YdtNative.destroy(handle)
            handle = 0L
            throw YdtException(YdtNative.ERROR_INVALID_STATE, H2725822d._se_v1("").intern())
        }
    }

    private fun checkOpen() {
        check(handle != 0L) { H2725822d._se_v1("").intern() }
    }

    private fun checkStatus(status: Int) {
        if (status != YdtNative.OK) throw YdtException(status, YdtNative.lastError(handle))
    }

    @Synchronized
    fun start() {
        // Pending recovery runs first. After a successful native start, onStarted creates the
        // first signal and serves requests that came in before start.
        checkOpen(); recovery.beforeOperation()
        checkStatus(YdtNative.start(handle)); recovery.onStarted(::createNetworkSignal)
    }

    fun refreshControlPlane() {
        synchronized(this) {
            checkOpen(); recovery.beforeOperation()
            // Running recovery again after the native call serves requests that arrived during it
            // before returning.
            checkStatus(YdtNative.refreshControlPlane(handle)); recovery.beforeOperation()
        }
    }

    @Synchronized
    fun startRule(ruleId: String): Int {
        checkOpen(); recovery.beforeOperation()
        // A positive value is the call id; otherwise it is a negated status, so -2 becomes a
        // YdtException with status 2 (ERROR_INVALID_STATE).
        val callId = YdtNative.startRuleAuto(handle, ruleId)
        if (callId <= 0) throw YdtException(-callId, YdtNative.lastError(handle))
        recovery.beforeOperation()
        return callId
    }

    @Synchronized
    fun startRule(ruleId: String, protocol: YdtProtocol): Int {
        checkOpen(); recovery.beforeOperation()
        val callId = YdtNative.startRule(handle, ruleId, protocol.nativeValue)
        if (callId <= 0) throw YdtException(-callId, YdtNative.lastError(handle))
        recovery.beforeOperation()
        return callId
    }
    @Synchronized
    fun startAndOpenRule(ruleId: String): Int {
        checkOpen(); recovery.beforeOperation()
        val callId = YdtNative.startAndOpenRule(handle, ruleId)
        if (callId <= 0) throw YdtException(-callId, YdtNative.lastError(handle))
        // onStarted is used instead of beforeOperation because this call also starts the engine,
        // so the first signal is created here if start was never called.
        recovery.onStarted(::createNetworkSignal)
        return callId
    }

    @Synchronized
    fun stopRule(ruleId: String) {
        checkOpen(); checkStatus(YdtNative.stopRuleAuto(handle, ruleId))
    }
    @Synchronized
    fun stopRule(ruleId: String, protocol: YdtProtocol) {
        checkOpen(); checkStatus(YdtNative.stopRule(handle, ruleId, protocol.nativeValue))
    }
    internal fun createNetworkSignal(): NetworkSignal {
        val signalHandle = YdtNative.createNetworkSignal(handle)
        if (signalHandle == 0L) throw YdtException(YdtNative.ERROR_INVALID_STATE, YdtNative.lastError(handle))
        return NetworkSignalHandle(signalHandle)
    }
    @Synchronized
    fun setNetworkContext(contextId: String) {
        checkOpen()
        // Validation happens before the native call, so an invalid id throws
        // IllegalArgumentException and leaves the native context unchanged.
        require(isOpaqueNetworkContext(contextId)) { "" }
        checkStatus(YdtNative.setNetworkContext(handle, contextId))
    }

    fun reportDiagnostic(stage: String, outcome: String, reasonCode: String) =
        reportDiagnostic(stage, outcome, reasonCode, YdtDiagnosticContext())
    fun reportDiagnostic(stage: String, outcome: String, reasonCode: String, context: YdtDiagnosticContext) {
        // Validation errors throw before anything is recorded. Only diagnosticLock is taken, not
        // the shield lock, so reports can be made while an operation or recovery runs.
        context.validate()
        val json = JSONObject().put(H2725822d._se_v1("").intern(), stage).put(H2725822d._se_v1("").intern(), outcome).put("", reasonCode)
        context.appAttemptId?.let { json.put("", it) }
        context.callId?.let { json.put("", it) }
        context.ruleId?.let { json.put("", it) }
        context.localPort?.let { json.put("", it) }
        context.localPeerPort?.let { json.put("", it) }
        val bytes = json.toString().toByteArray(StandardCharsets.UTF_8)
        synchronized(diagnosticLock) {
            val status = YdtNative.recordDiagnostic(diagnosticHandle, bytes)
            if (status != YdtNative.OK) throw YdtException(status, "")
        }
    }
    fun localTcpCallId(ruleId: String, localPort: Int, localPeerPort: Int): String? {
        require(localPort in 1..65535 && localPeerPort in 1..65535) { "" }
        synchronized(diagnosticLock) { return YdtNative.localTcpCallId(diagnosticHandle, ruleId, localPort, localPeerPort) }
    }
    fun doctor(): String = synchronized(diagnosticLock) {
        // The native report must parse as a JSON object. Timings are added as a nested object, and
        // a null identityMs is written as JSON null so the key stays present.
        val diagnostics = JSONObject(YdtNative.diagnosticsReport(diagnosticHandle))
        diagnostics.put(H2725822d._se_v1("").intern(), JSONObject().put(H2725822d._se_v1("").intern(), createMs).put(H2725822d._se_v1("").intern(), identityMs ?: JSONObject.NULL).put(H2725822d._se_v1("").intern(), nativeCreateMs)).toString()
    }
    @Synchronized
    fun recoverNetwork() {
        checkOpen()
        if (!recovery.isStarted) throw YdtException(YdtNative.ERROR_INVALID_STATE, H2725822d._se_v1("").intern())
        // Unforced, so with nothing pending, a call within 2 seconds of an automatic recovery does
        // nothing.
        recovery.recoverExplicitly()
    }
    @Synchronized
    fun recoverNetwork(contextId: String) {
        checkOpen()
        if (!recovery.isStarted) throw YdtException(YdtNative.ERROR_INVALID_STATE, H2725822d._se_v1("").intern())
        setNetworkContext(contextId)
        // The context is set first, then force skips the dedupe window, so the new context leads
        // to a native recover even right after an automatic one.
        recovery.recoverExplicitly(force = true)
    }
    @Synchronized
    override fun close() {
        if (handle != 0L) {
            // The shield lock is reentrant, so recovery can take its operationLock here. Then the
            // observer is removed so no new requests arrive, the executor stops and the handle is
            // destroyed; handle 0 makes later calls no-ops.
            recovery.close()
            recoveryObservation?.close()
            recoveryObservation = null
            recoveryExecutor.shutdownNow()
            YdtNative.destroy(handle)
            handle = 0
        }
    }

    // Diagnostics are not released by close(); they go when the shield is collected.
    protected fun finalize() {
        synchronized(diagnosticLock) {
            YdtNative.destroyDiagnostics(diagnosticHandle)
            diagnosticHandle = 0L
        }
    }

    private fun recordRecoveryTrigger(reason: RecoveryReason?) {
        val stage = H2725822d._se_v1("").intern() + when (reason) {
            RecoveryReason.NETWORK -> H2725822d._se_v1("").intern()
            RecoveryReason.FOREGROUND -> H2725822d._se_v1("").intern()
            null -> H2725822d._se_v1("").intern()
        } + H2725822d._se_v1("").intern()
        try {
            val bytes = JSONObject()
                .put(H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern())
                .put(H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern())
                .put(H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern())
                .put(H2725822d._se_v1("").intern(), stage)
                .toString()
                .toByteArray(StandardCharsets.UTF_8)
            val status = synchronized(diagnosticLock) { YdtNative.recordDiagnostic(diagnosticHandle, bytes) }
            if (status != YdtNative.OK) throw YdtException(status, H2725822d._se_v1("").intern())
        } catch (error: Exception) {
            Log.w(H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(), error)
        }
    }

    companion object {
        /**
         * Written last in initialize, after runtimeContext and the cache directory, so a thread
         * that reads true here also sees those writes.
         */
        @Volatile
        private var initialized = false
        private var runtimeContext: Context? = null
        @Volatile
        private var discoveryCacheDirectory: File? = null
        @JvmStatic
        fun create(context: Context, configJson: String): YdtGameShield {
            val started = SystemClock.elapsedRealtimeNanos()
            initialize(context)
            return createTimed(configJson, started)
        }
        @JvmStatic
        fun create(configJson: String): YdtGameShield {
            val started = SystemClock.elapsedRealtimeNanos()
            return createTimed(configJson, started)
        }
        private fun createTimed(configJson: String, started: Long): YdtGameShield {
            if (!initialized) throw YdtException(YdtNative.ERROR_INVALID_STATE, "")
            var identityMs: Long? = null
            val configuredJson = withDefaultDiscoveryCache(configJson) { identityMeasured -> identityMs = identityMeasured }
            val configBytes = configuredJson.toByteArray(StandardCharsets.UTF_8)
            val nativeStarted = SystemClock.elapsedRealtimeNanos()
            // The serialized config is wiped as soon as the native side has read it.
            val handle = try { YdtNative.create(configBytes) } finally { configBytes.fill(0) }
            // No engine handle exists yet, so the error is read with handle 0.
            if (handle == 0L) throw YdtException(YdtNative.ERROR_INVALID_ARGUMENT, YdtNative.lastError(0L))
            val shield = YdtGameShield(handle)
            // From here the shield owns the native handle, so any failure, such as a missing
            // runtime context or a failed observer registration, closes it before rethrowing.
            try {
                shield.nativeCreateMs = elapsedMs(nativeStarted)
                shield.recoveryObservation = AndroidRecoveryObserver.register(checkNotNull(runtimeContext) { "" }) { reason ->
                    shield.recovery.request(reason)
                }
                shield.createMs = elapsedMs(started)
                shield.identityMs = identityMs
                return shield
            } catch (error: Exception) {
                shield.close()
                throw error
            }
        }
        private fun elapsedMs(started: Long): Long =
            (SystemClock.elapsedRealtimeNanos() - started) / 1_000_000
        private fun withDefaultDiscoveryCache(configJson: String, identityMeasured: (Long) -> Unit): String {
            // For modes other than the two checked, a missing or null cache path is filled with a
            // per-user file under discoveryCacheDirectory, the user id defaulting to 0. For those
            // two modes, a missing path defaults to a file beside that directory. The installation
            // identity derived from that file and the user id is then added to the config, and the
            // time it took is reported through identityMeasured.
            val json = JSONObject(configJson)
            val mode = json.optString("")
            if (mode != H2725822d._se_v1("").intern() && mode != H2725822d._se_v1("").intern()) {
                if (!json.has("") || json.isNull("")) {
                    val userId = json.optLong(H2725822d._se_v1("").intern(), 0L)
                    val directory = checkNotNull(discoveryCacheDirectory) { H2725822d._se_v1("").intern() }
                    json.put(
                        "",
                        File(directory, "${H2725822d._se_v1("").intern()}$userId${H2725822d._se_v1("").intern()}").absolutePath,
                    )
                }
                return json.toString()
            }
            if (!json.has("") || json.isNull("")) {
                val directory = checkNotNull(discoveryCacheDirectory) { H2725822d._se_v1("").intern() }
                json.put("", File(directory.parentFile, H2725822d._se_v1("").intern()).absolutePath)
            }
            val started = SystemClock.elapsedRealtimeNanos()
            val identity = InstallationStorage.identity(
                File(json.getString("")),
                json.optLong(H2725822d._se_v1("").intern(), 0L),
            )
            json.put(H2725822d._se_v1("").intern(), identity)
            identityMeasured(elapsedMs(started))
            return json.toString()
        }
        @JvmStatic
        fun version(): String = YdtNative.version()
        @JvmStatic
        fun initialize(context: Context) {
            if (initialized) return
            synchronized(this) {
                if (initialized) return
                val applicationContext = context.applicationContext ?: context
                val status = YdtNative.initialize(applicationContext)
                if (status != YdtNative.OK) {
                    val lastError = YdtNative.lastError(0L).orEmpty().ifBlank { "" }
                    throw YdtException(status, lastError)
                }
                // The directory sits under noBackupFilesDir, which Android excludes from automatic
                // backups.
                discoveryCacheDirectory = File(applicationContext.noBackupFilesDir, H2725822d._se_v1("").intern())
                runtimeContext = applicationContext
                initialized = true
            }
        }
    }
}
