package com.evdatra.app

import android.webkit.JavascriptInterface
import java.net.URLEncoder
import org.json.JSONObject

// This file shows part 6 of 31 of the class OfflineBridgeJs. This part holds the
// JavaScript-facing endpoints for the stage 2 offline reports (v16 to v22), plus the
// stage 37 and stage 38 status and readiness helpers. Members used here but declared in other parts:
//   private fun getStore(): OfflineBridgeStore
//   private fun nowIso(): String
//   private fun sha256(s: String): String
//   private fun postJson(path: String, payload: JSONObject): JSONObject
//   private fun urlEncode(value: String): String
//   private fun httpGet(path: String): String
//   private fun httpPost(path: String, optionsJson: String?): String
@Suppress("unused")
class OfflineBridgeJs {
    companion object

    /**
     * The v16 to v19 read endpoints pass the server body through as is. Network errors follow
     * httpGet's own handling, not the try/catch wrapping used from v20 on.
     */
    @JavascriptInterface
    fun stage2CanaryScopeLockStatus(): String = httpGet("/api/offline/stage2_canary_scope_lock_status_v16.php")


    @JavascriptInterface
    fun stage2CanarySimulationPlan(): String = httpGet("/api/offline/stage2_canary_simulation_plan_v17.php")

    @JavascriptInterface
    fun executeStage2CanarySimulation(optionsJson: String): String {
        // The server body is handed back to JavaScript unchanged. The store write below is only a
        // side copy, and runCatching keeps a non-JSON body or a store failure from changing what
        // the page receives.
        val res = httpPost("/api/offline/stage2_canary_simulation_execute_v17.php", optionsJson)
        runCatching {
            val root = JSONObject(res)
            // Accepts both shapes: a report nested under "canary_simulation", or a report that is
            // itself the root object.
            val report = root.optJSONObject("canary_simulation") ?: root
            // Without a server key, the key is the SHA-256 of the report text, so storing the same
            // report twice yields the same key.
            val rk = report.optString("report_key", sha256(report.toString()))
            val runKey = report.optString("run_key", "")
            // Falls back from report_status to simulation_status, and then to a locked report-only
            // constant when both are absent.
            val status = report.optString("report_status", report.optString("simulation_status", "SIMULATED_REPORT_ONLY_LOCKED"))
            // Missing or non-boolean values count as not verified.
            val zero = report.optBoolean("zero_mutation_verified_report_only", false)
            getStore().putStage2CanarySimulationReport(rk, runKey, status, zero, report.toString(), nowIso())
        }
        return res
    }

    @JavascriptInterface
    fun latestStage2CanarySimulationReport(runKey: String): String {
        // A blank run key omits the query so the server picks its default. Encoding keeps
        // characters such as & or = in the key from adding parameters.
        val q = if (runKey.isBlank()) "" else "?run_key=" + urlEncode(runKey)
        return httpGet("/api/offline/stage2_canary_simulation_report_v17.php" + q)
    }

    @JavascriptInterface
    fun stage2CanarySimulationStatus(): String = httpGet("/api/offline/stage2_canary_simulation_status_v17.php")

    @JavascriptInterface
    fun stage2CanaryReviewPlan(): String = httpGet("/api/offline/stage2_canary_review_plan_v18.php")

    @JavascriptInterface
    fun executeStage2CanaryReview(optionsJson: String): String {
        // Same pattern as the simulation endpoint: the raw response is returned whether or not the
        // local store write succeeds.
        val res = httpPost("/api/offline/stage2_canary_review_execute_v18.php", optionsJson)
        runCatching {
            val root = JSONObject(res)
            val report = root.optJSONObject("canary_review") ?: root
            val rk = report.optString("report_key", sha256(report.toString()))
            val runKey = report.optString("run_key", "")
            val status = report.optString("report_status", "PROMOTION_BLOCKED_REPORT_ONLY")
            // An absent flag is stored as promotion not allowed.
            val allowed = report.optBoolean("promotion_allowed", false)
            getStore().putStage2CanaryReviewReport(rk, runKey, status, allowed, report.toString(), nowIso())
        }
        return res
    }

    @JavascriptInterface
    fun latestStage2CanaryReviewReport(runKey: String): String {
        val q = if (runKey.isBlank()) "" else "?run_key=" + urlEncode(runKey)
        return httpGet("/api/offline/stage2_canary_review_report_v18.php" + q)
    }

    @JavascriptInterface
    fun stage2CanaryReviewStatus(): String = httpGet("/api/offline/stage2_canary_review_status_v18.php")


    


    @JavascriptInterface
    fun stage2PromotionPrearmDossierPlan(): String {
        return httpGet("/api/offline/stage2_promotion_prearm_dossier_plan_v19.php")
    }

    @JavascriptInterface
    fun createStage2PromotionPrearmDossier(optionsJson: String?): String {
        val res = httpPost("/api/offline/stage2_promotion_prearm_dossier_create_v19.php", optionsJson)
        runCatching {
            val root = JSONObject(res)
            val report = root.optJSONObject("prearm_dossier") ?: root
            // Unlike the v17 and v18 reports, the fallback key is time-based. Identical responses
            // stored at different milliseconds get distinct keys.
            val rk = report.optString("report_key", "stage19_${System.currentTimeMillis()}")
            val runKey = report.optString("run_key", "")
            val status = report.optString("report_status", report.optString("dossier_status", "PREARM_DOSSIER_REPORT_ONLY"))
            getStore().putStage2PrearmDossierReport(rk, runKey, status, report.toString(), nowIso())
        }
        return res
    }

    @JavascriptInterface
    fun latestStage2PromotionPrearmDossierReport(runKey: String?): String {
        // Null is treated like blank here, and the key is encoded as UTF-8 directly.
        val q = if (runKey.isNullOrBlank()) "" else "?run_key=" + URLEncoder.encode(runKey, "UTF-8")
        return httpGet("/api/offline/stage2_promotion_prearm_dossier_report_v19.php" + q)
    }

    @JavascriptInterface
    fun stage2PromotionPrearmDossierStatus(): String {
        return httpGet("/api/offline/stage2_promotion_prearm_dossier_status_v19.php")
    }


    @JavascriptInterface
    fun stage2FinalNoGoFreezePlan(): String {
        // From v20 on, every call goes through postJson inside try/catch. JavaScript then always
        // gets a JSON string, either the server reply or {"ok":false,"error":...}, and never an
        // exception across the bridge.
        return try {
            postJson("/api/offline/stage2_final_nogo_freeze_plan_v20.php", JSONObject().put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")).toString()
        } catch (ex: Exception) {
            // When the exception has no message, a stage-specific code stands in so the page can
            // still tell which call failed.
            JSONObject().put("ok", false).put("error", ex.message ?: "stage20_plan_failed").toString()
        }
    }

    @JavascriptInterface
    fun createStage2FinalNoGoFreeze(optionsJson: String?): String {
        return try {
            // A null options string becomes an empty object. Malformed JSON throws and is reported
            // as ok=false. put overwrites any bridge_version or app_version the caller supplied.
            val payload = JSONObject(optionsJson ?: "{}").put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1").put("app_version", "689.0-driver-native-presence-r1")
            postJson("/api/offline/stage2_final_nogo_freeze_create_v20.php", payload).toString()
        } catch (ex: Exception) {
            JSONObject().put("ok", false).put("error", ex.message ?: "stage20_create_failed").toString()
        }
    }

    @JavascriptInterface
    fun latestStage2FinalNoGoFreezeReport(runKey: String?): String {
        return try {
            // A null run key is sent as an empty string instead of being left out.
            postJson("/api/offline/stage2_final_nogo_freeze_report_v20.php", JSONObject().put("run_key", runKey ?: "").put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")).toString()
        } catch (ex: Exception) {
            JSONObject().put("ok", false).put("error", ex.message ?: "stage20_report_failed").toString()
        }
    }

    @JavascriptInterface
    fun stage2FinalNoGoFreezeStatus(): String {
        return try {
            postJson("/api/offline/stage2_final_nogo_freeze_status_v20.php", JSONObject().put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")).toString()
        } catch (ex: Exception) {
            JSONObject().put("ok", false).put("error", ex.message ?: "stage20_status_failed").toString()
        }
    }


    @JavascriptInterface
    fun stage2OperatorHandoffPlan(): String {
        return try {
            postJson("/api/offline/stage2_operator_handoff_plan_v21.php", JSONObject().put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")).toString()
        } catch (ex: Exception) {
            JSONObject().put("ok", false).put("error", ex.message ?: "stage21_plan_failed").toString()
        }
    }

    @JavascriptInterface
    fun createStage2OperatorHandoffInventory(optionsJson: String?): String {
        return try {
            // Same payload rules as the v20 create call: null means {}, and both version fields
            // are always set by the bridge.
            val payload = JSONObject(optionsJson ?: "{}").put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1").put("app_version", "689.0-driver-native-presence-r1")
            postJson("/api/offline/stage2_operator_handoff_inventory_v21.php", payload).toString()
        } catch (ex: Exception) {
            JSONObject().put("ok", false).put("error", ex.message ?: "stage21_inventory_failed").toString()
        }
    }

    @JavascriptInterface
    fun acknowledgeStage2OperatorHandoff(optionsJson: String?): String {
        return try {
            // Same payload rules as the v20 create call.
            val payload = JSONObject(optionsJson ?: "{}").put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1").put("app_version", "689.0-driver-native-presence-r1")
            postJson("/api/offline/stage2_operator_handoff_acknowledge_v21.php", payload).toString()
        } catch (ex: Exception) {
            JSONObject().put("ok", false).put("error", ex.message ?: "stage21_ack_failed").toString()
        }
    }

    @JavascriptInterface
    fun latestStage2OperatorHandoffReport(runKey: String?): String {
        return try {
            // Same run-key rule as the v20 report call: null is sent as an empty string.
            postJson("/api/offline/stage2_operator_handoff_report_v21.php", JSONObject().put("run_key", runKey ?: "").put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")).toString()
        } catch (ex: Exception) {
            JSONObject().put("ok", false).put("error", ex.message ?: "stage21_report_failed").toString()
        }
    }

    @JavascriptInterface
    fun stage2OperatorHandoffStatus(): String {
        return try {
            postJson("/api/offline/stage2_operator_handoff_status_v21.php", JSONObject().put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")).toString()
        } catch (ex: Exception) {
            JSONObject().put("ok", false).put("error", ex.message ?: "stage21_status_failed").toString()
        }
    }


    @JavascriptInterface
    fun stage2OwnerDecisionPacketPlan(): String {
        return try {
            postJson("/api/offline/stage2_owner_decision_packet_plan_v22.php", JSONObject().put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")).toString()
        } catch (ex: Exception) {
            JSONObject().put("ok", false).put("error", ex.message ?: "stage22_plan_failed").toString()
        }
    }

    @JavascriptInterface
    fun createStage2OwnerDecisionPacket(optionsJson: String?): String {
        return try {
            // Same payload rules as the v20 create call.
            val payload = JSONObject(optionsJson ?: "{}").put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1").put("app_version", "689.0-driver-native-presence-r1")
            postJson("/api/offline/stage2_owner_decision_packet_create_v22.php", payload).toString()
        } catch (ex: Exception) {
            JSONObject().put("ok", false).put("error", ex.message ?: "stage22_create_failed").toString()
        }
    }

    @JavascriptInterface
    fun recordStage2OwnerDecision(optionsJson: String?): String {
        return try {
            // Same payload rules as the v20 create call.
            val payload = JSONObject(optionsJson ?: "{}").put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1").put("app_version", "689.0-driver-native-presence-r1")
            postJson("/api/offline/stage2_owner_decision_record_v22.php", payload).toString()
        } catch (ex: Exception) {
            JSONObject().put("ok", false).put("error", ex.message ?: "stage22_decision_failed").toString()
        }
    }

    @JavascriptInterface
    fun latestStage2OwnerDecisionPacketReport(runKey: String?): String {
        return try {
            // Same run-key rule as the v20 report call: null is sent as an empty string.
            postJson("/api/offline/stage2_owner_decision_packet_report_v22.php", JSONObject().put("run_key", runKey ?: "").put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")).toString()
        } catch (ex: Exception) {
            JSONObject().put("ok", false).put("error", ex.message ?: "stage22_report_failed").toString()
        }
    }

    @JavascriptInterface
    fun stage2OwnerDecisionPacketStatus(): String {
        return try {
            postJson("/api/offline/stage2_owner_decision_packet_status_v22.php", JSONObject().put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")).toString()
        } catch (ex: Exception) {
            JSONObject().put("ok", false).put("error", ex.message ?: "stage22_status_failed").toString()
        }
    }
    
    @JavascriptInterface
    fun initExternalEvidenceAttestationV37(): String {
        // Built locally with no network call, so it always succeeds. Every gate flag is fixed: dry
        // run and report only, no delete, and release not allowed.
        return JSONObject().apply { put("ok", true); put("version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1"); put("stage", "37"); put("runtime_state", "LOCKED/OFF"); put("dry_run_only", true); put("report_only", true); put("actual_delete", false); put("release_go_allowed", false); put("release_gate_status", "NO_GO_UNTIL_EXTERNAL_EVIDENCE_ATTESTED_AND_OWNER_REVIEWED") }.toString()
    }

    @JavascriptInterface
    fun externalEvidenceAttestationStatusV37(optionsJson: String?): String {
        return httpGet("/api/offline/external_evidence_attestation_status_v37.php")
    }

    /**
     * Posts to the same endpoint as reportExternalEvidenceAttestationV37.
     */
    @JavascriptInterface
    fun createExternalEvidenceAttestationV37(optionsJson: String?): String {
        return httpPost("/api/offline/external_evidence_attestation_report_v37.php", optionsJson)
    }

    /**
     * Reads the same status endpoint as externalEvidenceAttestationStatusV37.
     */
    @JavascriptInterface
    fun listExternalEvidenceAttestationsV37(optionsJson: String?): String {
        return httpGet("/api/offline/external_evidence_attestation_status_v37.php")
    }

    @JavascriptInterface
    fun recordReleaseNoGoV37(optionsJson: String?): String {
        return httpPost("/api/offline/release_no_go_report_v37.php", optionsJson)
    }

    @JavascriptInterface
    fun reportExternalEvidenceAttestationV37(optionsJson: String?): String {
        return httpPost("/api/offline/external_evidence_attestation_report_v37.php", optionsJson)
    }

    @JavascriptInterface
    fun initPreRealCanaryReadinessDossierV38(): String {
        // Local constant like the v37 init: real canary and owner go both stay false, whatever the
        // server state.
        return JSONObject().apply { put("ok", true); put("version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1"); put("stage", "38"); put("runtime_state", "LOCKED/OFF"); put("dry_run_only", true); put("report_only", true); put("actual_delete", false); put("real_canary_allowed", false); put("owner_go_for_execution", false); put("readiness_gate_status", "NO_GO_UNTIL_OWNER_APPROVAL_AND_EXTERNAL_EVIDENCE_REVIEW") }.toString()
    }

    @JavascriptInterface
    fun preRealCanaryReadinessStatusV38(optionsJson: String?): String {
        return httpGet("/api/offline/pre_real_canary_readiness_status_v38.php")
    }

}
