/*
 * Turns JSON array text into route points and order items, reading at most 12 entries from each
 * array. Input that is null, blank or fails to parse as a whole yields an empty list rather than a
 * partial one. Entries that are not JSON objects are skipped, and missing fields fall back to
 * defaults. For order items, prices go through parseMoney, and the options text is flattened by
 * compactOptions into one display string.
 */
package com.evdatra.app

import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

object IncomingDetailParser {
    fun routePoints(raw: String?): List<IncomingRoutePoint> {
        if (raw.isNullOrBlank()) return emptyList()
        // Any parse exception, including text that is not an array, makes the whole call return an
        // empty list.
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                // Only the first 12 slots are read, and non-object slots are skipped, so the
                // result can hold fewer than 12 items. A missing seq defaults to the 1-based slot
                // position.
                for (index in 0 until min(array.length(), 12)) {
                    val obj = array.optJSONObject(index) ?: continue
                    add(
                        IncomingRoutePoint(
                            seq = obj.optInt("seq", index + 1),
                            address = obj.optString("address").trim(),
                            lat = obj.optDouble("lat", 0.0),
                            lng = obj.optDouble("lng", 0.0),
                            note = obj.optString("note").trim(),
                            contactName = obj.optString("contact_name").trim(),
                            contactPhone = obj.optString("contact_phone").trim(),
                        ),
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    fun orderItems(raw: String?): List<IncomingOrderItem> {
        if (raw.isNullOrBlank()) return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                // The same 12-slot cap and skipping apply here. A blank name gets a fixed default,
                // and a quantity of 0 or -3 is raised to 1.
                for (index in 0 until min(array.length(), 12)) {
                    val obj = array.optJSONObject(index) ?: continue
                    add(
                        IncomingOrderItem(
                            name = obj.optString("name").trim().ifBlank { "Sản phẩm" },
                            quantity = obj.optInt("qty", 1).coerceAtLeast(1),
                            unitPrice = parseMoney(obj.opt("unit_price")),
                            variant = obj.optString("variant").trim(),
                            note = obj.optString("note").trim(),
                            options = compactOptions(obj.optString("options_json")),
                        ),
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Numbers are truncated toward zero. Strings lose their commas first, so "12,500.75" becomes
     * 12500. Unparseable or other values give 0.
     */
    private fun parseMoney(value: Any?): Long = when (value) {
        is Number -> value.toLong()
        is String -> value.replace(",", "").trim().toDoubleOrNull()?.toLong() ?: 0L
        else -> 0L
    }

    /**
     * Gives a display string cut to 240 characters. Arrays and objects contribute at most 8
     * entries joined by " • ", and other text is returned trimmed. If parsing fails, the raw
     * untrimmed text is used before the cut.
     */
    private fun compactOptions(raw: String): String {
        if (raw.isBlank()) return ""
        return runCatching {
            val trimmed = raw.trim()
            when {
                trimmed.startsWith("[") -> {
                    val array = JSONArray(trimmed)
                    (0 until min(array.length(), 8)).mapNotNull { index ->
                        val item = array.opt(index)
                        // An object becomes "label: value", using name when label is absent and
                        // selected when value is absent, with blank parts dropped. For example,
                        // {"name":"Size","selected":"L"} becomes "Size: L".
                        when (item) {
                            is JSONObject -> listOf(
                                item.optString("label", item.optString("name")).trim(),
                                item.optString("value", item.optString("selected")).trim(),
                            ).filter { it.isNotBlank() }.joinToString(": ")
                            else -> item?.toString().orEmpty()
                        }
                    }.filter { it.isNotBlank() }.joinToString(" • ")
                }
                trimmed.startsWith("{") -> {
                    val obj = JSONObject(trimmed)
                    // Keys whose values are blank are dropped after the first 8 keys are taken, so
                    // fewer than 8 pairs can appear.
                    obj.keys().asSequence().take(8).mapNotNull { key ->
                        val value = obj.opt(key)?.toString()?.trim().orEmpty()
                        if (value.isBlank()) null else "$key: $value"
                    }.joinToString(" • ")
                }
                else -> trimmed
            }
        }.getOrDefault(raw).take(240)
    }
}
