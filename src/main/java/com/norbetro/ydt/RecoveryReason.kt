package com.norbetro.ydt

/** What made the shield recover its network path. */
enum class RecoveryReason {
    NETWORK,
    FOREGROUND,
}
