package com.evdatra.app

import org.json.JSONObject

class OfflineBridgeJs(private val activity: MainActivity) {

    companion object {
        private const val TAG = "LK24H.OfflineBridgeJs"
    }


    // Stage 46 - Admin review, decision packet, owner handoff and blockers. Chỉ ghi receipt và gọi API report-only; không dispatch/finance/mutation production.
    @android.webkit.JavascriptInterface
    fun createAdminReviewDecisionDossierV46(optionsJson: String?): String {
        // Posts before writing the local receipt, so the receipt is written whatever the server
        // answered. The response is never inspected here.
        val raw = httpPost("/api/offline/admin_review_decision_dossier_report_v46.php", optionsJson)
        // Any failure inside, such as malformed JSON or a store error, is swallowed so the caller
        // still gets the server response. In that case no receipt exists, even though the raw
        // payload was already posted.
        runCatching {
            val input = JSONObject(optionsJson ?: "{}")
            // Without a dossier_key, the key is a hash of the serialized payload. Identical
            // payloads resolve to the same key, while a change to any field, device_id included,
            // gives a new one.
            val dossierKey = input.optString("dossier_key", "stage46_admin_decision_" + sha256(input.toString()))
            store.putAdminReviewDecisionDossierV46(
                dossierKey,
                input.optString("device_id", stableDeviceId()),
                input.optString("client_id", ""),
                input.optString("app_version", "689.0-driver-native-presence-r1"),
                input.optString("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1"),
                input.optInt("admin_review_count", 0),
                input.optInt("unresolved_blocker_count", 0),
                input.toString(),
                nowIso()
            )
        }
        return raw
    }

    /**
     * Returns the V46 owner handoff status response; optionsJson is not forwarded.
     */
    @android.webkit.JavascriptInterface
    fun listAdminReviewDecisionDossiersV46(optionsJson: String?): String = httpGet("/api/offline/admin_review_decision_owner_handoff_status_v46.php")

    @android.webkit.JavascriptInterface
    fun recordAdminReviewDecisionItemV46(optionsJson: String?): String {
        // Record methods write the receipt before posting, the reverse of the create methods, so
        // the receipt exists even if the request fails.
        runCatching {
            val input = JSONObject(optionsJson ?: "{}")
            val itemKey = input.optString("item_key", "stage46_admin_decision_item_" + sha256(input.toString()))
            store.putAdminReviewDecisionItemV46(
                itemKey,
                input.optString("dossier_key", ""),
                input.optString("item_scope", "ADMIN_REVIEW_DECISION"),
                input.optString("item_name", ""),
                input.optString("item_status", "ITEM_REVIEW_PENDING_REPORT_ONLY"),
                input.optString("blocker_status", "BLOCKER_OPEN_REPORT_ONLY"),
                input.toString(),
                nowIso()
            )
        }
        // Posts the original optionsJson string, not the parsed object. A null argument reaches
        // httpPost as null, while parsing for the receipt used "{}".
        return httpPost("/api/offline/admin_review_decision_item_report_v46.php", optionsJson)
    }

    @android.webkit.JavascriptInterface
    fun recordOwnerHandoffBlockerV46(optionsJson: String?): String {
        runCatching {
            val input = JSONObject(optionsJson ?: "{}")
            val blockerKey = input.optString("blocker_key", "stage46_owner_handoff_blocker_" + sha256(input.toString()))
            store.putOwnerHandoffBlockerV46(
                blockerKey,
                input.optString("dossier_key", ""),
                input.optString("blocker_scope", "OWNER_HANDOFF"),
                input.optString("blocker_hash", ""),
                input.toString(),
                nowIso()
            )
        }
        return httpPost("/api/offline/owner_handoff_blocker_report_v46.php", optionsJson)
    }

    /**
     * Same endpoint as createAdminReviewDecisionDossierV46, but no local receipt is written.
     */
    @android.webkit.JavascriptInterface
    fun reportAdminReviewDecisionDossierV46(optionsJson: String?): String = httpPost("/api/offline/admin_review_decision_dossier_report_v46.php", optionsJson)

    // Stage 47 - Operator runbook rehearsal, support gap triage and handoff evidence. Chỉ ghi receipt và gọi API report-only; không dispatch/finance/mutation production.
    @android.webkit.JavascriptInterface
    fun initOperatorRunbookRehearsalSupportHandoffV47(): String = store.stage47StatusJson().toString()

    /**
     * Server-side status. The matching init method returns only the local store summary, without a
     * network call.
     */
    @android.webkit.JavascriptInterface
    fun operatorRunbookRehearsalSupportHandoffStatusV47(optionsJson: String?): String = httpGet("/api/offline/operator_runbook_rehearsal_support_handoff_status_v47.php")

    @android.webkit.JavascriptInterface
    fun createOperatorRunbookRehearsalPacketV47(optionsJson: String?): String {
        // Same post-then-receipt order, swallowed failures and hash fallback key as the V46
        // dossier.
        val raw = httpPost("/api/offline/operator_runbook_rehearsal_packet_report_v47.php", optionsJson)
        runCatching {
            val input = JSONObject(optionsJson ?: "{}")
            val rehearsalKey = input.optString("rehearsal_key", "stage47_runbook_rehearsal_" + sha256(input.toString()))
            store.putOperatorRunbookRehearsalPacketV47(
                rehearsalKey,
                input.optString("device_id", stableDeviceId()),
                input.optString("client_id", ""),
                input.optString("app_version", "689.0-driver-native-presence-r1"),
                input.optString("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1"),
                input.optInt("runbook_step_count", 0),
                input.optInt("unresolved_support_gap_count", 0),
                input.toString(),
                nowIso()
            )
        }
        return raw
    }

    /**
     * Same endpoint and response as operatorRunbookRehearsalSupportHandoffStatusV47.
     */
    @android.webkit.JavascriptInterface
    fun listOperatorRunbookRehearsalPacketsV47(optionsJson: String?): String = httpGet("/api/offline/operator_runbook_rehearsal_support_handoff_status_v47.php")

    @android.webkit.JavascriptInterface
    fun recordOperatorRunbookRehearsalStepV47(optionsJson: String?): String {
        // Receipt first, then post, as in the V46 record methods.
        runCatching {
            val input = JSONObject(optionsJson ?: "{}")
            val stepKey = input.optString("step_key", "stage47_runbook_step_" + sha256(input.toString()))
            store.putOperatorRunbookRehearsalStepV47(
                stepKey,
                input.optString("rehearsal_key", ""),
                input.optString("step_scope", "OPERATOR_RUNBOOK"),
                input.optString("step_name", ""),
                input.optString("step_status", "STEP_REHEARSED_REPORT_ONLY"),
                input.optString("support_gap_status", "SUPPORT_GAP_REVIEW_REQUIRED"),
                input.toString(),
                nowIso()
            )
        }
        return httpPost("/api/offline/operator_runbook_rehearsal_step_report_v47.php", optionsJson)
    }

    @android.webkit.JavascriptInterface
    fun recordSupportHandoffEvidenceV47(optionsJson: String?): String {
        // Receipt first, then post. An absent evidence_hash is stored as an empty string.
        runCatching {
            val input = JSONObject(optionsJson ?: "{}")
            val handoffKey = input.optString("handoff_key", "stage47_support_handoff_" + sha256(input.toString()))
            store.putSupportHandoffEvidenceV47(
                handoffKey,
                input.optString("rehearsal_key", ""),
                input.optString("handoff_scope", "SUPPORT_HANDOFF"),
                input.optString("evidence_hash", ""),
                input.toString(),
                nowIso()
            )
        }
        return httpPost("/api/offline/support_handoff_evidence_report_v47.php", optionsJson)
    }

    /**
     * Same endpoint as createOperatorRunbookRehearsalPacketV47, without a receipt.
     */
    @android.webkit.JavascriptInterface
    fun reportOperatorRunbookRehearsalPacketV47(optionsJson: String?): String = httpPost("/api/offline/operator_runbook_rehearsal_packet_report_v47.php", optionsJson)

    // Stage 48 - Support knowledge base, incident drill and offline business readiness packet. Chỉ ghi receipt và gọi API report-only; không dispatch/finance/mutation production.
    @android.webkit.JavascriptInterface
    fun initSupportKnowledgeBaseIncidentDrillEvidenceV48(): String = store.stage48StatusJson().toString()

    @android.webkit.JavascriptInterface
    fun supportKnowledgeBaseIncidentDrillStatusV48(optionsJson: String?): String = httpGet("/api/offline/support_kb_incident_drill_status_v48.php")

    @android.webkit.JavascriptInterface
    fun createSupportKnowledgeBaseReadinessPacketV48(optionsJson: String?): String {
        // Same post-then-receipt order and hash fallback key as the V46 dossier. This packet
        // carries three counts, each defaulting to 0.
        val raw = httpPost("/api/offline/support_kb_readiness_packet_report_v48.php", optionsJson)
        runCatching {
            val input = JSONObject(optionsJson ?: "{}")
            val packetKey = input.optString("packet_key", "stage48_support_kb_packet_" + sha256(input.toString()))
            store.putSupportKbReadinessPacketV48(
                packetKey,
                input.optString("device_id", stableDeviceId()),
                input.optString("client_id", ""),
                input.optString("app_version", "689.0-driver-native-presence-r1"),
                input.optString("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1"),
                input.optInt("kb_article_count", 0),
                input.optInt("incident_drill_count", 0),
                input.optInt("unresolved_support_gap_count", 0),
                input.toString(),
                nowIso()
            )
        }
        return raw
    }

    /**
     * Same endpoint and response as supportKnowledgeBaseIncidentDrillStatusV48.
     */
    @android.webkit.JavascriptInterface
    fun listSupportKnowledgeBaseReadinessPacketsV48(optionsJson: String?): String = httpGet("/api/offline/support_kb_incident_drill_status_v48.php")

    @android.webkit.JavascriptInterface
    fun recordSupportKnowledgeBaseArticleV48(optionsJson: String?): String {
        // Receipt first, then post. An absent article_title or article_hash is stored as an empty
        // string.
        runCatching {
            val input = JSONObject(optionsJson ?: "{}")
            val articleKey = input.optString("article_key", "stage48_support_kb_article_" + sha256(input.toString()))
            store.putSupportKbArticleV48(
                articleKey,
                input.optString("packet_key", ""),
                input.optString("article_scope", "SUPPORT_KNOWLEDGE_BASE"),
                input.optString("article_title", ""),
                input.optString("article_status", "ARTICLE_RECORDED_REPORT_ONLY"),
                input.optString("coverage_status", "COVERAGE_REVIEW_REQUIRED"),
                input.optString("article_hash", ""),
                input.toString(),
                nowIso()
            )
        }
        return httpPost("/api/offline/support_kb_article_report_v48.php", optionsJson)
    }

    @android.webkit.JavascriptInterface
    fun recordIncidentDrillEvidenceV48(optionsJson: String?): String {
        // Receipt first, then post.
        runCatching {
            val input = JSONObject(optionsJson ?: "{}")
            val drillKey = input.optString("drill_key", "stage48_incident_drill_" + sha256(input.toString()))
            store.putIncidentDrillEvidenceV48(
                drillKey,
                input.optString("packet_key", ""),
                input.optString("drill_scope", "OFFLINE_BUSINESS_INCIDENT_DRILL"),
                input.optString("evidence_hash", ""),
                input.toString(),
                nowIso()
            )
        }
        return httpPost("/api/offline/incident_drill_evidence_report_v48.php", optionsJson)
    }

    /**
     * Same endpoint as createSupportKnowledgeBaseReadinessPacketV48, without a receipt.
     */
    @android.webkit.JavascriptInterface
    fun reportSupportKnowledgeBaseReadinessPacketV48(optionsJson: String?): String = httpPost("/api/offline/support_kb_readiness_packet_report_v48.php", optionsJson)

    // Stage 49 - Support SLA escalation and audit trail. Chỉ ghi receipt và gọi API report-only; không dispatch/finance/mutation production.
    @android.webkit.JavascriptInterface
    fun initSupportSlaEscalationAuditV49(): String = store.stage49StatusJson().toString()

    @android.webkit.JavascriptInterface
    fun supportSlaEscalationAuditStatusV49(optionsJson: String?): String = httpGet("/api/offline/support_sla_escalation_audit_status_v49.php")

    @android.webkit.JavascriptInterface
    fun createSupportSlaEscalationAuditPacketV49(optionsJson: String?): String {
        // Same post-then-receipt order and hash fallback key as the V46 dossier.
        val raw = httpPost("/api/offline/support_sla_escalation_audit_packet_report_v49.php", optionsJson)
        runCatching {
            val input = JSONObject(optionsJson ?: "{}")
            val packetKey = input.optString("packet_key", "stage49_support_sla_packet_" + sha256(input.toString()))
            store.putSupportSlaEscalationAuditPacketV49(
                packetKey,
                input.optString("device_id", stableDeviceId()),
                input.optString("client_id", ""),
                input.optString("app_version", "689.0-driver-native-presence-r1"),
                input.optString("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1"),
                input.optInt("escalation_item_count", 0),
                input.optInt("sla_breach_count", 0),
                input.optInt("unresolved_escalation_count", 0),
                input.toString(),
                nowIso()
            )
        }
        return raw
    }

    /**
     * Same endpoint and response as supportSlaEscalationAuditStatusV49.
     */
    @android.webkit.JavascriptInterface
    fun listSupportSlaEscalationAuditPacketsV49(optionsJson: String?): String = httpGet("/api/offline/support_sla_escalation_audit_status_v49.php")

    @android.webkit.JavascriptInterface
    fun recordSupportSlaEscalationItemV49(optionsJson: String?): String {
        // Receipt first, then post. An absent escalation_reason is stored as an empty string.
        runCatching {
            val input = JSONObject(optionsJson ?: "{}")
            val itemKey = input.optString("item_key", "stage49_support_sla_item_" + sha256(input.toString()))
            store.putSupportSlaEscalationItemV49(
                itemKey,
                input.optString("packet_key", ""),
                input.optString("escalation_scope", "SUPPORT_SLA_ESCALATION"),
                input.optString("escalation_reason", ""),
                input.optString("escalation_status", "ESCALATION_ITEM_RECORDED_REPORT_ONLY"),
                input.optString("response_sla_status", "RESPONSE_SLA_REVIEW_REQUIRED"),
                input.toString(),
                nowIso()
            )
        }
        return httpPost("/api/offline/support_sla_escalation_item_report_v49.php", optionsJson)
    }

}
