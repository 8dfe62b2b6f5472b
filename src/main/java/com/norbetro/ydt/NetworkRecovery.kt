/*
 * Tracks recovery requests as counters and serves each batch of them with a single call to
 * recover. The work runs either on a worker queued by request or directly inside onStarted,
 * beforeOperation and recoverExplicitly. requested counts requests, completed holds the requested
 * value that the last successful pass covered, and attempted holds the value the latest pass began
 * with. Every pass runs under operationLock; the counters, the current signal and the backoff are
 * guarded by stateLock. Failed passes are retried after doubling delays, and retryVersion lets
 * newer events void a retry that is already scheduled.
 */
package com.norbetro.ydt

import apkmanager.stringen.decode.H2725822d
import java.util.concurrent.RejectedExecutionException

/**
 * Serializes and coalesces network recovery requests. The state lock is never held
 * while taking the operation lock or while calling [recover].
 */
internal class NetworkRecovery(
    private val operationLock: Any,
    private val recover: (RecoveryReason?) -> NetworkSignal,
    private val enqueue: (Runnable, Long) -> Unit,
    private val nowMs: () -> Long,
    private val onFailure: (Exception) -> Unit,
) : AutoCloseable {
    private val stateLock = Any()
    private var requested = 0L
    private var completed = 0L
    private var attempted = 0L
    private var pendingReason: RecoveryReason? = null
    private var started = false
    private var workerScheduled = false
    private var retryDelayMs = RETRY_INITIAL_MS
    /**
     * Bumped by each request, completion, retry reservation and close; a scheduled retry launches
     * only if the value still equals the one it reserved.
     */
    private var retryVersion = 0L
    private var signal: NetworkSignal? = null
    private var lastAutomaticSuccessMs: Long? = null
    private var lastAutomaticReason: RecoveryReason? = null
    private var closed = false

    fun onStarted(createSignal: () -> NetworkSignal) {
        synchronized(operationLock) {
            val closedBeforeCreate = synchronized(stateLock) { closed }
            if (!closedBeforeCreate) {
                // The signal is created once, on the first start.
                if (!isStarted) {
                    val created = createSignal()
                    synchronized(stateLock) {
                        signal = created
                        started = true
                        // Requests made before start left requested ahead of completed, so the new
                        // signal is already stale; it is cancelled before the pending pass below
                        // replaces it.
                        if (requested != completed) created.cancel()
                    }
                }
                recoverPendingWithRetry()
            }
        }
    }

    fun beforeOperation() {
        synchronized(operationLock) { recoverPendingWithRetry() }
    }

    fun recoverExplicitly(force: Boolean = false) {
        synchronized(operationLock) {
            val complete = synchronized(stateLock) {
                if (closed || !started) throw IllegalStateException(H2725822d._se_v1("").intern())
                // A pending pass is simply run below. Otherwise, unless forced, a recovery inside
                // the dedupe window counts as done; failing that, a new request with a null reason
                // is queued.
                if (requested != completed) false else if (!force && recentlyRecovered()) true else {
                    requested += 1
                    pendingReason = null
                    signal?.cancel()
                    false
                }
            }
            if (!complete) recoverPendingWithRetry()
        }
    }

    fun request(reason: RecoveryReason) {
        // Only stateLock is taken here, so observer callbacks never wait behind an operation; the
        // worker is enqueued after the lock is released.
        val launch = synchronized(stateLock) {
            if (closed) return
            // A foreground request is dropped when a pending request will already cover it: either
            // start has not happened yet, or a queued worker has not yet begun the newest request.
            // It is also dropped when nothing is pending and a network-triggered recovery finished
            // inside the dedupe window.
            if (reason == RecoveryReason.FOREGROUND && (requested != completed && (!started || (workerScheduled && attempted < requested)) || requested == completed && lastAutomaticReason == RecoveryReason.NETWORK && recentlyRecovered())) return
            requested += 1
            retryVersion += 1
            retryDelayMs = RETRY_INITIAL_MS
            pendingReason = reason
            signal?.cancel()
            // Before start, requests only accumulate and onStarted serves them. If a worker is
            // already queued, its finally block sees requested > attempted and relaunches itself.
            if (!started || workerScheduled) false else true.also { workerScheduled = true }
        }
        if (launch) launchWorker()
    }

    override fun close() {
        synchronized(operationLock) {
            synchronized(stateLock) {
                closed = true
                retryVersion += 1
                signal?.cancel()
                signal?.close()
                signal = null
            }
        }
    }

    /** True within [RECOVERY_RUNNING_DEDUPE_MS] of the last automatic recovery. */
    private fun recentlyRecovered(): Boolean = lastAutomaticSuccessMs?.let { last ->
        (nowMs() - last).let { it in 0L..RECOVERY_RUNNING_DEDUPE_MS }
    } ?: false

    private fun launchWorker() {
        try {
            enqueue(Runnable {
                var retry: Pair<Long, Long>? = null
                var failed = false
                var reenqueue = true
                try {
                    synchronized(operationLock) { recoverPending() }
                } catch (error: Exception) {
                    failed = true
                    onFailure(error)
                } finally {
                    // Scheduling state is settled even if recovery or the failure
                    // callback throws; the throwable propagates afterwards.
                    synchronized(stateLock) {
                        workerScheduled = false
                        // Requests arrived while the pass ran, so another worker is queued at once
                        // and workerScheduled stays true. Otherwise, a failed pass with work still
                        // pending reserves a backoff retry.
                        if (!closed && started && requested != completed && requested > attempted) {
                            workerScheduled = true
                        } else {
                            if (!closed && started && requested != completed && failed) retry = reserveRetry()
                            reenqueue = false
                        }
                    }
                    if (reenqueue) launchWorker()
                    retry?.let(::scheduleRetry)
                }
            }, 0L)
        } catch (error: RejectedExecutionException) {
            // The executor refused the task, so the flag is cleared to let later requests or
            // retries try again; refusals after close are not reported.
            val alreadyClosed = synchronized(stateLock) {
                workerScheduled = false
                closed
            }
            if (!alreadyClosed) onFailure(error)
        }
    }

    private fun recoverPending() {
        while (true) {
            val (token, reason) = synchronized(stateLock) {
                if (closed || !started) return
                if (requested == completed) return
                attempted = requested
                requested to pendingReason
            }
            // recover runs without stateLock so request can keep counting; if it throws, completed
            // stays behind and the signal is left unchanged.
            val replacement = recover(reason)
            synchronized(stateLock) {
                signal?.close()
                signal = replacement
                completed = token
                retryVersion += 1
                retryDelayMs = RETRY_INITIAL_MS
                if (reason != null) {
                    lastAutomaticSuccessMs = nowMs()
                    lastAutomaticReason = reason
                }
                // A request that came in during recover makes the fresh signal stale at once, and
                // the loop runs again. Example: requested 3 and completed 1 give one recover call
                // and completed 3; a fourth request arriving meanwhile causes a second pass.
                if (requested != completed) replacement.cancel()
            }
        }
    }

    private fun recoverPendingWithRetry() {
        try {
            recoverPending()
        } catch (error: Exception) {
            val retry = synchronized(stateLock) {
                // A queued worker reserves its own retry in its finally block, so one is reserved
                // here only when no worker is scheduled; the error is still rethrown.
                if (!closed && started && requested != completed && !workerScheduled) reserveRetry() else null
            }
            retry?.let(::scheduleRetry)
            throw error
        }
    }

    /**
     * Called under stateLock. Returns the new retryVersion and the current delay, then doubles the
     * delay up to RETRY_MAX_MS: 250, 500, 1000, 2000, 4000, then 5000. A request or a completion
     * resets it to 250.
     */
    private fun reserveRetry(): Pair<Long, Long> {
        retryVersion += 1
        val token = retryVersion
        val delay = retryDelayMs
        retryDelayMs = (retryDelayMs * 2).coerceAtMost(RETRY_MAX_MS)
        return token to delay
    }

    private fun scheduleRetry(retry: Pair<Long, Long>) {
        try {
            enqueue(Runnable {
                val launch = synchronized(stateLock) {
                    // Any request, completion, close or newer reservation since this retry was
                    // reserved changed retryVersion, so this retry does nothing.
                    if (!closed && started && retryVersion == retry.first && requested != completed && !workerScheduled) {
                        workerScheduled = true
                        true
                    } else {
                        false
                    }
                }
                if (launch) launchWorker()
            }, retry.second)
        } catch (error: RejectedExecutionException) {
            if (!synchronized(stateLock) { closed }) onFailure(error)
        }
    }

    val isStarted: Boolean get() = synchronized(stateLock) { started }

    private companion object {
        private const val RECOVERY_RUNNING_DEDUPE_MS = 2_000L
        private const val RETRY_INITIAL_MS = 250L
        private const val RETRY_MAX_MS = 5_000L
    }
}
