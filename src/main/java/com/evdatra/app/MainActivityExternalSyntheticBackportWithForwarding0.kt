/*
 * Declares an empty class with no members, state or behavior.
 */
package com.evdatra.app

class MainActivityExternalSyntheticBackportWithForwarding0
