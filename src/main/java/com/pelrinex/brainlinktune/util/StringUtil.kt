/*
 * Provides string helpers: random alphanumeric text from SecureRandom, Unix time in seconds, and
 * the lowercase hex SHA-1 of UTF-8 text, which JSONObjectUtil combines into a request signature.
 * It also compares dotted version strings.
 */
package com.pelrinex.brainlinktune.util

import java.security.MessageDigest
import java.security.SecureRandom

class StringUtil {

    companion object {
        private val random = SecureRandom()

        fun randomStringWith(length: Int): String {
            val len = 0 until length
            // nextInt(62) gives 0..61, which covers exactly the 62-character alphabet. A length of
            // zero or less gives an empty string.
            return len.map { random.nextInt(62) }
                .map { "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"[it] }
                .joinToString("")
        }

        fun timestamp(): String {
            return (System.currentTimeMillis() / 1000).toString()
        }

        fun sha1(message: String): String {
            val digest = MessageDigest.getInstance("SHA-1")
            val result = digest.digest(message.toByteArray(Charsets.UTF_8))
            val sb = StringBuilder()
            for (b in result) {
                // Masking with 0xFF turns the signed byte into 0..255, so -1 becomes "ff" and not
                // "ffffffff".
                val hex = Integer.toHexString(b.toInt() and 0xFF)
                // A leading zero keeps every byte at two characters, so the 20-byte digest always
                // becomes 40 characters.
                if (hex.length == 1) {
                    sb.append("0").append(hex)
                } else {
                    sb.append(hex)
                }
            }
            return sb.toString()
        }

        // Dotted versions compared part by part as numbers: "1.10.0" is newer than "1.9.0".
        fun compareVersion(version: String, other: String): Int {
            val parts = version.split(".")
            val otherParts = other.split(".")
            for (i in 0 until maxOf(parts.size, otherParts.size)) {
                // Missing or non-numeric parts count as 0, so "1.0" equals "1". The raw difference
                // is returned, and its sign shows the newer version: "1.10" against "1.9" gives 1.
                val diff = (parts.getOrNull(i)?.toIntOrNull() ?: 0) - (otherParts.getOrNull(i)?.toIntOrNull() ?: 0)
                if (diff != 0) return diff
            }
            return 0
        }
    }
}
