/*
 * Sorts by price, highest first, by swapping the operands; missing price counts as 0.0.
 */
package com.evdatra.app

import org.json.JSONObject

class PriceDescendingComparator<T> : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int = compareValues(b.optDouble("price", 0.0), a.optDouble("price", 0.0))
}
