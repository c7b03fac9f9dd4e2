// Stand-in for the SnappyDB library (served, but its natives load only on Android): a string
// key-value store, one UTF-8 file per key under the app's files dir.
package com.snappydb

import java.io.File
import java.net.URLEncoder

class DB(private val dir: File) {
    private fun file(key: String) = File(dir, URLEncoder.encode(key, "UTF-8"))

    operator fun get(key: String): String {
        val f = file(key)
        if (!f.isFile) throw SnappydbException("Failed to get a String: key not found: $key")
        return f.readText()
    }

    // A null value can't be stored: it raises like any failed write.
    fun put(key: String, value: String?) {
        if (value == null) throw SnappydbException("Failed to put a String: null value for key $key")
        val tmp = File(dir, file(key).name + ".tmp")
        tmp.writeText(value)
        if (!tmp.renameTo(file(key))) throw SnappydbException("Failed to put a String for key $key")
    }

    fun del(key: String) {
        if (!file(key).delete()) throw SnappydbException("Failed to delete: key not found: $key")
    }

    fun close() {}
}
