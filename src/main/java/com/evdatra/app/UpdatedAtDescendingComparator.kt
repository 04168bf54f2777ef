/*
 * Sorts by the updated_at_utc string in reverse lexical order, comparing b before a.
 */
package com.evdatra.app

import org.json.JSONObject

class UpdatedAtDescendingComparator<T> : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int = compareValues(b.optString("updated_at_utc"), a.optString("updated_at_utc"))
}
