/*
 * Shares one Monitor across all registrations, guarded by a single lock: the first register
 * creates and starts it, and the last close stops it. The Monitor listens to activity lifecycle
 * callbacks and default-network changes. It feeds them into ForegroundRecoveryState and
 * DefaultNetworkRecoveryState, and when either reports a change it calls each open registration's
 * listener with FOREGROUND or NETWORK. State is updated under the lock, but listeners run outside
 * it on a snapshot taken in insertion order.
 */
package com.norbetro.ydt

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Log

import apkmanager.stringen.decode.StringDecoder

/** Single FIFO owner for Android foreground transitions and default-network changes. */
object AndroidRecoveryObserver {
    private val lock = Any()
    private var current: Monitor? = null

    /**
     * Returns a handle whose close detaches the listener. The current Monitor is reused if there
     * is one; otherwise a new one is built from the application context and started. If start
     * throws, the half-started monitor is cleared and stopped before rethrowing, so the next call
     * starts fresh.
     */
    fun register(context: Context, listener: (RecoveryReason) -> Unit): AutoCloseable {
        val registration = Registration(listener)
        synchronized(lock) {
            val monitor = current?.also { it.registrations += registration }
                ?: Monitor(context.applicationContext ?: context)
                    .also {
                        it.registrations += registration
                        current = it
                        try {
                            it.start()
                        } catch (exception: RuntimeException) {
                            current = null
                            it.stop()
                            throw exception
                        }
                    }
            // Recording the owner lets close detach from exactly this monitor, even if current has
            // since been replaced.
            registration.monitor = monitor
        }
        return registration
    }

    private class Registration(
        val listener: (RecoveryReason) -> Unit,
    ) : AutoCloseable {
        var monitor: Monitor? = null

        /**
         * Volatile because emitIf reads it outside the lock, to skip listeners closed after the
         * snapshot was taken.
         */
        @Volatile
        var closed = false

        /**
         * A second close returns early. stop runs after the lock is released, so platform
         * unregistration never happens while holding it.
         */
        override fun close() {
            var monitorToStop: Monitor?
            synchronized(lock) {
                if (closed) return
                closed = true
                val owner = monitor ?: return
                monitor = null
                owner.registrations -= this
                // Only a monitor that is still current is cleared, so a newer monitor is never
                // torn down here.
                monitorToStop = if (owner.registrations.isEmpty() && current === owner) {
                    current = null
                    owner
                } else {
                    null
                }
            }
            monitorToStop?.stop()
        }
    }

    private class Monitor(
        private val context: Context,
    ) : Application.ActivityLifecycleCallbacks {
        /**
         * Null when the context is not an Application; lifecycle callbacks are then never
         * registered, and only network events can fire.
         */
        private val application = context as? Application
        private val connectivity =
            context.getSystemService(StringDecoder._se_v1("").intern()) as? ConnectivityManager
        val registrations = LinkedHashSet<Registration>()
        private val foreground = ForegroundRecoveryState()
        /**
         * Replaced in start with the network active at startup, so the first callback is compared
         * against it rather than against null.
         */
        private var network = DefaultNetworkRecoveryState<Network>(null)
        private var lifecycleRegistered = false
        private var networkRegistered = false
        private var receiverRegistered = false

        private val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                emitIf(RecoveryReason.NETWORK) { this@Monitor.network.changed(network) }
            }

            override fun onLost(network: Network) {
                emitIf(RecoveryReason.NETWORK) { this@Monitor.network.lost(network) }
            }
        }

        // Fallback for platforms without default network callbacks.
        private val networkReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action != StringDecoder._se_v1("").intern()) {
                    return
                }
                val network = connectivity?.activeNetwork
                emitIf(RecoveryReason.NETWORK) { this@Monitor.network.changed(network) }
            }
        }

        /**
         * Each flag is set only after its registration returns, so stop undoes just what
         * succeeded. API 24 and above use the default-network callback; older levels use the
         * broadcast receiver.
         */
        fun start() {
            application?.registerActivityLifecycleCallbacks(this)
            lifecycleRegistered = application != null
            val manager = connectivity ?: return
            network = DefaultNetworkRecoveryState(manager.activeNetwork)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                manager.registerDefaultNetworkCallback(networkCallback)
                networkRegistered = true
            } else {
                context.registerReceiver(networkReceiver, IntentFilter(StringDecoder._se_v1("").intern()))
                receiverRegistered = true
            }
        }

        /**
         * Unregister failures are logged and swallowed so the remaining cleanup still runs and the
         * flags are reset.
         */
        fun stop() {
            if (lifecycleRegistered) {
                application?.unregisterActivityLifecycleCallbacks(this)
                lifecycleRegistered = false
            }
            val tag = StringDecoder._se_v1("").intern()
            if (networkRegistered) {
                try {
                    connectivity?.unregisterNetworkCallback(networkCallback)
                } catch (exception: RuntimeException) {
                    Log.w(tag, StringDecoder._se_v1("").intern(), exception)
                }
                networkRegistered = false
            }
            if (receiverRegistered) {
                try {
                    context.unregisterReceiver(networkReceiver)
                } catch (exception: RuntimeException) {
                    Log.w(tag, StringDecoder._se_v1("").intern(), exception)
                }
                receiverRegistered = false
            }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
        /**
         * The pre-started, started, pre-resumed and resumed callbacks all route to one handler.
         * ForegroundRecoveryState ignores an activity it already holds, so the repeats emit
         * nothing.
         */
        override fun onActivityPreStarted(activity: Activity) = activityStarted(activity)
        override fun onActivityStarted(activity: Activity) = activityStarted(activity)
        override fun onActivityPreResumed(activity: Activity) = activityStarted(activity)
        override fun onActivityResumed(activity: Activity) = activityStarted(activity)
        override fun onActivityPaused(activity: Activity) = Unit
        /**
         * Stop and destroy only update state and never emit. The current check drops events from a
         * monitor that has been replaced.
         */
        override fun onActivityStopped(activity: Activity) {
            synchronized(lock) {
                if (current === this) {
                    foreground.stopped(activity, activity.isChangingConfigurations, SystemClock.elapsedRealtime())
                }
            }
        }
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
        override fun onActivityDestroyed(activity: Activity) {
            synchronized(lock) {
                if (current === this) {
                    foreground.destroyed(activity, activity.isChangingConfigurations, SystemClock.elapsedRealtime())
                }
            }
        }

        private fun activityStarted(activity: Activity) = emitIf(RecoveryReason.FOREGROUND) {
            foreground.started(activity, SystemClock.elapsedRealtime())
        }

        /**
         * changed is evaluated under the lock only while this monitor is current. Listeners run
         * afterwards on a copied list, so they execute without holding the lock.
         */
        private fun emitIf(reason: RecoveryReason, changed: () -> Boolean) {
            val listeners = synchronized(lock) {
                if (current !== this || !changed()) {
                    return
                }
                registrations.toList()
            }
            listeners.forEach { if (!it.closed) it.listener(reason) }
        }
    }
}
