/*
 * Normalizes accepted MIME-type rules, tests MIME values against them, derives image and video
 * capture flags, cleans file names and picks which captured media to report. normalizeAcceptTypes
 * produces the lowercase rule list that mimeMatches and chooseCaptureKinds read. The object holds
 * no state, so calls can come in any order.
 */
package com.evdatra.app

object SecureFileTransferRules {
    fun normalizeAcceptTypes(raw: Array<String>?): List<String> {
        return (raw ?: emptyArray())
            .flatMap { it.split(',') }
            .map { it.trim().lowercase() }
            .filter { it.isNotBlank() && (it == "*/*" || it.contains('/')) }
            .distinct()
            .take(8)
            .ifEmpty { listOf("image/*", "video/*") }
    }

    fun mimeMatches(mime: String?, accepted: List<String>): Boolean {
        val value = mime?.trim()?.lowercase().orEmpty()
        // A null or blank MIME value counts as a match.
        if (value.isBlank()) return true
        return accepted.any { rule ->
            rule == "*/*" ||
                rule == value ||
                (rule.endsWith("/*") && value.startsWith(rule.substringBefore('/') + '/'))
        }
    }

    fun sanitizeFileName(raw: String?): String {
        val cleaned = (raw ?: "")
            .trim()
            .replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]+"), "_")
            .replace(Regex("\\s+"), " ")
            .trim('.', ' ')
            .ifBlank { "tep_tai_xuong" }
        return cleaned.take(120).ifBlank { "tep_tai_xuong" }
    }

    fun selectCaptureKinds(
        imageSize: Long,
        imageModifiedAt: Long,
        videoSize: Long,
        videoModifiedAt: Long,
        allowMultiple: Boolean
    ): List<String> {
        // Drops kinds with zero or negative size and puts the most recently modified first, so
        // without allowMultiple only the newest one is returned.
        val candidates = listOf(
            CaptureCandidate("image", imageSize, imageModifiedAt),
            CaptureCandidate("video", videoSize, videoModifiedAt)
        )
            .filter { it.sizeBytes > 0L }
            .sortedByDescending { it.modifiedAt }
        val selected = if (allowMultiple) candidates else candidates.take(1)
        return selected.map { it.kind }
    }

    fun chooseCaptureKinds(accepted: List<String>): Pair<Boolean, Boolean> {
        val hasAny = accepted.any { it == "*/*" }
        val image = hasAny || accepted.any { it == "image/*" || it.startsWith("image/") }
        val video = hasAny || accepted.any { it == "video/*" || it.startsWith("video/") }
        return image to video
    }

    data class CaptureCandidate(
        val kind: String,
        val sizeBytes: Long,
        val modifiedAt: Long
    )
}
