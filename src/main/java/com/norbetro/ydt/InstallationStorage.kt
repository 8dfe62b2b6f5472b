package com.norbetro.ydt

import java.io.File
import java.util.Properties
import java.util.UUID

/** Keeps one random installation identity per user id in a small properties file. */
internal object InstallationStorage {
    @Synchronized
    fun identity(file: File, userId: Long): String {
        val stored = Properties()
        if (file.isFile) file.inputStream().use(stored::load)
        val key = userId.toString()
        stored.getProperty(key)?.let { return it }
        val created = UUID.randomUUID().toString()
        stored.setProperty(key, created)
        file.parentFile?.mkdirs()
        file.outputStream().use { stored.store(it, null) }
        return created
    }
}
