/*
 * Local backend stand-in (stubs/backend, test class path only): one HTTP request as the stand-in
 * server reads it (method, path, query, headers, cookies such as lk_jwt, and a JSON or form body).
 */
package com.evdatra.backend

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.security.MessageDigest

internal class StandInRequest(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val cookies: Map<String, String>,
    val rawBody: String,
    val body: Map<String, Any?>,
) {
    /** A value the caller sent, from the body first, then the query string. */
    fun param(name: String): String? {
        val v = body[name] ?: query[name]
        return when (v) {
            null -> null
            is Map<*, *>, is List<*> -> StandInJson.write(v)
            is Double -> if (v == Math.rint(v)) v.toLong().toString() else v.toString()
            else -> v.toString()
        }?.takeIf { it.isNotBlank() }
    }

    fun header(name: String): String? = headers[name.lowercase()]?.takeIf { it.isNotBlank() }

    val isWrite: Boolean get() = method != "GET" && method != "HEAD"

    /** The "payload" member as the client wrote it, or else the whole body. */
    val payloadText: String get() = StandInJson.rawMember(rawBody, "payload")?.let {
        // A payload sent as a JSON string (e.g. signed_payload_json) is hashed as that string.
        if (it.startsWith("\"")) (StandInJson.parse(it) as String) else it
    } ?: rawBody

    companion object {
        fun read(ex: HttpExchange): StandInRequest {
            val uri = ex.requestURI
            val headers = LinkedHashMap<String, String>()
            for ((k, v) in ex.requestHeaders) if (k != null && v.isNotEmpty()) headers[k.lowercase()] = v.joinToString(",")
            val cookies = LinkedHashMap<String, String>()
            headers["cookie"]?.split(';')?.forEach { part ->
                val eq = part.indexOf('=')
                if (eq > 0) cookies.putIfAbsent(part.substring(0, eq).trim(), part.substring(eq + 1).trim())
            }
            val raw = ex.requestBody.use { String(it.readBytes(), Charsets.UTF_8) }
            val type = headers["content-type"].orEmpty()
            val trimmed = raw.trim()
            val body: Map<String, Any?> = when {
                trimmed.startsWith("{") -> StandInJson.parseObject(trimmed) ?: emptyMap()
                type.contains("x-www-form-urlencoded") || (trimmed.contains('=') && !trimmed.startsWith("[")) -> form(trimmed)
                else -> emptyMap()
            }
            return StandInRequest(
                ex.requestMethod.uppercase(),
                uri.rawPath ?: "/",
                form(uri.rawQuery.orEmpty()),
                headers,
                cookies,
                raw,
                body,
            )
        }

        fun form(raw: String): Map<String, String> {
            val out = LinkedHashMap<String, String>()
            if (raw.isBlank()) return out
            for (part in raw.split('&')) {
                val eq = part.indexOf('=')
                val k = if (eq >= 0) part.substring(0, eq) else part
                val v = if (eq >= 0) part.substring(eq + 1) else ""
                val key = runCatching { URLDecoder.decode(k, "UTF-8") }.getOrDefault(k)
                if (key.isNotEmpty()) out.putIfAbsent(key, runCatching { URLDecoder.decode(v, "UTF-8") }.getOrDefault(v))
            }
            return out
        }

        fun sha256(text: String): String =
            MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
    }
}
