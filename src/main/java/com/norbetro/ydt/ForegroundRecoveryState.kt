/*
 * Tracks started activities and when the last one stopped. started returns true only when the
 * first activity returns after at least 700 ms with none started, and only if that stop wasn't a
 * configuration change.
 */
package com.norbetro.ydt

/** Emits only real background-to-foreground windows, not Activity navigation. */
class ForegroundRecoveryState {
    private val started = mutableSetOf<Any>()
    private var stoppedAtMs: Long? = null

    fun started(activity: Any, nowMs: Long): Boolean {
        if (!started.add(activity)) return false
        val previousStop = stoppedAtMs
        stoppedAtMs = null
        return started.size == 1 && previousStop != null &&
            nowMs - previousStop >= MIN_BACKGROUND_MS
    }

    fun stopped(activity: Any, changingConfigurations: Boolean, nowMs: Long) {
        started.remove(activity)
        if (started.isEmpty()) {
            // A configuration change stores null, so the following start reports false.
            stoppedAtMs = nowMs.takeUnless { changingConfigurations }
        }
    }

    fun destroyed(activity: Any, changingConfigurations: Boolean, nowMs: Long) {
        if (activity in started) stopped(activity, changingConfigurations, nowMs)
    }

    private companion object {
        const val MIN_BACKGROUND_MS = 700L
    }
}
