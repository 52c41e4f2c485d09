/*
 * Stand-in for the app's backend (tests and the start command only, not part of the app):
 * the small HTTP layer under BackendStandIn and AllohaStandIn. It reads a request (query string,
 * form, JSON or multipart body) into one parameter view and writes JSON answers, on the JDK's
 * com.sun.net.httpserver.
 */
package com.example.stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** An uploaded part of a multipart body. */
class Upload(val fileName: String?, val contentType: String?, val bytes: ByteArray)

/** One request: every parameter from the query string, a form, a JSON object or a multipart body. */
class Req(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val body: ByteArray,
    val contentType: String,
) {
    private val type = contentType.lowercase()
    val json: JsonObject? by lazy {
        if (!type.contains("json") && body.firstOrNull()?.toInt()?.toChar() != '{') null
        else runCatching { Json.parseToJsonElement(String(body, Charsets.UTF_8)) as? JsonObject }.getOrNull()
    }
    private val form: Map<String, String> by lazy {
        if (type.contains("x-www-form-urlencoded")) parseQuery(String(body, Charsets.UTF_8)) else emptyMap()
    }
    private val parts: Map<String, Upload> by lazy {
        if (type.startsWith("multipart/")) parseMultipart(body, contentType) else emptyMap()
    }

    /** Text value of a parameter, wherever the client put it. */
    fun param(name: String): String? {
        query[name]?.let { return it }
        form[name]?.let { return it }
        parts[name]?.takeIf { it.fileName == null }?.let { return String(it.bytes, Charsets.UTF_8) }
        val v = json?.get(name) ?: return null
        return when (v) {
            is JsonNull -> null
            is JsonPrimitive -> v.contentOrNull
            else -> v.toString()
        }
    }

    /** The first parameter present among [names]. */
    fun any(vararg names: String): String? = names.firstNotNullOfOrNull { param(it) }

    fun int(vararg names: String): Int? = any(*names)?.trim()?.toIntOrNull()
    fun long(vararg names: String): Long? = any(*names)?.trim()?.toLongOrNull()

    /** A list parameter: a JSON array, repeated or comma-separated text. */
    fun list(name: String): List<String> {
        val v = json?.get(name)
        if (v is JsonArray) return v.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        val text = param(name) ?: return emptyList()
        val trimmed = text.trim()
        if (trimmed.startsWith("[")) {
            runCatching { return (Json.parseToJsonElement(trimmed) as JsonArray).mapNotNull { (it as? JsonPrimitive)?.contentOrNull } }
        }
        return trimmed.split(',').map { it.trim() }.filter { it.isNotEmpty() }
    }

    /** The uploaded file part, the first one when none is named. */
    fun file(name: String? = null): Upload? =
        (name?.let { parts[it] }) ?: parts.values.firstOrNull { it.fileName != null }

    /** All parameters as text (for records of what was sent). */
    fun allParams(): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        json?.keys?.forEach { k -> param(k)?.let { out[k] = it } }
        parts.forEach { (k, p) -> if (p.fileName == null) out[k] = String(p.bytes, Charsets.UTF_8) }
        out.putAll(form)
        out.putAll(query)
        return out
    }
}

/** An answer: JSON by default, raw bytes when [bytes] is set. */
class Res(val status: Int, val json: JsonElement? = null, val bytes: ByteArray? = null, val type: String = "application/json; charset=utf-8")

fun ok(json: JsonElement) = Res(200, json)
fun fail(status: Int, error: String) = Res(status, obj("error" to error, "message" to error))

/** Builds JSON from plain Kotlin values (maps, lists, numbers, strings, booleans, null). */
fun toJson(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { (k, x) -> k.toString() to toJson(x) })
    is Iterable<*> -> JsonArray(v.map { toJson(it) })
    else -> JsonPrimitive(v.toString())
}

fun obj(vararg pairs: Pair<String, Any?>): JsonObject = toJson(linkedMapOf(*pairs)) as JsonObject

fun parseQuery(q: String?): Map<String, String> {
    if (q.isNullOrEmpty()) return emptyMap()
    val out = LinkedHashMap<String, String>()
    q.split('&').filter { it.isNotEmpty() }.forEach { kv ->
        val i = kv.indexOf('=')
        val k = URLDecoder.decode(if (i < 0) kv else kv.substring(0, i), "UTF-8")
        val v = if (i < 0) "" else URLDecoder.decode(kv.substring(i + 1), "UTF-8")
        out[k] = out[k]?.let { "$it,$v" } ?: v
    }
    return out
}

private fun parseMultipart(body: ByteArray, contentType: String): Map<String, Upload> {
    val boundary = contentType.substringAfter("boundary=", "").trim().trim('"').takeIf { it.isNotEmpty() }
        ?: return emptyMap()
    val text = String(body, Charsets.ISO_8859_1) // byte-preserving
    val out = LinkedHashMap<String, Upload>()
    text.split("--$boundary").forEach { raw ->
        val part = raw.removePrefix("\r\n")
        val headerEnd = part.indexOf("\r\n\r\n")
        if (headerEnd < 0) return@forEach
        val headers = part.substring(0, headerEnd)
        val content = part.substring(headerEnd + 4).removeSuffix("\r\n")
        // A part may carry more than one Content-Disposition line (name in one, filename in another).
        val disposition = headers.lines().filter { it.lowercase().startsWith("content-disposition") }.joinToString("; ")
        val name = Regex("""(?:^|[;:\s])name="?([^";]*)"?""").find(disposition)?.groupValues?.get(1)?.trim() ?: return@forEach
        val fileName = Regex("""filename="?([^";]*)"?""").find(disposition)?.groupValues?.get(1)?.trim()
        val type = headers.lines().firstOrNull { it.lowercase().startsWith("content-type") }?.substringAfter(':')?.trim()
        out[name] = Upload(fileName, type, content.toByteArray(Charsets.ISO_8859_1))
    }
    return out
}

/** A server on 127.0.0.1 with an ephemeral port that hands every request to [handle]. */
class LocalHttp(private val handle: (Req) -> Res) {
    private val executor: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "backend-stand-in").apply { isDaemon = true }
    }
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex -> serve(ex) }
        executor = this@LocalHttp.executor
        start()
    }

    val url: String = "http://127.0.0.1:${server.address.port}"

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun serve(ex: HttpExchange) {
        val res = try {
            val req = Req(
                method = ex.requestMethod.uppercase(),
                path = ex.requestURI.rawPath.let { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }.trimEnd('/').ifEmpty { "/" },
                query = parseQuery(ex.requestURI.rawQuery),
                body = ex.requestBody.readBytes(),
                contentType = ex.requestHeaders.getFirst("Content-Type").orEmpty(),
            )
            handle(req)
        } catch (e: Exception) {
            fail(500, e.toString())
        }
        val bytes = res.bytes ?: (res.json ?: JsonNull).toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", res.type)
        ex.sendResponseHeaders(res.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) } else ex.close()
    }
}
