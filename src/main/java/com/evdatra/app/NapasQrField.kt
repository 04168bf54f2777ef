/*
 * Pairs a string identifier with a value of any type, or null.
 */
package com.evdatra.app

data class Field(
    val id: String,
    val value: Any?
)
