package com.evdatra.app

import java.net.URI
import java.util.Locale

/** Pure policy helpers for specialized WebView media permission requests. */
object SpecializedWebViewTrustPolicy {
    const val VIDEO_CAPTURE = "android.webkit.resource.VIDEO_CAPTURE"
    const val AUDIO_CAPTURE = "android.webkit.resource.AUDIO_CAPTURE"

    /**
     * Trusted only for HTTPS on the root host or one of its subdomains, without user info,
     * on the default or 443 port. Anything else fails closed.
     */
    fun isTrustedSecureOrigin(raw: String?): Boolean {
        val value = raw?.trim().orEmpty()
        if (value.isBlank()) return false
        // Malformed input throws inside URI and is treated as untrusted instead of propagating.
        val uri = runCatching { URI(value) }.getOrNull() ?: return false
        if (!uri.scheme.equals("https", ignoreCase = true)) return false
        if (!uri.userInfo.isNullOrBlank()) return false
        // Locale.ROOT keeps lowercasing independent of the device locale. A URI without a host is
        // rejected.
        val host = uri.host?.lowercase(Locale.ROOT) ?: return false
        // The leading dot in the suffix rejects hosts such as xapp-host.example that only share
        // trailing letters.
        val trusted = host == SpecializedWebViewTrustBoundaryContract.ROOT_HOST ||
            host.endsWith(".${SpecializedWebViewTrustBoundaryContract.ROOT_HOST}")
        if (!trusted) return false
        // -1 means no port was written, which implies 443 for https.
        return uri.port == -1 || uri.port == 443
    }

    /**
     * Returns the distinct requested capture resources whose matching permission flag is set;
     * empty for an untrusted origin.
     */
    fun grantableMediaResources(
        origin: String?,
        requested: Array<String>?,
        cameraGranted: Boolean,
        microphoneGranted: Boolean,
    ): Array<String> {
        if (!isTrustedSecureOrigin(origin)) return emptyArray()
        return (requested ?: emptyArray())
            .asSequence()
            .distinct()
            .filter {
                when (it) {
                    VIDEO_CAPTURE -> cameraGranted
                    AUDIO_CAPTURE -> microphoneGranted
                    else -> false
                }
            }
            .toList()
            .toTypedArray()
    }
}
