/*
 * Builds a signed JSON body. A random 16-character nonce and a timestamp in seconds are appended
 * to the token, and the SHA-1 of that text goes in the signature field.
 */
package com.pelrinex.brainlinktune.util

import org.json.JSONObject

class JSONObjectUtil {

    companion object {
        fun signatureJSONObject(token: String): JSONObject {
            val json = JSONObject()
            val nonce = StringUtil.randomStringWith(16)
            val timestamp = StringUtil.timestamp()
            // The signature hashes the token, then the nonce, then the timestamp, so a checker
            // must join them in that same order.
            val signature = StringUtil.sha1(token + nonce + timestamp)
            json.put("token", token)
            json.put("nonce", nonce)
            json.put("timestamp", timestamp)
            json.put("signature", signature)
            return json
        }
    }


}
