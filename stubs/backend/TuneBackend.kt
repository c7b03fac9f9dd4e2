// Stand-in replacement of the app's HTTP JSON backend (the vendor's service can't be had): a small
// working server on 127.0.0.1 (free port, JDK HttpServer) that keeps accounts, codes, tokens,
// training records, tags, preset config, profile files and version settings in memory and answers
// every endpoint NetworkManager calls, in the shapes the app's models read.
package stubs.backend

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * Runs an in-memory HTTP server on a loopback port picked by start, which returns the base URL
 * that avatar, apk, firmware and page links are built on. Each request goes through handle: paths
 * under /files/ serve stored bytes, the two /h5/ paths render HTML pages, and any other path is
 * parsed as JSON or multipart and dispatched by api. An api reply carries code 0, or the code and
 * message of a thrown Fail, and other exceptions give a plain-text 500. The code, register, login,
 * version and firmware paths need no token; all later paths first pass signed, which looks up the
 * token and checks a SHA-1 of token, nonce and timestamp. Request handling that reads or changes
 * the stored state runs inside synchronized(this), as do the public helpers such as createUser,
 * issueToken, sync and codeFor.
 */
class TuneBackend {

    class Account(val userId: String) {
        var phone: String? = null
        var mailbox: String? = null
        var password = ""
        var nickname = "User$userId"
        var sex: Int? = null
        var avatar: String? = null
        val tags = ArrayList<Tag>()
        var config: JsonElement = JsonArray()
        var syncCount = 0
    }

    class Tag(val id: Int, val name: String, val typeId: Int, val isCustom: Int)

    /** One training record as syncData received it (json), with the values the replies need. */
    class Record(val trainId: Int, val userId: String, val syncNumber: Int, val syncTime: Long, val json: JsonObject) {
        val type = json.int("mode")
        val attention = ArrayList<Int>()
        val meditation = ArrayList<Int>()
        val startTime: Long
        val endTime: Long
        var tagIds = listOf<Int>()
        var remark = ""

        init {
            // room/RecordModel.toJSONObject(): parallel "attention" and "meditation" arrays, four-digit
            // year, the headband's local time (set from the phone).
            json.get("attention")?.asJsonArray?.forEach { attention.add(it.asInt) }
            json.get("meditation")?.asJsonArray?.forEach { meditation.add(it.asInt) }
            val cal = Calendar.getInstance()
            cal.clear()
            cal.set(json.int("year"), json.int("month") - 1, json.int("day"), json.int("hour"), json.int("minute"), json.int("second"))
            startTime = cal.timeInMillis / 1000
            // One attention/meditation pair per second.
            endTime = startTime + attention.size
        }

        val averageFocus get() = if (attention.isEmpty()) 0 else Math.round(attention.average()).toInt()
        val averageRelax get() = if (meditation.isEmpty()) 0 else Math.round(meditation.average()).toInt()

        /** Seconds of high focus (tomato), longest high-relax stretch (silence), distractions, seconds of deep relax (meditation). */
        val flowTimes: Int
            get() = when (type) {
                1 -> attention.count { it > HIGH }
                2 -> meditation.fold(0 to 0) { (run, best), m -> if (m > HIGH) (run + 1) to maxOf(best, run + 1) else 0 to best }.second
                3 -> json.get("distracted")?.takeIf { it.isJsonArray }?.asJsonArray?.size() ?: 0
                4 -> meditation.count { it > HIGH }
                else -> 0
            }
    }

    class Firmware(var chipType: String, var version: String, var content: String, var bin: ByteArray, var music: List<ByteArray>)

    private class Fail(val code: Int, message: String) : Exception(message)

    private val users = ArrayList<Account>()
    private val records = ArrayList<Record>()
    val tokens = HashMap<String, String>()
    private val feedbacks = ArrayList<String>()
    private val codes = HashMap<String, String>()
    private val files = HashMap<String, Pair<String, ByteArray>>()

    /** App version answered by /v2/version (compared as a string with versionName: the default offers no update), with an empty apk served here. */
    var appVersion = "0.0.0"
    /** Answered by /v3/tune/firmware in this order (UpgradeActivity reads [0] for "st", [1] for "at"). */
    val firmware = arrayListOf(
        Firmware("st", "1.0.0", "", ByteArray(0), listOf()),
        Firmware("at", "1.0.0", "", ByteArray(0), listOf())
    )
    /** Singer names searchTags finds besides the singer tags users added. */
    private val singers = arrayListOf("Lena Vale", "The Quiet Hours", "Marco Feld")

    var baseUrl = ""
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private val random = SecureRandom()
    private var nextUserId = 1001
    private var nextTagId = 1
    private var nextTrainId = 1

    fun start(): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        s.executor = executor
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        baseUrl = "http://127.0.0.1:${s.address.port}"
        return baseUrl
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    fun codeFor(account: String): String? = synchronized(this) { codes[account] }

    fun expireAllTokens() = synchronized(this) { tokens.clear() }

    fun account(phoneOrMailbox: String): Account? = synchronized(this) {
        users.firstOrNull { it.phone == phoneOrMailbox || it.mailbox == phoneOrMailbox }
    }

    fun recordsOf(user: Account): List<Record> = synchronized(this) { records.filter { it.userId == user.userId } }

    /** Creates an account as the register endpoints do (an "@" makes it a mailbox). */
    fun createUser(account: String, password: String): Account = synchronized(this) {
        val user = Account((nextUserId++).toString())
        if (account.contains("@")) user.mailbox = account else user.phone = account
        user.password = password
        // Every account has an avatar (a default one at first).
        files["avatar/default.png"] = "image/png" to DEFAULT_AVATAR
        user.avatar = "$baseUrl/files/avatar/default.png"
        SECTIONS.indices.forEach { typeId -> DEFAULT_TAGS[typeId].forEach { user.tags.add(Tag(nextTagId++, it, typeId, 0)) } }
        user.config = Gson().toJsonTree(PRESETS.map { mapOf(it to 1) })
        users.add(user)
        user
    }

    fun issueToken(user: Account): String = synchronized(this) {
        val token = (1..32).map { "0123456789abcdef"[random.nextInt(16)] }.joinToString("")
        tokens[token] = user.userId
        token
    }

    /**
     * What syncData does: the records become one new sync of the user. A training already held (same
     * start time and mode), such as one the headband sends again after a failed upload, is not added again.
     */
    fun sync(user: Account, brainWave: JsonArray): Int = synchronized(this) {
        val now = System.currentTimeMillis() / 1000
        val before = records.size
        brainWave.forEach {
            val record = Record(nextTrainId, user.userId, user.syncCount + 1, now, it.asJsonObject)
            if (recordsOf(user).none { held -> held.startTime == record.startTime && held.type == record.type }) {
                records.add(record)
                nextTrainId++
            }
        }
        if (records.size > before) user.syncCount++
        records.size - before
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            val body = ex.requestBody.readBytes()
            val query = params(ex.requestURI.rawQuery ?: "")
            when {
                path.startsWith("/files/") -> {
                    val file = synchronized(this) { files[path.removePrefix("/files/")] }
                    if (file == null) send(ex, 404, "text/plain", "not found".toByteArray())
                    else send(ex, 200, file.first, file.second)
                }
                path == "/h5/detail" -> send(ex, 200, "text/html; charset=utf-8", synchronized(this) { detailPage(query) }.toByteArray())
                path == "/h5/feedback" -> send(ex, 200, "text/html; charset=utf-8", synchronized(this) {
                    feedbackPage(query + params(String(body)), ex.requestMethod == "POST")
                }.toByteArray())
                else -> {
                    val reply = try {
                        synchronized(this) { api(path, ex.requestHeaders.getFirst("Content-Type") ?: "", body) }
                    } catch (e: Fail) {
                        mapOf("code" to e.code, "msg" to e.message)
                    }
                    send(ex, 200, "application/json; charset=utf-8", Gson().toJson(reply).toByteArray())
                }
            }
        } catch (e: Exception) {
            send(ex, 500, "text/plain", e.toString().toByteArray())
        }
    }

    private fun api(path: String, contentType: String, body: ByteArray): Map<String, Any?> {
        var upload: Triple<String, String, ByteArray>? = null
        val p = if (contentType.startsWith("multipart/")) {
            multipart(contentType, body).also { upload = it.second }.first
        } else {
            JsonParser.parseString(String(body, Charsets.UTF_8).ifEmpty { "{}" }).asJsonObject
        }
        when (path) {
            "/v1/sendphonecode" -> return sendCode(p.str("phone"), false)
            "/v2/sendmailboxcode" -> return sendCode(dec(p.str("mailbox")), false)
            "/v1/sendfindphonecode" -> return sendCode(p.str("phone"), true)
            "/v2/SendMailboxCode" -> return sendCode(dec(p.str("mailbox")), true)
            "/v1/phoneregister" -> return register(dec(p.str("phone")), dec(p.str("phoneCode")), dec(p.str("password")))
            "/v2/mailboxregister" -> return register(dec(p.str("mailbox")), dec(p.str("mailboxCode")), dec(p.str("password")))
            "/v1/phoneforgotpwd" -> return resetPassword(dec(p.str("phone")), dec(p.str("phonecode")), dec(p.str("password")))
            "/v1/mailboxforgotpwd" -> return resetPassword(dec(p.str("mailbox")), dec(p.str("mailboxCode")), dec(p.str("pwd")))
            "/v2/login" -> {
                val user = account(dec(p.str("username")))
                if (user == null || user.password != dec(p.str("userpwd"))) fail("Wrong account or password")
                return ok("nick_name" to user.nickname, "user_id" to user.userId, "avatar" to user.avatar,
                    "token" to issueToken(user), "userInfo" to userInfo(user))
            }
            "/v2/version" -> {
                files["app.apk"] = "application/vnd.android.package-archive" to ByteArray(0)
                return ok("version" to appVersion, "url" to "$baseUrl/files/app.apk")
            }
            "/v3/tune/firmware" -> return ok("firmware" to firmware.map { f ->
                files["firmware/${f.chipType}.bin"] = "application/octet-stream" to f.bin
                f.music.forEachIndexed { i, bytes -> files["firmware/${f.chipType}-music-$i.bin"] = "application/octet-stream" to bytes }
                mapOf("chipType" to f.chipType, "version" to f.version, "content" to f.content,
                    "link" to "$baseUrl/files/firmware/${f.chipType}.bin",
                    "music" to f.music.indices.map { "$baseUrl/files/firmware/${f.chipType}-music-$it.bin" })
            })
        }
        val user = signed(p)
        return when (path) {
            "/v1/getuserinfo" -> ok(*userInfo(user).toList().toTypedArray(), "user_id" to user.userId)
            "/v1/updateuserinfo" -> {
                if (p.str("user_id") != user.userId) fail("Wrong user")
                if (p.has("nickname")) user.nickname = p.str("nickname")
                if (p.has("sex")) user.sex = p.int("sex")
                ok()
            }
            "/v1/sendbindphonecode" -> {
                if (users.any { it.phone == p.str("phone") && it !== user }) fail("The phone is already bound")
                sendCode(p.str("phone"), null)
            }
            "/v1/updatephone" -> {
                checkCode(p.str("phone"), p.str("phonecode"))
                user.phone = p.str("phone")
                ok()
            }
            "/v3/bindEmailCode" -> {
                if (users.any { it.mailbox == p.str("mailbox") && it !== user }) fail("The mailbox is already bound")
                sendCode(p.str("mailbox"), null)
            }
            "/v3/updateMailBox" -> {
                checkCode(p.str("mailbox"), p.str("mailboxCode"))
                user.mailbox = p.str("mailbox")
                ok()
            }
            "/v1/uploadavatar" -> {
                val (fileName, type, bytes) = upload ?: fail("No file")
                val name = "avatar/${user.userId}-${System.nanoTime()}.${fileName.substringAfterLast('.', "jpg")}"
                files[name] = type to bytes
                user.avatar = "$baseUrl/files/$name"
                ok("avatar" to user.avatar)
            }
            "/v3/usernameByUserId" -> ok("username" to (users.firstOrNull { it.userId == p.str("userId") } ?: fail("No such user")).nickname)
            "/v3/tune/syncData" -> ok("count" to sync(user, p.getAsJsonArray("brainWave") ?: JsonArray()))
            "/v3/tune/recentData" -> {
                val last = recordsOf(user).filter { it.syncNumber == user.syncCount }.sortedBy { it.startTime }
                if (last.isEmpty()) return ok("num" to 0, "times" to 0, "syncNumber" to user.syncCount)
                val today = Calendar.getInstance()
                val synced = Calendar.getInstance().apply { timeInMillis = last[0].syncTime * 1000 }
                ok("syncTime" to last[0].syncTime, "num" to last.size, "times" to last.sumOf { it.endTime - it.startTime },
                    "syncNumber" to user.syncCount,
                    "isToday" to if (today.get(Calendar.YEAR) == synced.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) == synced.get(Calendar.DAY_OF_YEAR)) 1 else 0,
                    "focusArr" to last.map { it.averageFocus }, "relaxArr" to last.map { it.averageRelax })
            }
            "/v3/tune/getListBySyncNumber" -> ok("list" to page(
                recordsOf(user).filter { it.syncNumber <= p.int("syncNumber") }.sortedByDescending { it.startTime }, p
            ).map { r ->
                mapOf("trainId" to r.trainId, "type" to r.type, "startTime" to r.startTime, "endTime" to r.endTime,
                    "averageFocus" to r.averageFocus, "averageRelax" to r.averageRelax,
                    "tags" to r.tagIds.mapNotNull { id -> user.tags.firstOrNull { it.id == id }?.name })
            })
            "/v3/tune/calendarMonth" -> {
                val (y, m) = p.str("date").split("-").map { it.toInt() }
                ok("days" to recordsOf(user).map { localDate(it, p.str("timeZone")) }
                    .filter { it[0] == y && it[1] == m }.map { it[2] }.distinct().sorted())
            }
            "/v3/tune/getDataByDay" -> {
                val day = p.str("date").split("-").map { it.toInt() }
                ok("list" to page(recordsOf(user).filter { localDate(it, p.str("timeZone")) == day }.sortedBy { it.startTime }, p).map {
                    mapOf("trainId" to it.trainId, "type" to it.type, "startTime" to it.startTime, "endTime" to it.endTime, "flowTimes" to it.flowTimes)
                })
            }
            "/v3/tune/getTagList" -> {
                val record = records.firstOrNull { it.trainId == p.int("trainId") && it.userId == user.userId }
                ok("tagList" to SECTIONS.mapIndexed { typeId, name ->
                    mapOf("typeNmae" to name, "typeId" to typeId, "list" to user.tags.filter { it.typeId == typeId }.map {
                        mapOf("id" to it.id, "name" to it.name, "isCustom" to it.isCustom, "selected" to if (record?.tagIds?.contains(it.id) == true) 1 else 0)
                    })
                }, "remark" to (record?.remark ?: ""))
            }
            "/v3/tune/addTag" -> {
                val typeId = p.int("typeId")
                if (typeId !in SECTIONS.indices || p.str("name").isEmpty()) fail("Wrong tag")
                val tag = Tag(nextTagId++, p.str("name"), typeId, 1)
                user.tags.add(tag)
                ok("id" to tag.id)
            }
            "/v3/tune/delTag" -> {
                val ids = p.str("tagIds").split(",").mapNotNull { it.trim().toIntOrNull() }
                user.tags.removeAll { it.id in ids }
                recordsOf(user).forEach { r -> r.tagIds = r.tagIds - ids.toSet() }
                ok()
            }
            "/v3/tune/selectTags" -> {
                val record = records.firstOrNull { it.trainId == p.int("trainId") && it.userId == user.userId } ?: fail("No such training")
                record.tagIds = p.str("tagIds").split(",").mapNotNull { it.trim().toIntOrNull() }.filter { id -> user.tags.any { it.id == id } }
                record.remark = p.str("remark")
                ok()
            }
            "/v3/tune/searchTags" -> {
                val known = singers + users.flatMap { u -> u.tags.filter { it.typeId == SINGER }.map { it.name } }
                ok("list" to known.filter { it.contains(p.str("name"), true) }.distinct())
            }
            "/v3/tune/getModelConfig" -> ok("config" to user.config)
            "/v3/tune/updateModelConfig" -> {
                user.config = p.getAsJsonArray("config") ?: fail("No config")
                ok()
            }
            else -> fail("Unknown path $path", 40400)
        }
    }

    private fun ok(vararg fields: Pair<String, Any?>): Map<String, Any?> = mapOf("code" to 0, "msg" to "success", *fields)

    private fun fail(msg: String, code: Int = 40000): Nothing = throw Fail(code, msg)

    private fun userInfo(user: Account): Map<String, Any?> = mapOf("nickname" to user.nickname, "avatar" to user.avatar, "sex" to user.sex,
        "phone" to user.phone, "mailbox" to user.mailbox)

    /** Token known and signature = SHA-1 of token + nonce + timestamp (JSONObjectUtil.signatureJSONObject). */
    private fun signed(p: JsonObject): Account {
        val userId = tokens[p.str("token")] ?: fail("Login expired, please log in again", 40001)
        if (sha1(p.str("token") + p.str("nonce") + p.str("timestamp")) != p.str("signature")) fail("Signature error", 40002)
        return users.first { it.userId == userId }
    }

    /** registered: true = the account must exist (password reset), false = must not (register), null = either. */
    private fun sendCode(account: String, registered: Boolean?): Map<String, Any?> {
        if (account.isEmpty()) fail("Empty account")
        if (registered == true && account(account) == null) fail("The account is not registered")
        if (registered == false && account(account) != null) fail("The account is already registered")
        codes[account] = (1..6).map { random.nextInt(10) }.joinToString("")
        return ok()
    }

    private fun checkCode(account: String, code: String) {
        if (code.isEmpty() || codes[account] != code) fail("Wrong verification code")
        codes.remove(account)
    }

    private fun register(account: String, code: String, password: String): Map<String, Any?> {
        if (account(account) != null) fail("The account is already registered")
        checkCode(account, code)
        createUser(account, password)
        return ok()
    }

    private fun resetPassword(account: String, code: String, password: String): Map<String, Any?> {
        val user = account(account) ?: fail("The account is not registered")
        checkCode(account, code)
        user.password = password
        return ok()
    }

    private fun page(list: List<Record>, p: JsonObject): List<Record> {
        val page = maxOf(1, p.str("page").toIntOrNull() ?: 1)
        val length = maxOf(1, p.str("length").toIntOrNull() ?: 10)
        return list.drop((page - 1) * length).take(length)
    }

    /** [year, month, day] of the record's start in the given time zone. */
    private fun localDate(record: Record, timeZone: String): List<Int> {
        val cal = Calendar.getInstance(TimeZone.getTimeZone(timeZone)).apply { timeInMillis = record.startTime * 1000 }
        return listOf(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH))
    }

    private fun detailPage(q: Map<String, String>): String {
        val userId = tokens[q["token"]] ?: return html("Login expired", "<p>Please log in again.</p>")
        val r = records.firstOrNull { it.trainId == q["trainId"]?.toIntOrNull() && it.userId == userId }
            ?: return html("Not found", "<p>No such training.</p>")
        val user = users.first { it.userId == userId }
        val fmt = { t: Long -> Calendar.getInstance().apply { timeInMillis = t * 1000 }.let {
            String.format("%04d-%02d-%02d %02d:%02d:%02d", it.get(Calendar.YEAR), it.get(Calendar.MONTH) + 1,
                it.get(Calendar.DAY_OF_MONTH), it.get(Calendar.HOUR_OF_DAY), it.get(Calendar.MINUTE), it.get(Calendar.SECOND)) } }
        val line = { values: List<Int>, color: String -> "<polyline fill='none' stroke='$color' points='" +
            values.mapIndexed { i, v -> "${i * 300.0 / maxOf(1, values.size - 1)},${100 - v}" }.joinToString(" ") + "'/>" }
        val tags = r.tagIds.mapNotNull { id -> user.tags.firstOrNull { it.id == id }?.name }
        return html(TYPE_NAMES[r.type] ?: "Training", """
            <table>
            <tr><td>Start</td><td id='start'>${fmt(r.startTime)}</td></tr>
            <tr><td>End</td><td id='end'>${fmt(r.endTime)}</td></tr>
            <tr><td>Duration</td><td id='duration'>${r.endTime - r.startTime} s</td></tr>
            <tr><td>Average focus</td><td id='focus'>${r.averageFocus}</td></tr>
            <tr><td>Average relax</td><td id='relax'>${r.averageRelax}</td></tr>
            <tr><td>${FLOW_NAMES[r.type] ?: "Flow"}</td><td id='flow'>${r.flowTimes}</td></tr>
            <tr><td>Tags</td><td id='tags'>${esc(tags.joinToString(", "))}</td></tr>
            <tr><td>Remark</td><td id='remark'>${esc(r.remark)}</td></tr>
            </table>
            <svg viewBox='0 0 300 100' width='100%'>${line(r.attention, "#e79995")}${line(r.meditation, "#94cdfd")}</svg>
        """.trimIndent())
    }

    private fun feedbackPage(q: Map<String, String>, post: Boolean): String {
        if (post && !q["content"].isNullOrBlank()) {
            feedbacks.add("(${q["contact"] ?: ""}): ${q["content"]}")
            return html("Feedback", "<p id='done'>Thank you for your feedback.</p>")
        }
        return html("Feedback", """
            <form method='post' action='/h5/feedback'>
            <textarea name='content' rows='6' style='width:100%' placeholder='Your feedback'></textarea>
            <input name='contact' style='width:100%' placeholder='Phone or e-mail (optional)'/>
            <button type='submit'>Submit</button>
            </form>
        """.trimIndent())
    }

    private fun html(title: String, body: String) =
        "<!DOCTYPE html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width'>" +
            "<title>${esc(title)}</title></head><body><h2>${esc(title)}</h2>$body</body></html>"

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;")

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun params(s: String): Map<String, String> = s.split("&").filter { it.contains("=") }.associate {
        URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
    }

    /** Text parts as a JsonObject, and the file part (file name, content type, bytes). */
    private fun multipart(contentType: String, body: ByteArray): Pair<JsonObject, Triple<String, String, ByteArray>?> {
        val boundary = "--" + contentType.substringAfter("boundary=").substringBefore(";").trim('"')
        val fields = JsonObject()
        var file: Triple<String, String, ByteArray>? = null
        for (part in String(body, Charsets.ISO_8859_1).split(boundary).drop(1)) {
            if (part.startsWith("--")) break
            val head = part.substringBefore("\r\n\r\n")
            val data = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            val name = Regex(" name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            val fileName = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            if (fileName != null) {
                val type = Regex("(?i)content-type: *([^\r\n]+)").find(head)?.groupValues?.get(1) ?: "application/octet-stream"
                file = Triple(fileName, type, data.toByteArray(Charsets.ISO_8859_1))
            } else {
                fields.addProperty(name, String(data.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8))
            }
        }
        return fields to file
    }

    /** Undoes NetworkManager.encrypt applied twice (AES/ECB with PKCS#7 padding, uppercase hex, same key). */
    private fun dec(hex: String): String {
        var s = hex
        repeat(2) {
            val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(AES_KEY.toByteArray(), "AES"))
            s = try {
                String(cipher.doFinal(s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()), Charsets.UTF_8)
            } catch (e: Exception) {
                fail("Bad encrypted value")
            }
        }
        return s
    }

    companion object {
        private const val AES_KEY = "YOUR_AES_KEY_PLACEHOLDER_32BYTES"
        private const val HIGH = 70
        private val DEFAULT_AVATAR = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")
        private const val SINGER = 2
        /** typeId = index; EditTagActivity opens the singer search for the third section and adds singers with typeId "2". */
        val SECTIONS = listOf("Scene", "Music", "Singer", "Activity", "Mood", "Other")
        private val DEFAULT_TAGS = listOf(listOf("Study", "Work", "Reading"), listOf("Classical", "Pop", "Nature sounds"),
            listOf(), listOf("Before sleep", "Commute", "Sport"), listOf("Calm", "Tired", "Anxious"), listOf())
        /** The six presets PresetActivity knows, in the order of their offsets 0..5. */
        val PRESETS = listOf("低功耗音乐", "番茄钟", "静默", "走神检测", "冥想", "软件直连")
        private val TYPE_NAMES = mapOf(1 to "Tomato timer", 2 to "Silence", 3 to "Distraction detection", 4 to "Meditation")
        private val FLOW_NAMES = mapOf(1 to "High focus (s)", 2 to "Longest deep relax (s)", 3 to "Distractions", 4 to "Deep relax (s)")

        private fun sha1(s: String) = MessageDigest.getInstance("SHA-1").digest(s.toByteArray()).joinToString("") { String.format("%02x", it) }
        private fun JsonObject.str(key: String): String = get(key)?.takeIf { !it.isJsonNull }?.asString ?: ""
        private fun JsonObject.int(key: String): Int = str(key).toDoubleOrNull()?.toInt() ?: 0
    }
}
