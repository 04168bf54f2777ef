package com.evdatra.app

import android.webkit.JavascriptInterface
import java.net.URLEncoder
import org.json.JSONObject

/*
 * JavaScript-facing entry points for the stage 2 canary, authority packet,
 * signature quorum, rollback kill switch, real canary readiness and canary
 * scope lock flows. Every request sent from here is marked dry-run only.
 */
class OfflineBridgeJs {

    @JavascriptInterface
    fun runStage2CanaryPreflight(optionsJson: String?): String {
        return try {
            // Null or blank options become an empty object. Malformed JSON throws here and is
            // caught below, so JavaScript always gets a JSON string back and never an exception.
            val options = if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)
            // These puts overwrite any same-named keys from the caller, so page script cannot
            // change the client type, device id, bridge version or the dry-run flags. The flags go
            // out as 1 and 0, while the error replies below use true and false.
            options.put("client_type", "APP_CLIENT")
            options.put("device_id", stableDeviceId())
            options.put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            options.put("dry_run_only", 1)
            options.put("actual_delete", 0)

            val response = postJson("/api/offline/stage2_canary_preflight_execute_v10.php", options)
            // Falls back to the whole response when the nested object is missing, so a report row
            // is still stored for flat or unexpected replies.
            val preflight = response.optJSONObject("preflight") ?: response
            // The sha256 default is computed even when report_key is present, because Kotlin
            // evaluates arguments first. When report_key is absent, the same serialized body
            // always gives the same key.
            val reportKey = preflight.optString("report_key", sha256(preflight.toString()))
            val runKey = preflight.optString("run_key", "")
            // Status precedence is report_status, then run_status, then BLOCKED.
            val status = preflight.optString("report_status", preflight.optString("run_status", "BLOCKED"))
            // The local store is written before the reply goes back. If this write throws, the
            // caller gets the error JSON even though the server call succeeded.
            getStore().putStage2PreflightReport(
                reportKey,
                runKey,
                status,
                preflight.toString(),
                preflight.optBoolean("ready_for_stage2_design", false),
                preflight.optBoolean("ready_for_real_canary", false),
                nowIso()
            )
            // Returns the full server response, not the unwrapped preflight object.
            response.toString()
        } catch (e: Exception) {
            // Every failure has one shape: ok false, a per-method error code, the exception
            // message or "unknown", and the dry-run flags as booleans.
            JSONObject().put("ok", false).put("error", "stage2_canary_preflight_failed").put("message", e.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString()
        }
    }

    @JavascriptInterface
    fun latestStage2CanaryPreflightReport(runKey: String?): String {
        return try {
            // A null or blank key sends no query parameter. Otherwise the key is URL-encoded as
            // UTF-8, so reserved characters cannot split the query string.
            val query = if (runKey.isNullOrBlank()) "" else "?run_key=" + URLEncoder.encode(runKey, "UTF-8")
            getJson("/api/offline/stage2_canary_preflight_report_v10.php$query").toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", "stage2_canary_preflight_report_failed").put("message", e.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString()
        }
    }

    @JavascriptInterface
    fun stage2CanaryPreflightStatus(): String {
        return try {
            getJson("/api/offline/stage2_canary_preflight_status_v10.php").toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", "stage2_canary_preflight_status_failed").put("message", e.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString()
        }
    }

    @JavascriptInterface
    fun stage2CanaryBlueprintPlan(): String {
        return try {
            getJson("/api/offline/stage2_canary_blueprint_plan_v11.php").toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", "stage2_canary_blueprint_plan_failed").put("message", e.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString()
        }
    }

    @JavascriptInterface
    fun createStage2CanaryBlueprint(optionsJson: String?): String {
        return try {
            val options = if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)
            options.put("client_type", "APP_CLIENT")
            options.put("device_id", stableDeviceId())
            options.put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            options.put("dry_run_only", 1)
            options.put("actual_delete", 0)
            val response = postJson("/api/offline/stage2_canary_blueprint_create_v11.php", options)
            val blueprint = response.optJSONObject("blueprint") ?: response
            val reportKey = blueprint.optString("report_key", sha256(blueprint.toString()))
            val blueprintKey = blueprint.optString("blueprint_key", "")
            // Status precedence is report_status, then blueprint_status, then BLUEPRINT_BLOCKED.
            val status = blueprint.optString("report_status", blueprint.optString("blueprint_status", "BLUEPRINT_BLOCKED"))
            getStore().putStage2BlueprintReport(
                reportKey,
                blueprintKey,
                status,
                blueprint.toString(),
                blueprint.optBoolean("ready_for_authority_review", false),
                blueprint.optBoolean("ready_for_real_canary", false),
                nowIso()
            )
            response.toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", "stage2_canary_blueprint_create_failed").put("message", e.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString()
        }
    }

    @JavascriptInterface
    fun latestStage2CanaryBlueprintReport(blueprintKey: String?): String {
        return try {
            val query = if (blueprintKey.isNullOrBlank()) "" else "?blueprint_key=" + URLEncoder.encode(blueprintKey, "UTF-8")
            getJson("/api/offline/stage2_canary_blueprint_report_v11.php$query").toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", "stage2_canary_blueprint_report_failed").put("message", e.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString()
        }
    }

    @JavascriptInterface
    fun stage2CanaryBlueprintStatus(): String {
        return try {
            getJson("/api/offline/stage2_canary_blueprint_status_v11.php").toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", "stage2_canary_blueprint_status_failed").put("message", e.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString()
        }
    }

    @JavascriptInterface
    fun stage2AuthorityPacketPlan(): String {
        return try {
            getJson("/api/offline/stage2_authority_packet_plan_v12.php").toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", "stage2_authority_packet_plan_failed").put("message", e.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString()
        }
    }

    @JavascriptInterface
    fun createStage2AuthorityPacket(optionsJson: String?): String {
        return try {
            val options = if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)
            options.put("client_type", "APP_CLIENT")
            options.put("device_id", stableDeviceId())
            options.put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            options.put("dry_run_only", 1)
            options.put("actual_delete", 0)
            val response = postJson("/api/offline/stage2_authority_packet_create_v12.php", options)
            val packet = response.optJSONObject("authority_packet") ?: response
            val reportKey = packet.optString("report_key", sha256(packet.toString()))
            val packetKey = packet.optString("packet_key", "")
            // Status precedence is report_status, then packet_status, then
            // AUTHORITY_PACKET_BLOCKED.
            val status = packet.optString("report_status", packet.optString("packet_status", "AUTHORITY_PACKET_BLOCKED"))
            // The request key is null because a packet creation has none. The same store method
            // also records dry-run arm requests, which do fill it in.
            getStore().putStage2AuthorityReport(
                reportKey,
                packetKey,
                null,
                status,
                packet.toString(),
                packet.optBoolean("ready_for_owner_review", false),
                packet.optBoolean("ready_for_real_arm", false),
                nowIso()
            )
            response.toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", "stage2_authority_packet_create_failed").put("message", e.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString()
        }
    }


    /**
     * Records a request to arm in dry-run mode only. request_mode is forced to DRYRUN_ONLY along
     * with the usual fixed fields.
     */
    @JavascriptInterface
    fun requestStage2DryrunArm(optionsJson: String?): String {
        return try {
            val options = if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)
            options.put("client_type", "APP_CLIENT")
            options.put("device_id", stableDeviceId())
            options.put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            options.put("request_mode", "DRYRUN_ONLY")
            options.put("dry_run_only", 1)
            options.put("actual_delete", 0)
            val response = postJson("/api/offline/stage2_dryrun_arm_request_v12.php", options)
            val arm = response.optJSONObject("dryrun_arm_request") ?: response
            val reportKey = arm.optString("report_key", sha256(arm.toString()))
            val packetKey = arm.optString("packet_key", "")
            val requestKey = arm.optString("request_key", "")
            // With no report_status in the reply, the stored status defaults to
            // DRYRUN_ARM_REQUEST_RECORDED rather than a blocked value.
            val status = arm.optString("report_status", "DRYRUN_ARM_REQUEST_RECORDED")
            // The owner-review flag is always stored as false for arm requests. Only the real-arm
            // flag is taken from the reply, and it defaults to false.
            getStore().putStage2AuthorityReport(
                reportKey,
                packetKey,
                requestKey,
                status,
                arm.toString(),
                false,
                arm.optBoolean("ready_for_real_arm", false),
                nowIso()
            )
            response.toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", "stage2_dryrun_arm_request_failed").put("message", e.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString()
        }
    }

    @JavascriptInterface
    fun latestStage2AuthorityReport(packetKey: String?): String {
        return try {
            val query = if (packetKey.isNullOrBlank()) "" else "?packet_key=" + URLEncoder.encode(packetKey, "UTF-8")
            getJson("/api/offline/stage2_authority_packet_report_v12.php$query").toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", "stage2_authority_report_failed").put("message", e.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString()
        }
    }

    @JavascriptInterface
    fun stage2AuthorityPacketStatus(): String {
        return try {
            getJson("/api/offline/stage2_authority_packet_status_v12.php").toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", "stage2_authority_status_failed").put("message", e.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString()
        }
    }

    @JavascriptInterface
    fun stage2SignatureQuorumPlan(): String {
        return try {
            getJson("/api/offline/stage2_signature_quorum_plan_v13.php").toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", "stage2_signature_quorum_plan_failed").put("message", e.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString()
        }
    }

    @JavascriptInterface
    fun verifyStage2SignatureQuorum(optionsJson: String?): String {
        return try {
            val options = if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)
            options.put("client_type", "APP_CLIENT")
            options.put("device_id", stableDeviceId())
            options.put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            options.put("dry_run_only", 1)
            options.put("actual_delete", 0)
            val response = postJson("/api/offline/stage2_signature_quorum_verify_v13.php", options)
            // The response is unwrapped from signature_quorum_verification. Verification, packet
            // and request keys default to empty strings when absent.
            val vr = response.optJSONObject("signature_quorum_verification") ?: response
            val reportKey = vr.optString("report_key", sha256(vr.toString()))
            val verificationKey = vr.optString("verification_key", "")
            val packetKey = vr.optString("packet_key", "")
            val requestKey = vr.optString("request_key", "")
            // Without report_status the stored status is BLOCKED. Unlike the earlier flows, there
            // is no second status field to fall back to.
            val status = vr.optString("report_status", "BLOCKED")
            getStore().putStage2SignatureQuorumReport(
                reportKey,
                verificationKey,
                packetKey,
                requestKey,
                status,
                vr.toString(),
                vr.optBoolean("ready_for_report_only_review", false),
                vr.optBoolean("ready_for_real_arm", false),
                nowIso()
            )
            response.toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", "stage2_signature_quorum_verify_failed").put("message", e.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString()
        }
    }

    @JavascriptInterface
    fun latestStage2SignatureQuorumReport(verificationKey: String?): String {
        return try {
            val query = if (verificationKey.isNullOrBlank()) "" else "?verification_key=" + URLEncoder.encode(verificationKey, "UTF-8")
            getJson("/api/offline/stage2_signature_quorum_report_v13.php$query").toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", "stage2_signature_quorum_report_failed").put("message", e.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString()
        }
    }


    @JavascriptInterface
    fun stage2SignatureQuorumStatus(): String {
        return try {
            getJson("/api/offline/stage2_signature_quorum_status_v13.php").toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", "stage2_signature_quorum_status_failed").put("message", e.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString()
        }
    }

    /**
     * The rollback kill switch, real canary readiness and scope lock entry points pass straight
     * through to httpGet and httpPost. They return whatever string those helpers produce and write
     * nothing to the local store.
     */
    @JavascriptInterface
    fun stage2RollbackKillSwitchPlan(): String {
        return httpGet("/api/offline/stage2_rollback_killswitch_plan_v14.php")
    }

    @JavascriptInterface
    fun verifyStage2RollbackKillSwitch(optionsJson: String): String {
        // optionsJson is handed to httpPost as the raw string, without being parsed here.
        return httpPost("/api/offline/stage2_rollback_killswitch_verify_v14.php", optionsJson)
    }

    @JavascriptInterface
    fun latestStage2RollbackKillSwitchReport(runKey: String): String {
        // A blank run key sends no query parameter. Any other run key is passed through urlEncode
        // before being appended.
        val q = if (runKey.isBlank()) "" else "?run_key=" + urlEncode(runKey)
        return httpGet("/api/offline/stage2_rollback_killswitch_report_v14.php$q")
    }

    @JavascriptInterface
    fun stage2RollbackKillSwitchStatus(): String {
        return httpGet("/api/offline/stage2_rollback_killswitch_status_v14.php")
    }



    @JavascriptInterface
    fun stage2RealCanaryReadinessPlan(): String {
        return httpGet("/api/offline/stage2_real_canary_readiness_plan_v15.php")
    }

    @JavascriptInterface
    fun evaluateStage2RealCanaryReadiness(optionsJson: String): String {
        return httpPost("/api/offline/stage2_real_canary_readiness_evaluate_v15.php", optionsJson)
    }

    @JavascriptInterface
    fun latestStage2RealCanaryReadinessReport(runKey: String): String {
        val q = if (runKey.isBlank()) "" else "?run_key=" + urlEncode(runKey)
        return httpGet("/api/offline/stage2_real_canary_readiness_report_v15.php$q")
    }

    @JavascriptInterface
    fun stage2RealCanaryReadinessStatus(): String {
        return httpGet("/api/offline/stage2_real_canary_readiness_status_v15.php")
    }


    @JavascriptInterface
    fun stage2CanaryScopeLockPlan(): String {
        return httpGet("/api/offline/stage2_canary_scope_lock_plan_v16.php")
    }

    @JavascriptInterface
    fun evaluateStage2CanaryScopeLock(optionsJson: String): String {
        return httpPost("/api/offline/stage2_canary_scope_lock_evaluate_v16.php", optionsJson)
    }

    @JavascriptInterface
    fun latestStage2CanaryScopeLockReport(runKey: String): String {
        val q = if (runKey.isBlank()) "" else "?run_key=" + urlEncode(runKey)
        return httpGet("/api/offline/stage2_canary_scope_lock_report_v16.php$q")
    }

}
