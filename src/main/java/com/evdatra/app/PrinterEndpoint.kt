package com.evdatra.app

/** A Wi-Fi printer's address: host name or IP, and TCP port (9100 unless set). */
data class PrinterEndpoint(
    val host: String,
    val port: Int,
)
