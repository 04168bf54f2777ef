/*
 * Sorts JSON objects by name, ignoring case; Locale.ROOT keeps lowercasing independent of device
 * locale.
 */
package com.evdatra.app

import java.util.Locale

import org.json.JSONObject

class NameComparator<T> : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int = compareValues(a.optString("name").lowercase(Locale.ROOT), b.optString("name").lowercase(Locale.ROOT))
}
