/*
 * Notification categories, each with a lowercase wire string used in metric keys.
 */
package com.evdatra.app

enum class DeviceNotificationGroupR613(val wire: String) { CALL("call"), ORDER("order"), JOB("job"), CHAT("chat"), MONEY("money"), SYSTEM("system"), SECURITY("security"), CONTROL("control") }
