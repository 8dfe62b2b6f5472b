package com.norbetro.ydt

/** A rule's transport, as the native layer numbers it. */
class YdtProtocol(val nativeValue: Int)
