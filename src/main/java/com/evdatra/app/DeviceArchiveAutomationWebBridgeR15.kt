/*
 * Runs a WebView JavaScript bridge that drives one archive export for a fixed account and session.
 * Each call parses and checks the page's JSON request, hands it to
 * CanonicalArchiveDocumentBridgeR12 to get capabilities, begin, append, seal or cancel, and
 * returns a JSON envelope string. Commit seals the transfer, backs up the current target document
 * into app storage, then writes the transfer to the target URI. If that write throws, it restores
 * the backup and checks the result by SHA-256. The AtomicBoolean stops commits from overlapping,
 * and the CompletableDeferred takes the first final result, whether it comes from a commit or from
 * a failure the web page reports.
 */
package com.evdatra.app

import android.content.Context
import android.net.Uri
import android.webkit.JavascriptInterface
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import org.json.JSONObject

/**
 * The caller supplies the expected session token, account and target document for one run. Every
 * path here completes the deferred only after checking isCompleted, so the first outcome wins.
 */
internal class DeviceArchiveAutomationWebBridgeR15(
    context: Context,
    private val accountId: String,
    private val sessionToken: String,
    private val targetUri: Uri,
    private val policy: JSONObject,
    private val completion: CompletableDeferred<JSONObject>
) {
    /**
     * Holding the application context rather than the passed one keeps an Activity from staying
     * reachable through the bridge.
     */
    private val appContext = context.applicationContext
    private val bridge = CanonicalArchiveDocumentBridgeR12(appContext)
    /**
     * Only commit sets this flag. While it is true, a second commit is turned away with the busy
     * code instead of racing on the same target and backup file.
     */
    private val busy = AtomicBoolean(false)

    @JavascriptInterface
    fun getCanonicalArchiveR12Capabilities(requestJson: String?): String = try {
        val request = request(requestJson)
        response(
            ok = true,
            code = "CANONICAL_ARCHIVE_R12_CAPABILITIES",
            request = request,
            data = bridge.capabilities(accountId, "automation-r15"),
            error = ""
        ).toString()
    } catch (error: Throwable) {
        simpleFailure("CANONICAL_ARCHIVE_R12_CAPABILITIES_FAILED", error.message.orEmpty())
    }

    @JavascriptInterface
    fun beginCanonicalArchiveR12Export(requestJson: String?): String = try {
        val request = request(requestJson)
        response(
            ok = true,
            code = "CANONICAL_ARCHIVE_R12_STAGING_READY",
            request = request,
            data = bridge.begin(request),
            error = ""
        ).toString()
    } catch (error: Throwable) {
        // A begin failure is reported only as a code and message. Nothing is cleaned up here.
        simpleFailure("CANONICAL_ARCHIVE_R12_BEGIN_FAILED", error.message.orEmpty())
    }

    @JavascriptInterface
    fun appendCanonicalArchiveR12ExportChunk(requestJson: String?): String = try {
        val request = request(requestJson)
        response(
            ok = true,
            code = "CANONICAL_ARCHIVE_R12_CHUNK_ACCEPTED",
            request = request,
            data = bridge.append(request),
            error = ""
        ).toString()
    } catch (error: Throwable) {
        // Each chunk passes the same request checks first. A failed chunk is reported on its own
        // and does not cancel the transfer.
        simpleFailure("CANONICAL_ARCHIVE_R12_CHUNK_FAILED", error.message.orEmpty())
    }

    @JavascriptInterface
    fun commitCanonicalArchiveR12Export(requestJson: String?): String {
        // Parsing is split out so that any parse or check error returns the UNAUTHORIZED code
        // before the busy flag is touched.
        val request = try {
            request(requestJson)
        } catch (error: Throwable) {
            return simpleFailure("CANONICAL_ARCHIVE_R12_UNAUTHORIZED", error.message.orEmpty())
        }
        val transferId = request.optString("transfer_id", "").trim()
        if (transferId.isBlank()) {
            return simpleFailure("CANONICAL_ARCHIVE_R12_TRANSFER_INVALID", "transfer_id_required")
        }
        // compareAndSet claims the flag atomically. Only the caller that flips it from false to
        // true goes on to write.
        if (!busy.compareAndSet(false, true)) {
            return simpleFailure("CANONICAL_ARCHIVE_R12_BUSY", "automation_write_busy")
        }
        try {
            // Sealing comes before the backup. A seal failure therefore leaves the target
            // untouched and falls to the catch, which cancels the transfer.
            bridge.seal(request)
            // This is null when the target cannot be opened or is empty. A later rollback then
            // reports false.
            val backup = backupExistingTarget()
            val verification = try {
                bridge.writeToDocument(transferId, targetUri)
            } catch (error: Throwable) {
                // Put the previous verified copy back before reporting the failure
                val rollback = restorePrevious(backup)
                throw IllegalStateException((error.message ?: "automation_target_write_failed") + ";rollback_restored=" + rollback)
            }
            val target = policy.optJSONObject("target")
            // Examples: with no "target" object, the result is true. With target {}, it is also
            // true through the default. With {"keep_previous_verified_copy": false}, it is false
            // and the backup file is deleted.
            val keepPrevious = !(target != null && !target.optBoolean("keep_previous_verified_copy", true))
            if (!keepPrevious) {
                runCatching { backup?.delete() }
            }
            val data = verification.put("ok", true)
                .put("code", "DEVICE_ARCHIVE_AUTOMATION_R15_WRITE_VERIFIED")
                .put("target_name", DeviceArchiveAutomationPolicyStoreR15(appContext).targetName())
                .put("target_ready", true)
                .put("previous_verified_copy_kept", keepPrevious && backup?.isFile == true)
                .put("last_run_at", DeviceArchiveAutomationPolicyStoreR15.nowIso())
            // A report from the page that arrived first keeps its result, and this value is
            // dropped.
            if (!completion.isCompleted) completion.complete(data)
            return response(true, "CANONICAL_ARCHIVE_R12_EXPORT_VERIFIED", request, data, "").toString()
        } catch (error: Throwable) {
            // Cancel is wrapped so that an error there cannot replace the original failure
            // message.
            runCatching { bridge.cancel(transferId) }
            val failure = JSONObject()
                .put("ok", false)
                .put("code", "DEVICE_ARCHIVE_AUTOMATION_R15_WRITE_FAILED")
                .put("error", error.message.orEmpty())
            if (!completion.isCompleted) completion.complete(failure)
            return response(false, "CANONICAL_ARCHIVE_R12_EXPORT_FAILED", request, null, error.message ?: "automation_write_failed").toString()
        } finally {
            // Returns inside the try still run this, so the flag is released on success, on
            // failure and on early return.
            busy.set(false)
        }
    }

    @JavascriptInterface
    fun cancelCanonicalArchiveR12Export(requestJson: String?): String = guarded(requestJson, "CANONICAL_ARCHIVE_R12_CANCEL_FAILED") { request ->
        response(true, "CANONICAL_ARCHIVE_R12_CANCELLED", request, bridge.cancel(request.optString("transfer_id", "")), "")
    }

    @JavascriptInterface
    fun reportDeviceArchiveAutomationFailureR15(message: String?) {
        if (!completion.isCompleted) {
            val failure = JSONObject()
                .put("ok", false)
                .put("code", "DEVICE_ARCHIVE_AUTOMATION_R15_WEB_FAILED")
                .put("error", (message ?: "").take(500))
            completion.complete(failure)
        }
    }

    // Parses the web request and checks that it comes from this session, page and account
    private fun request(raw: String?): JSONObject {
        // Null or blank input becomes an empty object, so it fails the checks below rather than
        // the JSON parser.
        val request = JSONObject((raw ?: "").ifBlank { "{}" })
        require(request.optString("bridge_session_token") == sessionToken) { "automation_session_invalid" }
        require(request.optString("source_page") == "/device_archive.php") { "automation_source_invalid" }
        require(request.optString("account_id") == accountId) { "automation_account_invalid" }
        // A request_id is filled in here, so every later response for this request echoes the same
        // id.
        if (request.optString("request_id").isBlank()) request.put("request_id", UUID.randomUUID().toString())
        return request
    }

    /**
     * Both parse failures and block failures map to the single code the caller supplies.
     */
    private fun guarded(raw: String?, code: String, block: (JSONObject) -> JSONObject): String = try {
        block(request(raw)).toString()
    } catch (error: Throwable) {
        simpleFailure(code, error.message.orEmpty())
    }

    /**
     * The error is JSON null when blank, and otherwise an object whose message is capped at 500
     * characters.
     */
    private fun response(
        ok: Boolean,
        code: String,
        request: JSONObject,
        data: JSONObject?,
        error: String
    ): JSONObject = JSONObject()
        .put("ok", ok)
        .put("code", code)
        .put("request_id", request.optString("request_id", UUID.randomUUID().toString()))
        .put("data", data ?: JSONObject.NULL)
        .put("error", if (error.isBlank()) JSONObject.NULL else JSONObject().put("message", error.take(500)))
        .put("release", "LK24H_APP_DEVICE_ARCHIVE_AUTOMATION_RUNTIME_R15_R1")
        .put("version", "v20260724_app_device_archive_automation_runtime_r15_r1")
        .put("same_web_ui", true)
        .put("file_extension", ".yoren")
        .put("server_mutation", false)
        .put("server_delete_allowed", false)

    /**
     * A fresh request_id is used because the request may never have parsed. Version and most of
     * the fixed flags are left out.
     */
    private fun simpleFailure(code: String, message: String): String = JSONObject()
        .put("ok", false)
        .put("code", code)
        .put("request_id", UUID.randomUUID().toString())
        .put("data", JSONObject.NULL)
        .put("error", JSONObject().put("message", message.take(500)))
        .put("release", "LK24H_APP_DEVICE_ARCHIVE_AUTOMATION_RUNTIME_R15_R1")
        .put("server_mutation", false)
        .toString()

    // Copies the current target document to a local verified backup; null when there is nothing to keep
    private fun backupExistingTarget(): File? {
        // canonicalFile resolves the storage folder, the temporary file and the backup file to
        // absolute paths.
        val root = File(appContext.filesDir, "lk24h_device_archive_automation_r15").canonicalFile
        root.mkdirs()
        val temp = File(root, ".previous.tmp").canonicalFile
        val target = File(root, "previous_verified.yoren").canonicalFile
        // This removes a partial temp file that an earlier interrupted run may have left.
        runCatching { temp.delete() }
        // An open error or a null stream means there is no backup, and the commit still goes
        // ahead.
        val input = runCatching { appContext.contentResolver.openInputStream(targetUri) }.getOrNull() ?: return null
        val digest = MessageDigest.getInstance("SHA-256")
        var total = 0L
        input.use { source ->
            BufferedInputStream(source).use { reader ->
                BufferedOutputStream(FileOutputStream(temp)).use { writer ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = reader.read(buffer)
                        if (read < 0) break
                        total += read
                        // Passing the fixed byte cap throws out of commit before any write. The
                        // partial temp file is left in place until the next run deletes it.
                        if (total > 440401920L) {
                            throw IllegalStateException("automation_previous_target_too_large")
                        }
                        writer.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                    }
                    writer.flush()
                }
            }
        }
        // An empty target gives no backup, so a later restore has nothing to write back.
        if (total <= 0L) {
            temp.delete()
            return null
        }
        // Reopening the file in append mode only to call sync forces the bytes to disk before the
        // rename.
        FileOutputStream(temp, true).use { it.fd.sync() }
        // The old backup is removed first because renameTo can fail when the destination already
        // exists.
        if (target.exists() && !target.delete()) throw IllegalStateException("automation_previous_replace_failed")
        val expectedHash = digest.digest().joinToString("") { "%02x".format(it) }
        // If the rename fails, the code falls back to a copy and then deletes the temp file.
        if (!temp.renameTo(target)) {
            temp.inputStream().use { input -> FileOutputStream(target).use { output -> input.copyTo(output) } }
            temp.delete()
        }
        // Size and hash are checked again on the final file, so a short copy or a changed copy is
        // rejected.
        require(target.isFile && target.length() == total) { "automation_previous_copy_size_mismatch" }
        require(sha256File(target).equals(expectedHash, ignoreCase = true)) { "automation_previous_copy_checksum_mismatch" }
        return target
    }

    // Writes the backup over the target and reports whether the read-back hash matches
    private fun restorePrevious(previous: File?): Boolean {
        // A missing or empty backup returns false without touching the target.
        if (previous == null || !previous.isFile || previous.length() <= 0L) return false
        return try {
            // Mode "wt" truncates the target so that no old tail bytes remain after a shorter
            // restore.
            val output = appContext.contentResolver.openOutputStream(targetUri, "wt")
                ?: throw IllegalStateException("automation_rollback_open_failed")
            output.use { target ->
                BufferedOutputStream(target).use { writer ->
                    BufferedInputStream(previous.inputStream()).use { reader -> reader.copyTo(writer) }
                    writer.flush()
                }
            }
            // Both hashes are lowercase hex from the same formatter, so plain equality is enough.
            // A read-back error is caught and gives false.
            sha256File(previous) == sha256Uri(targetUri)
        } catch (_: Throwable) {
            false
        }
    }

    private fun sha256File(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { BufferedInputStream(it).use { reader ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = reader.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        } }
        // %02x on a Byte gives two digits even for negative values; for example, -1 formats as
        // "ff".
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun sha256Uri(uri: Uri): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // The exception here leads to a false rollback result when it is reached through
        // restorePrevious.
        val input = appContext.contentResolver.openInputStream(uri) ?: throw IllegalStateException("automation_rollback_readback_failed")
        input.use { BufferedInputStream(it).use { reader ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = reader.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        } }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
