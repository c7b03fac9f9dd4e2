/*
 * Builds and sends the app's HTTP calls to one backend. Each companion function fills a JSONObject
 * (or, for the avatar, a multipart form) and hands it to the shared instance, which turns it into
 * a POST request and enqueues it on the single OkHttpClient. Signed-in calls start from
 * JSONObjectUtil.signatureJSONObject(token), while sign-in, registration and reset calls pass
 * personal fields through encrypt twice. Every call is wrapped in TuneCallback, which reads the
 * status code from the body on OkHttp's thread and then reports success or failure on the main
 * thread through the shared handler.
 */
package com.pelrinex.brainlinktune

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.MimeTypeMap
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import com.pelrinex.brainlinktune.model.StatusModel
import com.pelrinex.brainlinktune.util.JSONObjectUtil
import com.pelrinex.brainlinktune.util.StringUtil
import java.io.File
import java.io.IOException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.Locale
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.SecretKeySpec
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the client, base address and main-thread handler that every request shares; callers reach
 * it only through instance.
 */
class NetworkManager {

    companion object {
        @Volatile
        private var cachedInstance: NetworkManager? = null

        /**
         * Double-checked locking. The volatile read lets threads see a finished instance without
         * taking the lock, and the second check inside synchronized stops two threads that both
         * saw null from creating two objects.
         */
        val instance: NetworkManager
            get() = cachedInstance ?: synchronized(this) {
                cachedInstance ?: NetworkManager().also { cachedInstance = it }
            }

        /**
         * Each credential is encrypted, and that hex result is encrypted again. A 5-character
         * ASCII user gives 16 cipher bytes, which is 32 hex characters; those pad to 48 bytes, so
         * 96 hex characters are sent. Any exception from encrypt is thrown here to the caller
         * before anything is queued, and the callback is then never called.
         */
        fun login(user: String, password: String, callback: Callback) {
            val json = JSONObject()
            json.put("username", instance.encrypt(instance.encrypt(user)))
            json.put("userpwd", instance.encrypt(instance.encrypt(password)))
            json.put("app", "brainlink tune")
            json.put("currentappversion", "1.0.0")

            val request = instance.request(json, "/v2/login")
            // enqueue returns at once, so the given callback runs later on the main thread and
            // never inside this call.
            instance.okClient.newCall(request).enqueue(TuneCallback(callback))
        }

        /**
         * Sends timeZone and date exactly as given; their format is up to the caller.
         */
        fun fetchMonthData(timeZone: String, date: String, token: String, callback: Callback) {
            val json = JSONObjectUtil.signatureJSONObject(token)
            json.put("timeZone", timeZone)
            json.put("date", date)

            val request = instance.request(json, "/v3/tune/calendarMonth")
            instance.okClient.newCall(request).enqueue(TuneCallback(callback))
        }

        fun fetchDayDate(
            timeZone: String,
            date: String,
            page: String,
            token: String,
            callback: Callback
        ) {
            val json = JSONObjectUtil.signatureJSONObject(token)
            json.put("timeZone", timeZone)
            json.put("date", date)
            json.put("page", page)
            // The page size is fixed at 100 and sent as a string; page is passed through
            // unchanged.
            json.put("length", "100")

            val request = instance.request(json, "/v3/tune/getDataByDay")
            instance.okClient.newCall(request).enqueue(TuneCallback(callback))
        }

        fun fetchRecentData(token: String, callback: Callback) {
            val json = JSONObjectUtil.signatureJSONObject(token)

            val request = instance.request(json, "/v3/tune/recentData")
            instance.okClient.newCall(request).enqueue(TuneCallback(callback))
        }

        fun fetchDataWithNumber(
            number: Int,
            page: Int,
            length: Int,
            token: String,
            callback: Callback
        ) {
            val json = JSONObjectUtil.signatureJSONObject(token)
            // The ints are sent as JSON strings, so number 3 becomes "syncNumber":"3".
            json.put("syncNumber", number.toString())
            json.put("page", page.toString())
            json.put("length", length.toString())

            val request = instance.request(json, "/v3/tune/getListBySyncNumber")
            instance.okClient.newCall(request).enqueue(TuneCallback(callback))
        }

        fun getTagList(trainId: String, token: String, callback: Callback) {
            val json = JSONObjectUtil.signatureJSONObject(token)
            json.put("trainId", trainId)

            val request = instance.request(json, "/v3/tune/getTagList")
            instance.okClient.newCall(request).enqueue(TuneCallback(callback))
        }

        fun getUserInfo(token: String, callback: Callback) {
            val json = JSONObjectUtil.signatureJSONObject(token)

            val request = instance.request(json, "/v1/getuserinfo")
            instance.okClient.newCall(request).enqueue(TuneCallback(callback))
        }

        fun getPreset(token: String, callback: Callback) {
            val json = JSONObjectUtil.signatureJSONObject(token)

            val request = instance.request(json, "/v3/tune/getModelConfig")
            instance.okClient.newCall(request).enqueue(TuneCallback(callback))
        }

        fun setPreset(config: JSONArray, token: String, callback: Callback) {
            val json = JSONObjectUtil.signatureJSONObject(token)
            // config is nested as a JSON array, not as a string of JSON.
            json.put("config", config)

            val request = instance.request(json, "/v3/tune/updateModelConfig")
            instance.okClient.newCall(request).enqueue(TuneCallback(callback))
        }

        /**
         * Uses the same endpoint as updateUserSex; each sends user_id plus only its own field.
         */
        fun updateUserName(name: String, userId: String, token: String, callback: Callback) {
            val json = JSONObjectUtil.signatureJSONObject(token)
            json.put("user_id", userId)
            json.put("nickname", name)

            val request = instance.request(json, "/v1/updateuserinfo")
            instance.okClient.newCall(request).enqueue(TuneCallback(callback))
        }

        fun updatePhoneCode(phone: String, token: String, callback: Callback) {
            val json = JSONObjectUtil.signatureJSONObject(token)
            json.put("phone", phone)

            val request = instance.request(json, "/v1/sendbindphonecode")
            instance.okClient.newCall(request).enqueue(TuneCallback(callback))
        }

        fun updatePhone(phone: String, code: String, token: String, callback: Callback) {
            val json = JSONObjectUtil.signatureJSONObject(token)
            json.put("phone", phone)
            json.put("phonecode", code)

            val request = instance.request(json, "/v1/updatephone")
            instance.okClient.newCall(request).enqueue(TuneCallback(callback))
        }

        fun updateEmailCode(email: String, token: String, callback: Callback) {
            val json = JSONObjectUtil.signatureJSONObject(token)
            json.put("mailbox", email)

            val request = instance.request(json, "/v3/bindEmailCode")
            instance.okClient.newCall(request).enqueue(TuneCallback(callback))
        }

        fun updateEmail(email: String, code: String, token: String, callback: Callback) {
            val json = JSONObjectUtil.signatureJSONObject(token)
            json.put("mailbox", email)
            json.put("mailboxCode", code)

            val request = instance.request(json, "/v3/updateMailBox")
            instance.okClient.newCall(request).enqueue(TuneCallback(callback))
        }

        /**
         * Builds its own multipart request instead of using request(), so this call carries no
         * language header.
         */
        fun uploadAvatar(avatar: File, token: String, callback: Callback) {
            // The extension is read from the file URI and lowercased before lookup, so "PHOTO.JPG"
            // gives "jpg" and then "image/jpeg".
            val type =
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(avatar).toString())
                    .lowercase(Locale.getDefault()))
            val fileName = avatar.name

            val multipartBodyBuilder = MultipartBody.Builder()
            multipartBodyBuilder.setType(MultipartBody.FORM)
            // If MimeTypeMap knows no type for the extension, type is null and the !! below throws
            // NullPointerException before anything is sent.
            multipartBodyBuilder.addFormDataPart(
                "filedata",
                fileName,
                avatar.asRequestBody(type!!.toMediaTypeOrNull())
            )

            val nonce = StringUtil.randomStringWith(16)
            val timestamp = StringUtil.timestamp()
            // The signature is SHA-1 over token, nonce and timestamp joined in that order. All
            // four values go as separate form parts, so changing the order of concatenation
            // changes the signature.
            val signature = StringUtil.sha1(token + nonce + timestamp)

            multipartBodyBuilder.addFormDataPart("token", token)
            multipartBodyBuilder.addFormDataPart("nonce", nonce)
            multipartBodyBuilder.addFormDataPart("timestamp", timestamp)
            multipartBodyBuilder.addFormDataPart("signature", signature)

            val requestBody = multipartBodyBuilder.build()
            val request = Request.Builder()
                .url(instance.baseURLString + "/v1/uploadavatar")
                .post(requestBody)
                .build()

            instance.okClient.newCall(request).enqueue(TuneCallback(callback))
        }

        fun updateUserSex(sex: Int, userId: String, token: String, callback: Callback) {
            val json = JSONObjectUtil.signatureJSONObject(token)
            json.put("user_id", userId)
            // sex is put as a JSON number, unlike the string fields sent elsewhere.
            json.put("sex", sex)

            val request = instance.request(json, "/v1/updateuserinfo")
            instance.okClient.newCall(request).enqueue(TuneCallback(callback))
        }

        /**
         * Sends name and typeId as given.
         */
        fun addTag(name: String, typeId: String, token: String, callback: Callback) {
            val json = JSONObjectUtil.signatureJSONObject(token)
            json.put("name", name)
            json.put("typeId", typeId)

            val request = instance.request(json, "/v3/tune/addTag")
            instance.okClient.newCall(request).enqueue(TuneCallback(callback))
        }

        fun searchSingerTag(name: String, token: String, callback: Callback) {
            val json = JSONObjectUtil.signatureJSONObject(token)
            json.put("type", "singer")
            json.put("name", name)

            val request = instance.request(json, "/v3/tune/searchTags")
            instance.okClient.newCall(request).enqueue(TuneCallback(callback))
        }

        /**
         * tags is put under tagIds as one string exactly as given; any list format inside it is
         * the caller's job.
         */
        @Throws(JSONException::class)
        fun deleteTag(tags: String, token: String, callback: Callback) {
            val json = JSONObjectUtil.signatureJSONObject(token)
            json.put("tagIds", tags)

            val request = instance.request(json, "/v3/tune/delTag")
            instance.okClient.newCall(request).enqueue(TuneCallback(callback))
        }

        /**
         * Attaches the tags and remark to the record given by trainId. As in deleteTag, tagIds is
         * one string passed through.
         */
        fun selectTag(tags: String, remark: String, trainId: String, token: String, callback: Callback) {
            val json = JSONObjectUtil.signatureJSONObject(token)
            json.put("trainId", trainId)
            json.put("remark", remark)
            json.put("tagIds", tags)

            val request = instance.request(json, "/v3/tune/selectTags")
            instance.okClient.newCall(request).enqueue(TuneCallback(callback))
        }

        /**
         * Sends the phone number in plain form and without a token, whereas resetPhone encrypts
         * all of its fields.
         */
        fun findPhone(phone: String, callback: Callback) {
            val json = JSONObject()
            json.put("phone", phone)

            val request = instance.request(json, "/v1/sendfindphonecode")
            instance.okClient.newCall(request).enqueue(TuneCallback(callback))
        }

        /**
         * Differs from verifyEmail only in the mailboxType value and the letter case of the path.
         */
        fun findEmail(email: String, callback: Callback) {
            val json = JSONObject()
            json.put("mailboxType", "MailboxForgotPwd")
            json.put("app", "brainlink tune")
            json.put("mailbox", instance.encrypt(instance.encrypt(email)))

            val request = instance.request(json, "/v2/SendMailboxCode")
            instance.okClient.newCall(request).enqueue(TuneCallback(callback))
        }

        /**
         * All three fields are encrypted twice, so a failure in encrypt is thrown here and nothing
         * is sent.
         */
        fun resetPhone(phone: String, code: String, password: String, callback: Callback) {
            val json = JSONObject()
            json.put("phone", instance.encrypt(instance.encrypt(phone)))
            json.put("phonecode", instance.encrypt(instance.encrypt(code)))
            json.put("password", instance.encrypt(instance.encrypt(password)))

            val request = instance.request(json, "/v1/phoneforgotpwd")
            instance.okClient.newCall(request).enqueue(TuneCallback(callback))
        }

        fun resetEmail(email: String, code: String, password: String, callback: Callback) {
            val json = JSONObject()
            json.put("mailbox", instance.encrypt(instance.encrypt(email)))
            json.put("mailboxCode", instance.encrypt(instance.encrypt(code)))
            json.put("pwd", instance.encrypt(instance.encrypt(password)))

            val request = instance.request(json, "/v1/mailboxforgotpwd")
            instance.okClient.newCall(request).enqueue(TuneCallback(callback))
        }

        /**
         * Sends the phone number in plain form, like findPhone, but to the registration code path.
         */
        fun verifyPhone(phone: String, callback: Callback) {
            val json = JSONObject()
            json.put("phone", phone)

            val request = instance.request(json, "/v1/sendphonecode")
            instance.okClient.newCall(request).enqueue(TuneCallback(callback))
        }

        fun verifyEmail(email: String, callback: Callback) {
            val json = JSONObject()
            json.put("mailboxType", "MailboxRegister")
            json.put("app", "brainlink tune")
            json.put("mailbox", instance.encrypt(instance.encrypt(email)))

            val request = instance.request(json, "/v2/sendmailboxcode")
            instance.okClient.newCall(request).enqueue(TuneCallback(callback))
        }

        /**
         * Sends the same app name and version constants as login, alongside the encrypted phone,
         * code and password.
         */
        fun registerPhone(phone: String, code: String, password: String, callback: Callback) {
            val json = JSONObject()
            json.put("phone", instance.encrypt(instance.encrypt(phone)))
            json.put("phoneCode", instance.encrypt(instance.encrypt(code)))
            json.put("password", instance.encrypt(instance.encrypt(password)))
            json.put("app", "brainlink tune")
            json.put("currentappversion", "1.0.0")

            val request = instance.request(json, "/v1/phoneregister")
            instance.okClient.newCall(request).enqueue(TuneCallback(callback))
        }

        fun registerEmail(email: String, code: String, password: String, callback: Callback) {
            val json = JSONObject()
            json.put("mailbox", instance.encrypt(instance.encrypt(email)))
            json.put("mailboxCode", instance.encrypt(instance.encrypt(code)))
            json.put("password", instance.encrypt(instance.encrypt(password)))
            json.put("app", "brainlink tune")
            json.put("currentappversion", "1.0.0")

            val request = instance.request(json, "/v2/mailboxregister")
            instance.okClient.newCall(request).enqueue(TuneCallback(callback))
        }

        /**
         * records is nested under brainWave as a JSON array, so the whole batch goes in one
         * request.
         */
        fun uploadData(records: JSONArray, token: String, callback: Callback) {
            val json = JSONObjectUtil.signatureJSONObject(token)
            json.put("brainWave", records)

            val request = instance.request(json, "/v3/tune/syncData")
            instance.okClient.newCall(request).enqueue(TuneCallback(callback))
        }

        fun getNickname(userId: String, token: String, callback: Callback) {
            val json = JSONObjectUtil.signatureJSONObject(token)
            json.put("userId", userId)

            val request = instance.request(json, "/v3/usernameByUserId")
            instance.okClient.newCall(request).enqueue(TuneCallback(callback))
        }

        @Throws(JSONException::class)
        fun getAppVersion(callback: Callback) {
            val json = JSONObject()
            // appType is a JSON number, while systemType is a string.
            json.put("appType", 2)
            json.put("systemType", "Android")

            val request = instance.request(json, "/v2/version")
            instance.okClient.newCall(request).enqueue(TuneCallback(callback))
        }

        fun getFirmwareVersion(callback: Callback) {
            // The empty object is sent as the body "{}", still with the language header.
            val json = JSONObject()

            val request = instance.request(json, "/v3/tune/firmware")
            instance.okClient.newCall(request).enqueue(TuneCallback(callback))
        }
    }

    /**
     * One client for all calls, so its connection pool and dispatcher are reused.
     */
    private var okClient: OkHttpClient = OkHttpClient()
    /**
     * Has no trailing slash, because every relative path passed to request begins with "/".
     */
    var baseURLString: String = "https://api.tune-service.example/api"
    /**
     * Bound to the main looper; every result that reaches a caller's callback is posted through
     * it.
     */
    var handler: Handler = Handler(Looper.getMainLooper())

    /**
     * Produces a JSON POST to baseURLString + relativeURL. Given {"page":"1"} and
     * "/v3/tune/getTagList", the body is that JSON text with type application/json.
     */
    fun request(json: JSONObject, relativeURL: String): Request {
        val body = json.toString().toRequestBody("application/json".toMediaTypeOrNull())
        val requestBuilder = Request.Builder()
        var lang = Locale.getDefault().language
        // For Chinese, the country picks the script: CN gives "zh-Hans", while TW, HK or no
        // country gives "zh-Hant". Any other language is sent as its bare code, such as "en".
        if (lang == "zh") {
            if (Locale.getDefault().country == "CN") {
                lang = "zh-Hans"
            } else {
                lang = "zh-Hant"
            }
        }
        requestBuilder.addHeader("language", lang)
        return requestBuilder.url(this.baseURLString + relativeURL).post(body).build()
    }

    // AES-encrypts the input and returns the result as an uppercase hex string
    @Throws(
        IOException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    /**
     * A new Cipher is created per call, so concurrent calls share no cipher state. ECB mode uses
     * no IV, so the same input always yields the same hex string. The key is the byte form of a
     * fixed string, and init throws InvalidKeyException unless that is 16, 24 or 32 bytes long. An
     * n-byte input gives 16 × (n/16 + 1) cipher bytes, with two hex digits each.
     */
    fun encrypt(input: String): String {
        val cipher = javax.crypto.Cipher.getInstance("AES/ECB/PKCS7Padding")
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, SecretKeySpec("YOUR_AES_KEY_PLACEHOLDER_32BYTES".toByteArray(), "AES"))
        // %02X formats a negative byte as unsigned, so -1 becomes "FF" and every byte takes
        // exactly two characters.
        return cipher.doFinal(input.toByteArray()).joinToString("") { String.format("%02X", it) }
    }

    /**
     * Wraps the caller's callback so that it is called only on the main thread, and only with
     * status code 0 counted as success.
     */
    class TuneCallback(private var callback: Callback) : Callback {
        override fun onFailure(call: Call, e: IOException) {
            // Connection errors, timeouts and cancellations reach the caller unchanged, but on the
            // main thread.
            NetworkManager.instance.handler.post { callback.onFailure(call, e) }
        }

        /**
         * peekBody copies the whole body (Long.MAX_VALUE sets no cap) without consuming it. That
         * lets the status be parsed here while the caller can still read response.body. If parsing
         * fails, the HTTP status stands in: a 502 HTML page gives code 502, and a 200 plain-text
         * reply gives code 200 with message "OK". Both go to the failure branch.
         */
        @Throws(IOException::class)
        override fun onResponse(call: Call, response: Response) {
            // 在非主线程读取数据并返回错误码,然后再返回主线程
            val data = response.peekBody(Long.MAX_VALUE)
            // An error page or an empty body has no status to read: the call fails with the HTTP status line.
            val model = runCatching { Gson().fromJson(data.string(), StatusModel::class.java) }.getOrNull()
                ?: StatusModel(response.code, response.message)
            // The HTTP status is not checked once the body parses, so a 500 reply whose body says
            // {"code":0} is still delivered as success.
            if (model.code == 0) {
                // Closed once the callback has read what it needs.
                NetworkManager.instance.handler.post { response.use { callback.onResponse(call, it) } }
            } else if (model.code == 40001 || model.code == 40005) {
                // Closed here because nothing reads the response afterward; the peeked copy
                // already holds the body.
                response.close()
                // 登录过期
                LocalBroadcastManager.getInstance(TuneApplication.instance())
                    .sendBroadcast(Intent("showLogin"))
                // This onFailure is TuneCallback's own, so it posts again. The caller's onFailure
                // therefore runs one main-loop turn later, after the broadcast has been sent.
                NetworkManager.instance.handler.post { onFailure(call, IOException(model.msg)) }
            } else {
                // Covers every other code, including the HTTP status fallback. The caller receives
                // model.msg as the IOException message.
                response.close()
                NetworkManager.instance.handler.post {
                    onFailure(
                        call,
                        IOException(model.msg)
                    )
                }
            }

        }
    }
}
