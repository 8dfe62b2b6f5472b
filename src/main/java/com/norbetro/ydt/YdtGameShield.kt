package com.norbetro.ydt

import apkmanager.stringen.decode.H2725822d

/** True for 1 to 128 characters, each an ASCII letter, a digit or one of a fixed set of extra characters. */
internal fun isOpaqueNetworkContext(value: String) = value.length in 1..128 && value.all {
    it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' ||
        it in H2725822d._se_v1("").intern()
}
