package com.evdatra.app

/**
 * This runs block for its side effect and returns the receiver unchanged.
 */
private inline fun <T> T.suggest(block: (T) -> Unit): T {
    block(this)
    return this
}
