/*
 * Holds one random UUID string, generated on first access and unchanged afterwards.
 */
package com.evdatra.app

import java.util.UUID

object IncomingProcessEpochR679 {
    val value: String = UUID.randomUUID().toString()
}
