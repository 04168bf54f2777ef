/*
 * Google Drive stand-in (stubs/backend, test class path only): a small HTTP server of the project's
 * own (JDK com.sun.net.httpserver) on 127.0.0.1 that answers the part of the Drive v3 API the app's
 * Google Drive backup uses, in place of https://www.googleapis.com: resumable uploads (start a
 * session, send chunks with Content-Range, ask how far an upload got), file metadata with size,
 * MD5 and appProperties, file download (alt=media) and the file list filtered by appProperties and
 * trashed. Files are kept in memory. Every call needs a Bearer token. start() points the app's
 * setting (system property evdatra.googleApisBaseUrl) at it.
 */
package com.evdatra.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

object GoogleDriveStandIn {
    const val PROPERTY = "evdatra.googleApisBaseUrl"

    private class Upload(val metadata: Map<String, Any?>, val total: Long, val bytes: ByteArrayOutputStream = ByteArrayOutputStream(), var fileId: String? = null)
    private class DriveFile(val id: String, val name: String, val bytes: ByteArray, val appProperties: Map<String, Any?>, var trashed: Boolean = false)

    private val uploads = ConcurrentHashMap<String, Upload>()
    private val files = ConcurrentHashMap<String, DriveFile>()
    private var server: HttpServer? = null

    /** Starts the stand-in (once per JVM), points the app at it and returns its base URL. */
    @Synchronized
    fun start(): String {
        val running = server
        val base = if (running != null) "http://127.0.0.1:${running.address.port}" else {
            val created = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 16)
            created.createContext("/") { ex -> serve(ex, "http://127.0.0.1:${created.address.port}") }
            created.executor = Executors.newCachedThreadPool { r -> Thread(r, "google-drive-stand-in").apply { isDaemon = true } }
            created.start()
            server = created
            "http://127.0.0.1:${created.address.port}"
        }
        System.setProperty(PROPERTY, base)
        return base
    }

    /** Forgets every upload session and file. */
    fun reset() { uploads.clear(); files.clear() }

    /** Moves a file to the trash, as a user could in Drive. */
    fun trash(fileId: String) { files[fileId]?.trashed = true }

    @Synchronized
    fun stop() {
        server?.stop(0); server = null
        System.clearProperty(PROPERTY)
    }

    private fun serve(ex: HttpExchange, base: String) {
        try {
            val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.contains('=') }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val body = ex.requestBody.use { it.readBytes() }
            val path = ex.requestURI.path
            // Any value after "Bearer " is accepted here, whereas the real Drive API answers 401
            // to a token it cannot validate.
            if (ex.requestHeaders.getFirst("Authorization")?.startsWith("Bearer ") != true) return reply(ex, 401, json("error" to mapOf("code" to 401, "message" to "Login Required")))
            when {
                ex.requestMethod == "POST" && path == "/upload/drive/v3/files" && query["uploadType"] == "resumable" -> {
                    // This stub rejects a resumable start without X-Upload-Content-Length, a
                    // header the real Drive API treats as optional. The stub also needs the header
                    // to know when the upload is complete.
                    val total = ex.requestHeaders.getFirst("X-Upload-Content-Length")?.toLongOrNull() ?: return reply(ex, 400, json("error" to "upload_length_required"))
                    @Suppress("UNCHECKED_CAST")
                    val metadata = StandInJson.parse(String(body, Charsets.UTF_8)) as? Map<String, Any?> ?: return reply(ex, 400, json("error" to "metadata_required"))
                    val id = UUID.randomUUID().toString().replace("-", "")
                    uploads[id] = Upload(metadata, total)
                    ex.responseHeaders.set("Location", "$base/upload/drive/v3/files?uploadType=resumable&upload_id=$id")
                    reply(ex, 200, "")
                }
                ex.requestMethod == "PUT" && path == "/upload/drive/v3/files" -> {
                    val upload = uploads[query["upload_id"].orEmpty()] ?: return reply(ex, 404, json("error" to "upload_session_not_found"))
                    upload.fileId?.let { return reply(ex, 200, fileJson(files.getValue(it))) }
                    val range = ex.requestHeaders.getFirst("Content-Range").orEmpty().removePrefix("bytes ")
                    if (!range.startsWith("*/")) {
                        val start = range.substringBefore('-').toLongOrNull() ?: return reply(ex, 400, json("error" to "content_range_invalid"))
                        // A chunk must continue exactly where the received bytes end.
                        if (start != upload.bytes.size().toLong()) return reply(ex, 400, json("error" to "content_range_offset_mismatch"))
                        upload.bytes.write(body)
                    }
                    val received = upload.bytes.size().toLong()
                    if (received < upload.total) {
                        if (received > 0) ex.responseHeaders.set("Range", "bytes=0-${received - 1}")
                        return reply(ex, 308, "")
                    }
                    @Suppress("UNCHECKED_CAST")
                    val file = DriveFile(UUID.randomUUID().toString().replace("-", ""), upload.metadata["name"]?.toString() ?: "Untitled",
                        upload.bytes.toByteArray(), upload.metadata["appProperties"] as? Map<String, Any?> ?: emptyMap())
                    files[file.id] = file
                    upload.fileId = file.id
                    reply(ex, 200, fileJson(file))
                }
                ex.requestMethod == "GET" && path == "/drive/v3/files" -> {
                    val q = query["q"].orEmpty()
                    // The query is not parsed as Drive's search language. Only the appProperties
                    // clauses of this exact form and the text trashed=false take effect here, and
                    // any other term is ignored, whereas the real API applies or rejects it.
                    val wanted = Regex("appProperties has \\{ key='([^']*)' and value='([^']*)' \\}").findAll(q).map { it.groupValues[1] to it.groupValues[2] }.toList()
                    val listed = files.values.filter { f ->
                        (!q.contains("trashed=false") || !f.trashed) && wanted.all { (k, v) -> f.appProperties[k]?.toString() == v }
                    }
                    // Every match is returned in one reply with no nextPageToken, whereas the real
                    // list is paged.
                    reply(ex, 200, "{\"files\":[" + listed.joinToString(",") { fileJson(it) } + "]}")
                }
                ex.requestMethod == "GET" && path.startsWith("/drive/v3/files/") -> {
                    val file = files[path.removePrefix("/drive/v3/files/")] ?: return reply(ex, 404, json("error" to "file_not_found"))
                    if (query["alt"] == "media") replyBytes(ex, 200, file.bytes) else reply(ex, 200, fileJson(file))
                }
                else -> reply(ex, 404, json("error" to "not_found"))
            }
        } catch (t: Throwable) {
            runCatching { reply(ex, 500, json("error" to t.toString())) }
        } finally {
            ex.close()
        }
    }

    private fun fileJson(f: DriveFile): String = json(
        "id" to f.id, "name" to f.name, "size" to f.bytes.size.toString(),
        "md5Checksum" to MessageDigest.getInstance("MD5").digest(f.bytes).joinToString("") { "%02x".format(it) },
        "appProperties" to f.appProperties, "trashed" to f.trashed,
    )

    private fun json(vararg fields: Pair<String, Any?>): String = StandInJson.write(linkedMapOf(*fields))

    private fun reply(ex: HttpExchange, status: Int, text: String) {
        ex.responseHeaders.set("Content-Type", "application/json; charset=UTF-8")
        replyBytes(ex, status, text.toByteArray(Charsets.UTF_8))
    }

    private fun replyBytes(ex: HttpExchange, status: Int, bytes: ByteArray) {
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }
}
