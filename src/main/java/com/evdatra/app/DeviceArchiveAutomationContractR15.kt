/*
 * Holds the constants shared by the device archive automation code. These are the preference file
 * and its keys, the work names and tag, the notification channel and id, the reason input values,
 * the policy schema, and size, time and password limits.
 */
package com.evdatra.app

internal object DeviceArchiveAutomationContractR15 {
    const val RELEASE = "LK24H_APP_DEVICE_ARCHIVE_AUTOMATION_RUNTIME_R15_R1"
    const val VERSION = "v20260724_app_device_archive_automation_runtime_r15_r1"

    const val PREFS = "lk24h_device_archive_automation_r15"
    const val WORK_SCHEDULED = "lk24h_device_archive_automation_r15_scheduled"
    const val WORK_RUN_NOW = "lk24h_device_archive_automation_r15_run_now"
    const val WORK_TAG = "lk24h_device_archive_automation_r15"
    const val NOTIFICATION_CHANNEL = "lk24h_device_archive_backup"
    const val NOTIFICATION_ID = 15061

    /**
     * This input key carries either REASON_SCHEDULED or REASON_USER.
     */
    const val INPUT_REASON = "reason"
    const val REASON_SCHEDULED = "scheduled"
    const val REASON_USER = "user_requested"

    const val KEY_TARGET_URI = "target_uri"
    const val KEY_TARGET_NAME = "target_name"
    const val KEY_TARGET_READY = "target_ready"
    const val KEY_POLICY_JSON = "policy_json"
    const val KEY_SECRET_ENVELOPE = "secret_envelope"
    const val KEY_LAST_RUN_AT = "last_run_at"
    const val KEY_LAST_ATTEMPT_AT = "last_attempt_at"
    const val KEY_NEXT_RUN_AT = "next_run_at"
    const val KEY_LAST_RESULT = "last_result"
    const val KEY_LAST_ERROR = "last_error"
    const val KEY_LAST_ARCHIVE_SHA256 = "last_archive_sha256"
    const val KEY_LAST_ARCHIVE_BYTES = "last_archive_bytes"

    const val POLICY_SCHEMA = "lk24h.device_archive.automation_policy"
    const val POLICY_SCHEMA_VERSION = 1
    const val MIME_TYPE = "application/vnd.yoren.archive"
    const val DEFAULT_FILE_NAME = "YOREN_Auto_Backup.yoren"

    /**
     * Password length bounds, counted in chars.
     */
    const val MIN_PASSWORD_CHARS = 8
    const val MAX_PASSWORD_CHARS = 128
    const val MIN_APP_VERSION_CODE = 601

    /**
     * 9 minutes, which is 540,000 ms.
     */
    const val RUN_TIMEOUT_MS = 9L * 60L * 1_000L
    /**
     * 64 KiB, which is 65,536 bytes.
     */
    const val MAX_POLICY_BYTES = 64 * 1024
    /**
     * 420 MiB, which is 440,401,920 bytes.
     */
    const val MAX_DOCUMENT_BYTES = 420L * 1024L * 1024L
    const val MAX_DETAIL_KEYS = 5_000
    const val MAX_DETAIL_KEY_CHARS = 320

    /**
     * The archive group ids.
     */
    val SUPPORTED_GROUPS: Set<String> = setOf(
        "transactions", "messages", "contacts_calls", "user_content",
        "store_business", "saved_settings",
    )

    /**
     * Separate from MIN_APP_VERSION_CODE, which is 601.
     */
    const val FINAL_MIN_APP_VERSION_CODE = 670
}
