/*
 * Checks an HTTP response for a public read-only store detail against an earlier transport
 * admission, and returns the parsed content only when every check passes. verify runs its checks
 * in a fixed order: admission state and session, transport, a hand scan of the top-level keys, the
 * root contract and bindings, a SHA-256 over the raw content text, and then the store, product and
 * variant rows. The first failure returns a Verified with ok false and a code naming the failed
 * stage. The hand scan and the org.json parse both read the same body, and the hash uses the
 * scan's raw text.
 */
package com.evdatra.app

import java.security.MessageDigest
import java.util.ArrayDeque
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object UserStorePublicReadOnlyDetailResponseVerifierR617Fix112 {
    /**
     * Result of verify: on failure only ok and code are set, and the counts and content stay at
     * their defaults.
     */
    data class Verified(
        val ok: Boolean,
        val code: String,
        val storeId: Long = 0L,
        val productCount: Int = 0,
        val variantCount: Int = 0,
        val content: JSONObject? = null,
    )

    fun verify(
        admission: UserStorePublicReadOnlyDetailClientReadTransportAdmissionR617Fix112.TransportAdmission,
        currentUserId: Long,
        currentSessionFingerprintSha256: String,
        httpStatus: Int,
        contentType: String,
        responseBody: String,
        nowWallMs: Long = System.currentTimeMillis(),
    ): Verified {
        /**
         * The admission must be admitted with the exact code, belong to the current user and name
         * a positive store id.
         */
        if (!admission.admitted || admission.code != "FIX112_CLIENT_READ_TRANSPORT_ADMITTED" || admission.userId != currentUserId || admission.storeId <= 0L) {
            return Verified(false, "FIX112_RESPONSE_ADMISSION_INVALID")
        }
        /**
         * Expiry is strict: a response checked at exactly expiresAtWallMs still passes. The
         * fingerprint must be 64 hex characters and is compared ignoring case.
         */
        if (nowWallMs > admission.expiresAtWallMs || !validSha(currentSessionFingerprintSha256) || !admission.sessionFingerprintSha256.equals(currentSessionFingerprintSha256, ignoreCase = true)) {
            return Verified(false, "FIX112_RESPONSE_ADMISSION_STALE_OR_SESSION_DRIFT")
        }
        /**
         * The admission itself must grant no network, click, navigation or business authority, or
         * the response is refused.
         */
        if (admission.networkExecutionAllowed || admission.itemClickEnabled || admission.navigationAllowed || admission.businessAuthorityGranted) {
            return Verified(false, "FIX112_RESPONSE_ADMISSION_AUTHORITY_DRIFT")
        }
        /**
         * The status must be exactly 200. The content type only has to start with application/json
         * in any case, so "Application/JSON; charset=utf-8" passes. The size limit counts UTF-8
         * bytes, not chars.
         */
        if (httpStatus != 200 || !contentType.lowercase(Locale.ROOT).startsWith("application/json") || responseBody.toByteArray(Charsets.UTF_8).size > UserStorePublicReadOnlyDetailClientReadTransportAdmissionPolicyR617Fix112.MAX_RESPONSE_BYTES) {
            return bad("FIX112_RESPONSE_TRANSPORT_INVALID")
        }
        val topLevelScan = scanTopLevel(responseBody) ?: return bad("FIX112_RESPONSE_JSON_SHAPE_INVALID")
        /**
         * The keys must match the policy list exactly, so one extra or missing key fails while
         * their order does not matter.
         */
        if (topLevelScan.keys != UserStorePublicReadOnlyDetailClientReadTransportAdmissionPolicyR617Fix112.RESPONSE_TOP_LEVEL_FIELDS.toSet()) return bad("FIX112_RESPONSE_SCHEMA_DRIFT")
        val rawContent = topLevelScan.contentRaw ?: return bad("FIX112_RESPONSE_CONTENT_MISSING")
        val root = runCatching { JSONObject(responseBody) }.getOrNull() ?: return bad("FIX112_RESPONSE_JSON_INVALID")
        /**
         * opt(...) == true needs a real JSON boolean, so the string "true" or a missing key fails.
         */
        val rootContractOk = root.opt("ok") == true &&
            root.optString("contract") == "yoren.app.super_app.store_public_read_only_detail_server_read_admission.fix111.v1" &&
            root.optString("stage") == "R617-FIX111" &&
            root.optInt("schema_version") == UserStorePublicReadOnlyDetailServerReadAdmissionPolicyR617Fix111.SCHEMA_VERSION &&
            root.opt("read_only") == true
        if (!rootContractOk) return bad("FIX112_RESPONSE_CONTRACT_MISMATCH")
        /**
         * optLong gives 0 for a missing key, so a missing user or store id fails the match.
         */
        if (root.optLong("server_user_id") != currentUserId || root.optLong("store_id") != admission.storeId || !root.optString("request_binding_sha256").equals(admission.requestBindingSha256, ignoreCase = true)) {
            return bad("FIX112_RESPONSE_BINDING_MISMATCH")
        }
        /**
         * Comparing opt(...) with false means a missing flag fails as well, because null is not
         * false.
         */
        if (root.opt("business_write_authority_changed") != false || root.opt("navigation_authorized") != false || root.opt("item_click_authorized") != false ||
            root.optString("production_write_authority") != "FIX48_EXACT_SINGLE_ORDER_ONLY" || root.optString("sync_supervisor") != "FIX53_ONLY") {
            return bad("FIX112_RESPONSE_AUTHORITY_DRIFT")
        }
        // The hash is taken over the raw "content" text exactly as it appears in the body.
        val expectedSha = root.optString("response_content_sha256").lowercase(Locale.ROOT)
        /**
         * Reparsing would lose whitespace and key order, so the hash is checked before content is
         * parsed; a change of one space inside content fails here.
         */
        if (!validSha(expectedSha) || !sha(rawContent).equals(expectedSha, ignoreCase = true)) return bad("FIX112_RESPONSE_CONTENT_SHA256_MISMATCH")
        val content = runCatching { JSONObject(rawContent) }.getOrNull() ?: return bad("FIX112_RESPONSE_CONTENT_JSON_INVALID")
        /**
         * content must hold exactly these three keys and nothing else.
         */
        if (keys(content) != setOf("store", "products", "variants")) return bad("FIX112_CONTENT_SCHEMA_DRIFT")
        val store = content.optJSONObject("store") ?: return bad("FIX112_STORE_MISSING")
        /**
         * The is Number check rejects an id sent as a string such as "5", which optLong would
         * otherwise coerce to 5.
         */
        if (keys(store) != storeFields || store.opt("id") !is Number || store.optLong("id") != admission.storeId) {
            return bad("FIX112_STORE_SCHEMA_OR_ID_MISMATCH")
        }
        val products: JSONArray = content.optJSONArray("products") ?: return bad("FIX112_PRODUCTS_MISSING")
        val variants: JSONArray = content.optJSONArray("variants") ?: return bad("FIX112_VARIANTS_MISSING")
        /**
         * More than 100 products or 500 variants rejects the whole response before any row is
         * checked.
         */
        if (products.length() > 100 || variants.length() > 500) return bad("FIX112_RESPONSE_COUNT_OVERFLOW")
        /**
         * Filled while products are checked and read back when variants are checked, so a variant
         * may name any listed product.
         */
        val productIds = HashSet<Long>()
        for (index in 0 until products.length()) {
            val product = products.optJSONObject(index) ?: return bad("FIX112_PRODUCT_INVALID")
            val productId = product.optLong("id")
            // productIds.add comes last in the chain and returns false for a repeated id, so a
            // second product with id 7 fails the row.
            val productOk = keys(product) == productFields &&
                product.opt("id") is Number &&
                product.opt("store_id") is Number &&
                product.optLong("store_id") == admission.storeId &&
                productId > 0L &&
                product.optString("kind") == "main" &&
                product.optString("status") in setOf("active", "out_of_stock") &&
                productIds.add(productId)
            if (!productOk) return bad("FIX112_PRODUCT_SCHEMA_OR_SCOPE_MISMATCH")
        }
        for (index in 0 until variants.length()) {
            val variant = variants.optJSONObject(index) ?: return bad("FIX112_VARIANT_INVALID")
            // A variant passes only if its product_id matched a product checked above, its store
            // is the admitted one and its status is active.
            val variantOk = keys(variant) == variantFields &&
                variant.opt("id") is Number &&
                variant.opt("store_id") is Number &&
                variant.opt("product_id") is Number &&
                variant.optLong("store_id") == admission.storeId &&
                variant.optLong("id") > 0L &&
                productIds.contains(variant.optLong("product_id")) &&
                variant.optString("status") == "active"
            if (!variantOk) return bad("FIX112_VARIANT_SCHEMA_OR_SCOPE_MISMATCH")
        }
        /**
         * The counts are the array lengths, which every row above has passed.
         */
        return Verified(true, "FIX112_RESPONSE_VERIFIED", admission.storeId, products.length(), variants.length(), content)
    }

    /**
     * Holds the top-level key names and the exact text of the content value, or null if there was
     * none.
     */
    private data class TopLevelScan(val keys: Set<String>, val contentRaw: String?)

    /**
     * A failure result with no store, counts or content.
     */
    private fun bad(code: String): Verified = Verified(false, code)

    // Scans the top-level object by hand to reject duplicate or escaped keys and to capture the raw "content" text.
    private fun scanTopLevel(raw: String): TopLevelScan? {
        /**
         * One cursor shared by the walk below; scanString and scanValue take a start index and
         * return an end index instead of moving it.
         */
        var index = 0
        fun skipWhitespace() {
            while (index < raw.length && raw[index].isWhitespace()) index++
        }
        /**
         * Returns the index just past the closing quote, so for "ab" starting at 0 it returns 4.
         * It returns null if the string never ends or holds a raw control character.
         */
        fun scanString(start: Int): Int? {
            if (start >= raw.length || raw[start] != '"') return null
            var cursor = start + 1
            while (cursor < raw.length) {
                when (raw[cursor]) {
                    '\\' -> {
                        cursor++
                        if (cursor >= raw.length) return null
                        if (raw[cursor] == 'u') {
                            if (cursor + 4 >= raw.length || (1..4).any { !Character.toLowerCase(raw[cursor + it]).let(Character::isDigit) && !(Character.toLowerCase(raw[cursor + it]) in 'a'..'f') }) return null
                            cursor += 4
                        }
                    }
                    '"' -> return cursor + 1
                    else -> if (raw[cursor] < ' ') return null
                }
                cursor++
            }
            return null
        }
        /**
         * Returns the end index of one value, or null if the value is malformed or runs off the
         * end.
         */
        fun scanValue(start: Int): Int? {
            if (start >= raw.length) return null
            return when (raw[start]) {
                '"' -> scanString(start)
                '{', '[' -> {
                    // The stack holds open brackets, so a mismatched pair such as {] returns null
                    // and the value ends only when the outermost bracket closes.
                    val stack = ArrayDeque<Char>()
                    stack.addLast(raw[start])
                    var cursor = start + 1
                    while (cursor < raw.length) {
                        when (raw[cursor]) {
                            '"' -> {
                                // Strings are skipped whole, so brackets inside them are not
                                // counted; continue avoids the cursor++ because scanString already
                                // points past the quote.
                                cursor = scanString(cursor) ?: return null
                                continue
                            }
                            '{', '[' -> stack.addLast(raw[cursor])
                            '}' -> if (stack.isEmpty() || stack.removeLast() != '{') return null else if (stack.isEmpty()) return cursor + 1
                            ']' -> if (stack.isEmpty() || stack.removeLast() != '[') return null else if (stack.isEmpty()) return cursor + 1
                        }
                        cursor++
                    }
                    null
                }
                else -> {
                    // Numbers and literals run to the next comma or closing brace, and trailing
                    // whitespace is trimmed off. The text itself is not validated here, but empty
                    // text returns null.
                    var cursor = start
                    while (cursor < raw.length && raw[cursor] != ',' && raw[cursor] != '}') cursor++
                    var end = cursor
                    while (end > start && raw[end - 1].isWhitespace()) end--
                    if (end == start) null else end
                }
            }
        }
        skipWhitespace()
        /**
         * The body, apart from leading whitespace, must open with an object.
         */
        if (index >= raw.length || raw[index] != '{') return null
        index++
        val keys = LinkedHashSet<String>()
        var contentRaw: String? = null
        skipWhitespace()
        /**
         * An empty object gives no keys, and any text after it makes the scan fail.
         */
        if (index < raw.length && raw[index] == '}') {
            index++
            skipWhitespace()
            return if (index == raw.length) TopLevelScan(keys, null) else null
        }
        while (true) {
            skipWhitespace()
            val keyEnd = scanString(index) ?: return null
            val key = raw.substring(index, keyEnd)
            // JSON would decode an escaped spelling to the same name, so it could slip past the
            // duplicate and content checks, which compare the raw text.
            if (key.contains('\\')) return null
            val name = key.substring(1, key.length - 1)
            if (!keys.add(name)) return null
            index = keyEnd
            skipWhitespace()
            if (index >= raw.length || raw[index] != ':') return null
            index++
            skipWhitespace()
            val valueStart = index
            val valueEnd = scanValue(valueStart) ?: return null
            if (name == "content") {
                if (contentRaw != null) return null
                // The text is taken as it stands: for "content": {"a":1} it is {"a":1}, with no
                // whitespace after the closing brace.
                contentRaw = raw.substring(valueStart, valueEnd)
            }
            index = valueEnd
            skipWhitespace()
            // After a value only a comma or the closing brace may follow; a trailing comma fails
            // because the next key scan meets a brace.
            if (index >= raw.length) return null
            if (raw[index] == ',') {
                index++
                continue
            }
            if (raw[index] != '}') return null
            index++
            skipWhitespace()
            // Only whitespace may follow the closing brace, so a second object after it fails the
            // scan.
            return if (index == raw.length) TopLevelScan(keys, contentRaw) else null
        }
    }

    /**
     * Copies the key names of one object into a set so they can be compared as a whole.
     */
    private fun keys(value: JSONObject): Set<String> = buildSet {
        val iterator = value.keys()
        while (iterator.hasNext()) add(iterator.next())
    }
    /**
     * matches checks the whole string, so exactly 64 hex digits in either case are needed.
     */
    private fun validSha(value: String): Boolean = value.matches(Regex("[0-9a-fA-F]{64}"))
    /**
     * The field lists become sets, so key order never affects the schema checks.
     */
    private val storeFields = UserStorePublicReadOnlyDetailSurfaceContractPolicyR617Fix110.STORE_FIELDS.toSet()
    private val productFields = UserStorePublicReadOnlyDetailSurfaceContractPolicyR617Fix110.PRODUCT_FIELDS.toSet()
    private val variantFields = UserStorePublicReadOnlyDetailSurfaceContractPolicyR617Fix110.VARIANT_FIELDS.toSet()
    /**
     * Formats each of the 32 digest bytes as two lowercase hex digits, giving 64 characters.
     */
    private fun sha(raw: String): String = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
