/*
 * Sorts JSON objects by price, lowest first; a missing price counts as 0.0.
 */
package com.evdatra.app

import org.json.JSONObject

class PriceAscendingComparator<T> : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int = compareValues(a.optDouble("price", 0.0), b.optDouble("price", 0.0))
}
