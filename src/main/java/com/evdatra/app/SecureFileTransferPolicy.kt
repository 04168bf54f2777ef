/*
 * Screens files that are picked or captured for upload, and keeps counters about those checks.
 * Picker setup uses normalizeAcceptTypes, primaryMimeType and chooserTitle, which hand the
 * capture-kind choice to SecureFileTransferRules. When the picker returns, resolveCapturedUris
 * maps captures to their Uris, validateSelection or validateArchiveSelection filter the candidates
 * through scheme, MIME and size checks, and cleanupUnusedCaptures deletes capture files that were
 * not kept. Each accept and reject updates one private SharedPreferences file, which snapshot
 * reads back as JSON. Download URLs and trusted-host decisions go to TransportSecurityPolicy.
 */
package com.evdatra.app

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

object SecureFileTransferPolicy {
  private const val PREFS = "lk24h_secure_file_transfer_b26_v1"
  val DEFAULT_ACCEPT_TYPES = listOf("image/*", "video/*")
  val ARCHIVE_ACCEPT_TYPES = listOf(
    "application/vnd.yoren.archive",
    "application/octet-stream",
    "application/json",
    "text/plain",
  )

  fun normalizeAcceptTypes(raw: Array<String>?): List<String> {
    return SecureFileTransferRules.normalizeAcceptTypes(raw)
  }

  fun primaryMimeType(types: List<String>): String {
    return if (types.size == 1) types.first() else "*/*"
  }

  fun acceptsImageCapture(types: List<String>): Boolean {
    return SecureFileTransferRules.chooseCaptureKinds(types).first
  }

  fun acceptsVideoCapture(types: List<String>): Boolean {
    return SecureFileTransferRules.chooseCaptureKinds(types).second
  }

  /**
   * The title is capture-specific only when exactly one of image or video capture is accepted;
   * both or neither give the generic title.
   */
  fun chooserTitle(types: List<String>): String {
    return when {
      acceptsImageCapture(types) && !acceptsVideoCapture(types) -> "Chọn hoặc chụp ảnh"
      acceptsVideoCapture(types) && !acceptsImageCapture(types) -> "Chọn hoặc quay video"
      else -> "Chọn tệp"
    }
  }

  fun sanitizeFileName(raw: String?): String = SecureFileTransferRules.sanitizeFileName(raw)

  fun normalizeDownloadUrl(raw: String?): String {
    return TransportSecurityPolicy.mediaHttps(raw)
  }

  fun shouldAttachSessionHeaders(raw: String?): Boolean {
    // Any parse failure means no headers; otherwise both the https scheme and a trusted host are
    // required.
    val uri = runCatching { Uri.parse(raw) }.getOrNull() ?: return false
    return uri.scheme.equals("https", ignoreCase = true) &&
      TransportSecurityPolicy.isTrustedHost(uri.host)
  }

  fun resolveCapturedUris(
    imageFile: File?,
    imageUri: Uri?,
    videoFile: File?,
    videoUri: Uri?,
    allowMultiple: Boolean,
  ): List<Uri> {
    // A null or non-regular file reports size 0, while lastModified is read from any non-null file
    // without that check.
    val selectedKinds = SecureFileTransferRules.selectCaptureKinds(
      imageSize = imageFile?.takeIf { it.isFile }?.length() ?: 0L,
      imageModifiedAt = imageFile?.lastModified() ?: 0L,
      videoSize = videoFile?.takeIf { it.isFile }?.length() ?: 0L,
      videoModifiedAt = videoFile?.lastModified() ?: 0L,
      allowMultiple = allowMultiple,
    )
    // The kind "image" maps to imageUri and any other kind to videoUri; kinds whose Uri is null
    // are dropped.
    return selectedKinds.mapNotNull { kind ->
      when (kind) {
        "image" -> imageUri
        else -> videoUri
      }
    }
  }

  /**
   * The checks run in order: scheme, extension, size, MIME. The first failure records its reason
   * and returns an empty list, so at most one reason is logged per call.
   */
  fun validateArchiveSelection(context: Context, candidates: List<Uri>): List<Uri> {
    // Only a single archive is ever taken from the selection.
    val uri = candidates.distinctBy { it.toString() }.firstOrNull() ?: return emptyList()
    if (!uri.scheme.equals("content", ignoreCase = true)) {
      recordRejected(context, "archive_scheme")
      return emptyList()
    }
    // Lowercasing lets ".YOREN" pass, and a failed name lookup yields "", which is rejected as a
    // bad extension.
    val name = queryDisplayName(context, uri).lowercase(Locale.ROOT)
    if (!name.endsWith(".yoren")) {
      recordRejected(context, "archive_extension")
      return emptyList()
    }
    val size = querySize(context, uri)
    // 536_870_912 bytes is 512 MiB. An unreadable size comes back as -1 and is rejected as
    // "archive_empty".
    if (size <= 0L || size > 536_870_912L) {
      recordRejected(context, if (size <= 0L) "archive_empty" else "archive_size")
      return emptyList()
    }
    val mime = runCatching { context.contentResolver.getType(uri) }.getOrNull()
    // A missing MIME type is tolerated; a known one must match the archive types.
    if (!mime.isNullOrBlank() && !SecureFileTransferRules.mimeMatches(mime, ARCHIVE_ACCEPT_TYPES)) {
      recordRejected(context, "archive_mime")
      return emptyList()
    }
    recordAccepted(context, 1)
    return listOf(uri)
  }

  fun validateSelection(
    context: Context,
    candidates: List<Uri>,
    accepted: List<String>,
    allowMultiple: Boolean,
  ): List<Uri> {
    // Only the first 20 distinct candidates are examined. Once maxItems are kept, later ones are
    // skipped without a rejection record. For example, with allowMultiple false and three valid
    // Uris, only the first is returned.
    val maxItems = if (allowMultiple) 20 else 1
    val safe = ArrayList<Uri>(maxItems)
    candidates.distinctBy { it.toString() }.take(20).forEach { uri ->
      if (safe.size >= maxItems) return@forEach
      if (!uri.scheme.equals("content", ignoreCase = true)) {
        recordRejected(context, "scheme")
        return@forEach
      }
      val mime = runCatching { context.contentResolver.getType(uri) }.getOrNull()
      if (!SecureFileTransferRules.mimeMatches(mime, accepted)) {
        recordRejected(context, "mime")
        return@forEach
      }
      val size = querySize(context, uri)
      if (size == 0L || size > 536_870_912L) {
        recordRejected(context, if (size == 0L) "empty" else "size")
        return@forEach
      }
      safe.add(uri)
    }
    // The accepted counter moves only when at least one Uri was kept.
    if (safe.isNotEmpty()) recordAccepted(context, safe.size)
    return safe
  }


  /**
   * Returns "" when the cursor is null or empty, the column is null, or the query throws.
   */
  private fun queryDisplayName(context: Context, uri: Uri): String {
    return runCatching {
      context.contentResolver.query(
        uri,
        arrayOf(OpenableColumns.DISPLAY_NAME),
        null,
        null,
        null,
      )?.use { cursor ->
        if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getString(0).orEmpty() else ""
      }.orEmpty()
    }.getOrDefault("")
  }

  /**
   * Returns -1 in the same failure cases, so callers can tell "unknown" from a real size of 0.
   */
  private fun querySize(context: Context, uri: Uri): Long {
    return runCatching {
      context.contentResolver.query(
        uri,
        arrayOf(OpenableColumns.SIZE),
        null,
        null,
        null,
      )?.use { cursor ->
        if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0) else -1L
      } ?: -1L
    }.getOrDefault(-1L)
  }

  /**
   * Matching is by Uri string. A capture Uri that is null never matches, so its file is deleted.
   */
  fun cleanupUnusedCaptures(
    imageFile: File?,
    imageUri: Uri?,
    videoFile: File?,
    videoUri: Uri?,
    selected: List<Uri>,
  ) {
    val selectedKeys = selected.map { it.toString() }.toSet()
    if (!selectedKeys.contains(imageUri?.toString())) runCatching { imageFile?.delete() }
    if (!selectedKeys.contains(videoUri?.toString())) runCatching { videoFile?.delete() }
  }

  /**
   * Deletes regular files whose lastModified is more than 3,600,000 ms (one hour) before now;
   * subdirectories are left alone and a null listing does nothing.
   */
  fun cleanupStaleChooserFiles(dir: File, now: Long = System.currentTimeMillis()) {
    dir.listFiles()?.forEach { file ->
      if (file.isFile && now - file.lastModified() > 60 * 60 * 1000L) {
        runCatching { file.delete() }
      }
    }
  }

  /**
   * Increments the reject count and stores only the first 32 characters of the reason, with the
   * current time.
   */
  fun recordRejected(context: Context, reason: String) {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val count = prefs.getLong("rejected_count", 0L) + 1L
    prefs.edit()
      .putLong("rejected_count", count)
      .putString("last_reject_reason", reason.take(32))
      .putLong("last_reject_at", System.currentTimeMillis())
      .apply()
  }

  /**
   * A negative count is treated as 0, so the total never decreases.
   */
  private fun recordAccepted(context: Context, count: Int) {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val total = prefs.getLong("accepted_count", 0L) + count.coerceAtLeast(0).toLong()
    prefs.edit()
      .putLong("accepted_count", total)
      .putLong("last_accept_at", System.currentTimeMillis())
      .apply()
  }

  /**
   * The limits and flags in the JSON are fixed values; only the two counters and the last reason
   * come from the preferences written by recordRejected and recordAccepted.
   */
  @Throws(JSONException::class)
  fun snapshot(context: Context): JSONObject {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    return JSONObject()
      .put("contract_version", "LK24H_SECURE_FILE_TRANSFER_CONTRACT_V1")
      .put("release", "LK24H_APP_SECURE_FILE_TRANSFER_BOUNDARY_B26_R1_FIXED_R1")
      .put("max_selected_items", 20)
      .put("max_selected_file_bytes", 536_870_912L)
      .put("accepted_count", prefs.getLong("accepted_count", 0L))
      .put("rejected_count", prefs.getLong("rejected_count", 0L))
      .put("last_reject_reason", prefs.getString("last_reject_reason", "").orEmpty())
      .put("file_scheme_upload_allowed", false)
      .put("external_download_session_headers_allowed", false)
      .put("remote_file_delete_allowed", false)
      .put("business_mutation", false)
      .put("database_migration", false)
  }
}
