/*
 * Declares an empty internal singleton object that holds no state and no behavior.
 */
package com.evdatra.app

internal object DriverOfferActivityKtExternalSyntheticBackport0
