/*
 * Stand-in for the two HTTP back ends the app talks to, which cannot be had here: the backend host
 * (Backend.BACKEND_API_RELEASE, served at http://127.0.0.1:PORT/b/) and the per-country mobile host
 * (Backend.MOBILE_API_RELEASE, served at http://127.0.0.1:PORT/m/{countryId}/), plus the images
 * their answers link to (http://127.0.0.1:PORT/img/NAME, a solid placeholder or an uploaded avatar).
 * It answers only the calls the app's code makes (backend/Backend*.kt), working on state it keeps
 * per member: the seed stand-in-server/seed.json, loaded at start and changed by the calls.
 * Backend reads the two base URLs from the system properties backend.url and mobile.url;
 * start() sets them in its own JVM, main(args) prints them for another one.
 */
package com.garrorel.app.stubs.server

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import javax.imageio.ImageIO

class StandInServer(private val requestedPort: Int = 0, seedResource: String = "/stand-in-server/seed.json") {

    companion object {
        /** Prints the base URLs and serves until the process ends. args[0] is the port (8080 when missing). */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = StandInServer(args.firstOrNull()?.toInt() ?: 8080).start()
            println("backend.url=${server.backendUrl}")
            println("mobile.url=${server.mobileUrl}")
        }
    }

    /** The whole state: the seed as loaded, then changed in place by the calls. */
    val seed: JsonObject = normalize(JsonParser.parseReader(InputStreamReader(
        StandInServer::class.java.getResourceAsStream(seedResource)!!, Charsets.UTF_8)).asJsonObject) as JsonObject
    val app: JsonObject get() = seed.getAsJsonObject("app")
    val members: List<JsonObject> get() = seed.arr("members").objs()
    fun member(cc: String?): JsonObject? = members.find { it.str("cc") == cc }

    class Session(val cc: String, val kind: Tok, val expires: Long, val parent: String?)
    val sessions = HashMap<String, Session>()
    var accessTokenLifetimeMs = 30L * 24 * 3600 * 1000
    var mobileTokenLifetimeMs = 3600L * 1000
    /** The password-reset codes an e-mail would carry, by card number. */
    val resetCodes = HashMap<String, String>()
    /** Messages sent through the support form, part name to text (files as "name (N bytes)"). */
    val feedback = ArrayList<Map<String, String>>()
    val uploads = HashMap<String, ByteArray>()
    /** Time the answer to a path takes, as over a real network (0: at once). */
    @Volatile var latencyMs: (path: String) -> Long = { 0L }
    /** Every request served, in order, as "METHOD uri -> status". */
    val requests: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()
    private var lastId = 1000
    fun nextId() = ++lastId

    private var http: HttpServer? = null
    val port: Int get() = http!!.address.port
    val base: String get() = "http://127.0.0.1:$port/"
    val backendUrl: String get() = "${base}b/"
    val mobileUrl: String get() = "${base}m/{countryId}/"

    fun start(): StandInServer {
        http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0).apply {
            createContext("/") { handle(it) }
            start()
        }
        System.setProperty("backend.url", backendUrl)
        System.setProperty("mobile.url", mobileUrl)
        return this
    }

    fun stop() {
        http?.stop(0)
        http = null
        System.clearProperty("backend.url")
        System.clearProperty("mobile.url")
    }

    // ROUTER

    enum class Tok { ACC, MOB, ANY }
    class Route(val host: String, val method: String, val parts: List<String>, val tok: Tok?, val run: Req.() -> Any?)
    private val routes = ArrayList<Route>()

    /** path is written as in the Retrofit annotation; {name} takes one segment, a trailing slash counts. */
    fun on(host: String, method: String, path: String, tok: Tok?, run: Req.() -> Any?) {
        routes += Route(host, method, path.split('/'), tok, run)
    }

    init {
        backendRoutes()
        mobileRoutes()
    }

    inner class Req(val ex: HttpExchange, val host: String, val country: String, val path: String) {
        val method: String = ex.requestMethod
        val query = parseForm(ex.requestURI.rawQuery)
        private val raw = ex.requestBody.readBytes()
        private val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        val form = if (type.startsWith("application/x-www-form-urlencoded")) parseForm(String(raw, Charsets.UTF_8)) else emptyMap()
        val json: JsonElement by lazy { if (raw.isEmpty()) JsonNull.INSTANCE else JsonParser.parseString(String(raw, Charsets.UTF_8)) }
        val params = HashMap<String, String>()
        lateinit var me: JsonObject

        fun q(name: String) = query[name]?.firstOrNull()
        fun f(name: String) = form[name]?.firstOrNull()
        fun p(name: String) = params.getValue(name)
        fun header(name: String): String? = ex.requestHeaders.getFirst(name)
        fun body(): JsonObject = json.takeIf { it.isJsonObject }?.asJsonObject ?: fail(400, "A JSON object is expected")

        /** multipart/form-data parts by name: (file name or null, bytes). */
        val parts: Map<String, Pair<String?, ByteArray>> by lazy {
            val boundary = "--" + type.substringAfter("boundary=", "").trim('"')
            String(raw, Charsets.ISO_8859_1).split(boundary).drop(1).filter { !it.startsWith("--") }.associate { chunk ->
                val head = chunk.substringBefore("\r\n\r\n")
                val name = Regex("[; ]name=\"([^\"]*)\"").find(head)?.groupValues?.get(1).orEmpty()
                val file = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
                name to (file to chunk.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
            }
        }
    }

    private fun handle(ex: HttpExchange) {
        latencyMs(ex.requestURI.rawPath).takeIf { it > 0 }?.let { Thread.sleep(it) }
        var status = 200
        var type = "application/json; charset=UTF-8"
        val body: ByteArray = try {
            val path = ex.requestURI.rawPath
            if (path.startsWith("/img/")) {
                type = "image/png"
                image(path.removePrefix("/img/"))
            } else {
                val segs = path.removePrefix("/").split('/', limit = 3)
                val req = when (segs[0]) {
                    "b" -> Req(ex, "b", "", path.removePrefix("/b/"))
                    "m" -> Req(ex, "m", segs.getOrElse(1) { "" }.uppercase(), segs.getOrElse(2) { "" })
                    else -> fail(404, "Unknown host $path")
                }
                GSON.toJson(dispatch(req)).replace("{base}", base).toByteArray(Charsets.UTF_8)
            }
        } catch (f: Fail) {
            status = f.status
            GSON.toJson(f.body).toByteArray(Charsets.UTF_8)
        } catch (e: Exception) {
            e.printStackTrace()
            status = 500
            GSON.toJson(Fail(500, e.toString()).body).toByteArray(Charsets.UTF_8)
        }
        ex.responseHeaders.add("Content-Type", type)
        requests += "${ex.requestMethod} ${ex.requestURI} -> $status"
        ex.sendResponseHeaders(status, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    private fun dispatch(req: Req): Any? {
        val segs = req.path.split('/').map { URLDecoder.decode(it, "UTF-8").trim() }
        // A literal segment wins over a {name} one: leads/tags/ is not the lead "tags".
        for (r in routes.sortedBy { it.parts.count { part -> part.startsWith("{") } }) {
            if (r.host != req.host || r.method != req.method || r.parts.size != segs.size) continue
            req.params.clear()
            val match = r.parts.indices.all { i ->
                val part = r.parts[i]
                if (part.startsWith("{")) { req.params[part.trim('{', '}')] = segs[i]; true } else part == segs[i]
            }
            if (!match) continue
            r.tok?.let { req.me = authorize(req.header("X-Access-Token"), it) }
            return r.run(req)
        }
        fail(404, "No ${req.method} ${req.path} on host ${req.host}")
    }

    // TOKENS

    fun issueToken(cc: String, kind: Tok, parent: String? = null): Pair<String, Long> {
        val token = UUID.randomUUID().toString().replace("-", "")
        val expires = System.currentTimeMillis() + if (kind == Tok.ACC) accessTokenLifetimeMs else mobileTokenLifetimeMs
        sessions[token] = Session(cc, kind, expires, parent)
        return token to expires
    }

    /** The member of a live token of the kind asked for; anything else is 401. */
    fun authorize(token: String?, kind: Tok): JsonObject {
        val s = sessions[token.orEmpty()]
        if (s != null && s.expires <= System.currentTimeMillis()) sessions.remove(token)
        if (s == null || s.expires <= System.currentTimeMillis() || (kind != Tok.ANY && s.kind != kind))
            fail(401, "Unknown or expired token", "UNAUTHORIZED")
        return member(s.cc) ?: fail(401, "No such member", "UNAUTHORIZED")
    }

    fun endSession(token: String) {
        sessions.remove(token)
        sessions.entries.removeIf { it.value.parent == token }
    }

    // IMAGES

    private fun image(name: String): ByteArray = uploads[name] ?: run {
        val img = BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color(Color.HSBtoRGB((name.hashCode() and 0xffff) / 65535f, 0.45f, 0.8f))
        g.fillRect(0, 0, 96, 96)
        g.dispose()
        ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    /** Turns every key NAMEDaysAgo of the seed into NAME: a date that many days ago (epoch seconds for timestamp). */
    private fun normalize(e: JsonElement): JsonElement {
        if (e.isJsonArray) e.asJsonArray.forEach { normalize(it) }
        if (e.isJsonObject) e.asJsonObject.entrySet().toList().forEach { (k, v) ->
            if (k.endsWith("DaysAgo")) {
                val name = k.removeSuffix("DaysAgo")
                val t = System.currentTimeMillis() - v.asLong * 24 * 3600 * 1000
                e.asJsonObject.remove(k)
                if (name == "timestamp") e.asJsonObject.addProperty(name, t / 1000) else e.asJsonObject.addProperty(name, formatDate(t))
            } else normalize(v)
        }
        return e
    }
}

// SHARED JSON AND FORM HELPERS

val GSON = GsonBuilder().serializeNulls().disableHtmlEscaping().create()!!

/** Same layout as Backend.DATE_PATTERN. */
const val DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ssZ"
fun formatDate(t: Long): String = SimpleDateFormat(DATE_PATTERN, Locale.US).format(Date(t))
fun parseDate(s: String): Long? = try { SimpleDateFormat(DATE_PATTERN, Locale.US).parse(s).time } catch (e: Exception) { null }

class Fail(val status: Int, message: String, code: String = status.toString()) : RuntimeException(message) {
    val body = json("httpCode" to status, "code" to code, "message" to message, "errors" to listOf(message))
}

fun fail(status: Int, message: String, code: String = status.toString()): Nothing = throw Fail(status, message, code)

fun json(vararg pairs: Pair<String, Any?>) = JsonObject().apply {
    pairs.forEach { (k, v) -> add(k, v as? JsonElement ?: GSON.toJsonTree(v)) }
}

fun JsonObject.value(k: String): JsonElement? = get(k)?.takeUnless { it.isJsonNull }
fun JsonObject.str(k: String): String = value(k)?.let { if (it.isJsonPrimitive) it.asString else it.toString() } ?: ""
fun JsonObject.num(k: String): Double = str(k).toDoubleOrNull() ?: 0.0
fun JsonObject.bool(k: String): Boolean = str(k).let { it == "true" || it == "1" || it == "Y" }
fun JsonObject.arr(k: String): JsonArray = value(k)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray().also { add(k, it) }
fun JsonObject.obj(k: String): JsonObject = value(k)?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject().also { add(k, it) }
fun JsonObject.pick(vararg keys: String) = JsonObject().also { out -> keys.forEach { out.add(it, get(it)?.deepCopy() ?: JsonNull.INSTANCE) } }
fun JsonArray.objs(): List<JsonObject> = map { it.asJsonObject }
fun JsonArray.strs(): List<String> = map { it.asString }
fun Iterable<Any?>.toJsonArray() = JsonArray().also { a -> forEach { a.add(it as? JsonElement ?: GSON.toJsonTree(it)) } }

fun parseForm(s: String?): Map<String, List<String>> {
    val out = LinkedHashMap<String, MutableList<String>>()
    s?.split('&')?.filter { it.isNotEmpty() }?.forEach {
        val (k, v) = (it.split('=', limit = 2) + "").take(2).map { p -> URLDecoder.decode(p, "UTF-8") }
        out.getOrPut(k) { ArrayList() }.add(v)
    }
    return out
}

/** A number as the app shows points and money: no decimals when whole, else two. */
fun amount(d: Double): String = if (d == Math.floor(d)) d.toLong().toString() else String.format(Locale.US, "%.2f", d)
