/*
 * Holds the offline presentation for the public store list, where present returns a failed,
 * non-renderable Presentation carrying FIX82_REASON_CODE and reads no stored content. mapItem
 * turns one StoreSummary into a display Item. It uses cleanText for the text fields and imageRef
 * for the image fields, and it drops the whole store when its title, category or status fails a
 * check. Invalid rating or location values become null, and the store is kept.
 */
package com.evdatra.app

import android.content.Context
import java.net.URI
import java.util.Locale

/**
 * Public store offline presentation adapter.
 *
 * The adapter is deliberately fail-closed and app-internal. It does not fetch network,
 * open navigation/WebView, or bind media URLs.
 */
object UserStorePublicOfflinePresentationAdapterR617Fix82 {

    /**
     * Returned as Presentation.code by present.
     */
    private const val FIX82_REASON_CODE = "FIX82_APP_VERSION_MISMATCH"
    /**
     * Limit for description and address; the title uses its own limit of 120.
     */
    private const val FIX82_MAX_TEXT_CHARS = 240
    /**
     * Checked against the untrimmed string, before any parsing.
     */
    private const val FIX82_MAX_IMAGE_CHARS = 512

    data class LocationMeta(val lat: Double, val lng: Double)

    data class ImageRef(val value: String, val kind: String)

    /**
     * The click, navigation, WebView and media flags default to false, and mapItem never sets
     * them.
     */
    data class Item(
        val storeId: Long,
        val title: String,
        val description: String?,
        val categoryCode: String,
        val categoryLabel: String,
        val address: String?,
        val statusCode: String,
        val statusLabel: String,
        val shippingEnabled: Boolean,
        val ratingValue: Double?,
        val ratingCount: Int,
        val ratingLabel: String?,
        val avatar: ImageRef?,
        val coverImage: ImageRef?,
        val location: LocationMeta?,
        val clickEnabled: Boolean = false,
        val navigationAllowed: Boolean = false,
        val webViewAllowed: Boolean = false,
        val mediaFetchAllowed: Boolean = false,
    )

    /**
     * The defaults describe an empty result that needs server authorization and allows no
     * interaction.
     */
    data class Presentation(
        val ok: Boolean,
        val code: String,
        val state: String,
        val contentRenderable: Boolean,
        val items: List<Item> = emptyList(),
        val ageSec: Long = 0,
        val fetchedWallMs: Long = 0,
        val banner: String = "",
        val sourceContentSha256: String = "",
        val serverAuthorizationRequired: Boolean = true,
        val clientAuthorizationGranted: Boolean = false,
        val itemClickEnabled: Boolean = false,
        val navigationAllowed: Boolean = false,
        val webViewAllowed: Boolean = false,
        val mediaFetchAllowed: Boolean = false,
    )

    /**
     * userId, connectivity and nowWallMs do not affect the result.
     */
    fun present(
        context: Context,
        @Suppress("UNUSED_PARAMETER") userId: Long,
        @Suppress("UNUSED_PARAMETER") connectivity: String = "OFFLINE",
        @Suppress("UNUSED_PARAMETER") nowWallMs: Long = System.currentTimeMillis(),
    ): Presentation {
        context.applicationContext
        // Fails closed: no cached content is read.
        return unavailable(FIX82_REASON_CODE)
    }

    /**
     * Only ok, code, state and contentRenderable are set; every other field keeps its default.
     */
    private fun unavailable(code: String): Presentation = Presentation(
        ok = false,
        code = code,
        state = "UNAVAILABLE",
        contentRenderable = false,
    )

    /**
     * Returns null for a blank or invalid name, or for a category or status code outside the lists
     * below.
     */
    private fun mapItem(s: UserStorePublicReadAdapterRuntimeR617Fix80.StoreSummary): Item? {
        val title = cleanText(s.name, 120) ?: return null
        val description = cleanText(s.description, FIX82_MAX_TEXT_CHARS)
        val address = cleanText(s.address, FIX82_MAX_TEXT_CHARS)
        // Matching is exact and case-sensitive, so "Food" drops the store; the result is a
        // Vietnamese display label.
        val category = when (s.category) {
            "food" -> "Ăn uống"
            "grocery" -> "Bách hóa"
            "fashion" -> "Thời trang"
            "beauty" -> "Làm đẹp"
            "electronics" -> "Điện tử"
            "service" -> "Dịch vụ"
            "other" -> "Khác"
            else -> return null
        }
        val status = when (s.status) {
            "open" -> "Đang mở"
            "closed" -> "Đang đóng"
            else -> return null
        }
        // NaN, 5.2 or -1.0 give a null rating, and then ratingLabel is also null.
        val rating = s.ratingAvg.takeIf { it.isFinite() && it in 0.0..5.0 }
        val ratingLabel = rating?.let {
            // Locale.ROOT keeps a dot as the decimal mark, so 4.26 with count -3 gives "4.3 · 0
            // đánh giá".
            String.format(Locale.ROOT, "%.1f · %d đánh giá", it, s.ratingCount.coerceAtLeast(0))
        }
        // Both coordinates must be present and in range; lat 91.0 or a missing lng gives a null
        // location.
        val location = s.lat?.takeIf { it.isFinite() && it in -90.0..90.0 }
            ?.let { lat ->
                s.lng?.takeIf { it.isFinite() && it in -180.0..180.0 }
                    ?.let { lng -> LocationMeta(lat, lng) }
            }
        return Item(
            storeId = s.id,
            title = title,
            description = description,
            categoryCode = s.category,
            categoryLabel = category,
            address = address,
            statusCode = s.status,
            statusLabel = status,
            shippingEnabled = s.shippingEnabled,
            ratingValue = rating,
            ratingCount = s.ratingCount.coerceAtLeast(0),
            ratingLabel = ratingLabel,
            avatar = imageRef(s.avatar),
            coverImage = imageRef(s.coverImage),
            location = location,
        )
    }

    /**
     * Any control character, including tab or newline, rejects the whole string instead of being
     * stripped.
     */
    private fun cleanText(raw: String?, max: Int): String? {
        if (raw == null) return null
        if (raw.any { it.code < 0x20 || it.code == 0x7F }) return null
        // Collapses runs of spaces, so "  Phở   24 " becomes "Phở 24" before it is cut to max.
        val normalized = raw.replace(Regex("\\s+"), " ").trim()
        return normalized.takeIf { it.isNotBlank() }?.take(max)
    }

    /**
     * Accepts only a root-relative path or an https URL on the same host and port as
     * AppConfig.BASE_URL.
     */
    private fun imageRef(raw: String?): ImageRef? {
        if (raw == null) return null
        if (raw.isBlank() || raw.length > FIX82_MAX_IMAGE_CHARS) return null
        if (raw.any { it.code < 0x20 || it.code == 0x7F } || raw.contains('\\')) return null
        val value = raw.trim()
        if (value.isBlank()) return null
        val lower = value.lowercase()
        // Blocks percent-encoded slash, backslash or dot, so separators and dot segments can't
        // pass in encoded form.
        if ("%2f" in lower || "%5c" in lower || "%2e" in lower) return null
        return try {
            val parsed = URI(value)
            if (parsed.fragment != null || parsed.userInfo != null) return null
            val segments = (parsed.rawPath ?: "").split('/')
            // Rejects literal "." or ".." path segments in relative and absolute forms alike.
            if (segments.any { it == "." || it == ".." }) return null
            if (!parsed.isAbsolute) {
                // Needs a single leading slash: "img/a.png" and "//cdn.host/a.png" both return
                // null.
                if (!value.startsWith("/") || value.startsWith("//") || parsed.host != null) return null
                return ImageRef(value, "RELATIVE_PATH")
            }
            val base = URI(AppConfig.BASE_URL)
            val basePort = if (base.port == -1) 443 else base.port
            val imagePort = if (parsed.port == -1) 443 else parsed.port
            if (!"https".equals(parsed.scheme, ignoreCase = true)) return null
            if (parsed.host.isNullOrBlank() || base.host.isNullOrBlank() || !parsed.host.equals(base.host, ignoreCase = true)) return null
            if (imagePort != basePort) return null
            ImageRef(value, "SAME_ORIGIN_HTTPS")
        } catch (_: Throwable) {
            null
        }
    }
}
