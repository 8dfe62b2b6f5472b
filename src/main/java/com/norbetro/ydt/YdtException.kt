package com.norbetro.ydt

/** Carries the native status code. */
internal class YdtException(val status: Int, message: String?) : IllegalStateException(message)
