package com.evdatra.app

import android.webkit.JavascriptInterface
import org.json.JSONException
import org.json.JSONObject

/**
 * Each public method is a WebView entry point. It runs one stage probe and always hands back a
 * JSON string: either the probe's own result or a locked-off failure object. Stages 93 to 106
 * share this shape, so a new stage should copy the whole pattern, including the full set of
 * blocked flags in its fallback.
 */
class OfflineBridgeJs(private val activity: MainActivity) {

    /**
     * Page script can call only methods that carry this annotation. WebView invokes them on its
     * own background thread, not the main thread, so the probe's work runs off the UI thread.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage93FinalInstallableAppBuildPreflightLockedOff(optionsJson: String?): String {
        // The return type is String so the value can cross into script. The page receives text and
        // has to parse it itself.
        return try {
            // The application context is passed instead of the activity, so a probe that keeps a
            // reference to the context does not hold this screen. optionsJson is forwarded
            // unchanged. A null or missing argument from script arrives as null, and the probe
            // decides what that means.
            OfflineBridgeStage93FinalInstallableAppBuildPreflightProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // Any Exception thrown by the probe becomes a report here, so script never sees an
            // exception thrown across the bridge. Throwables that are not Exceptions, such as
            // OutOfMemoryError, still propagate. Every gate is fixed closed: the allowed, started,
            // issued, go and delete flags are false, release_blocked and final_no_go are true, and
            // runtime_state is LOCKED/OFF. A failure therefore never reads as permission to
            // release, canary or delete. e.message can be null, hence "unknown". Only literal keys
            // and boolean, int and string values are put, so building this object does not depend
            // on the probe's output.
            JSONObject()
                .put("ok", false)
                .put("stage", 93)
                .put("stage_name", "OFFLINE_STAGE93_FINAL_INSTALLABLE_APP_BUILD_PREFLIGHT_LOCKED_OFF")
                .put("error", "stage93_final_installable_app_build_preflight_locked_off_failed")
                .put("message", e.message ?: "unknown")
                .put("dry_run_only", true)
                .put("report_only", true)
                .put("installable_app_build_preflight_ready", false)
                .put("installable_app_build_preflight_recorded", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("real_canary_allowed", false)
                .put("real_canary_started", false)
                .put("real_arm_token_issued", false)
                .put("owner_go", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("runtime_state", "LOCKED/OFF")
                .toString()
        }
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage94FinalApkAabHandoffPreflightLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage94FinalApkAabHandoffPreflightProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // The stage number appears three times and all three must agree. For 94 that means
            // "stage" is 94, stage_name starts OFFLINE_STAGE94_, and error starts stage94_. The
            // stage-specific pair apk_aab_handoff_preflight_ready and _recorded stays false.
            JSONObject()
                .put("ok", false)
                .put("stage", 94)
                .put("stage_name", "OFFLINE_STAGE94_FINAL_APK_AAB_HANDOFF_PREFLIGHT_LOCKED_OFF")
                .put("error", "stage94_final_apk_aab_handoff_preflight_locked_off_failed")
                .put("message", e.message ?: "unknown")
                .put("dry_run_only", true)
                .put("report_only", true)
                .put("apk_aab_handoff_preflight_ready", false)
                .put("apk_aab_handoff_preflight_recorded", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("real_canary_allowed", false)
                .put("real_canary_started", false)
                .put("real_arm_token_issued", false)
                .put("owner_go", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("runtime_state", "LOCKED/OFF")
                .toString()
        }
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage95FinalQaAcceptanceDossierNoProductionRelease(optionsJson: String?): String {
        return try {
            OfflineBridgeStage95FinalQaAcceptanceDossierProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // The failure object uses 95 in all three places. Its own pair,
            // qa_acceptance_dossier_ready and _recorded, stays false, like the shared release,
            // canary and delete gates.
            JSONObject()
                .put("ok", false)
                .put("stage", 95)
                .put("stage_name", "OFFLINE_STAGE95_FINAL_QA_ACCEPTANCE_DOSSIER_NO_PRODUCTION_RELEASE")
                .put("error", "stage95_final_qa_acceptance_dossier_no_production_release_failed")
                .put("message", e.message ?: "unknown")
                .put("dry_run_only", true)
                .put("report_only", true)
                .put("qa_acceptance_dossier_ready", false)
                .put("qa_acceptance_dossier_recorded", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("real_canary_allowed", false)
                .put("real_canary_started", false)
                .put("real_arm_token_issued", false)
                .put("owner_go", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("runtime_state", "LOCKED/OFF")
                .toString()
        }
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage96FinalOwnerHandoffDossierNoOwnerGo(optionsJson: String?): String {
        return try {
            OfflineBridgeStage96FinalOwnerHandoffDossierProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // For 96 the owner_handoff_dossier pair is false, and owner_go stays false here as in
            // every stage.
            JSONObject()
                .put("ok", false)
                .put("stage", 96)
                .put("stage_name", "OFFLINE_STAGE96_FINAL_OWNER_HANDOFF_DOSSIER_NO_OWNER_GO")
                .put("error", "stage96_final_owner_handoff_dossier_no_owner_go_failed")
                .put("message", e.message ?: "unknown")
                .put("dry_run_only", true)
                .put("report_only", true)
                .put("owner_handoff_dossier_ready", false)
                .put("owner_handoff_dossier_recorded", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("real_canary_allowed", false)
                .put("real_canary_started", false)
                .put("real_arm_token_issued", false)
                .put("owner_go", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("runtime_state", "LOCKED/OFF")
                .toString()
        }
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage97FinalOwnerReviewReadbackNoOwnerGo(optionsJson: String?): String {
        return try {
            OfflineBridgeStage97FinalOwnerReviewReadbackProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // For 97 the owner_review_readback pair is false. The other gates match every other
            // fallback, so script can check the same keys whichever stage failed.
            JSONObject()
                .put("ok", false)
                .put("stage", 97)
                .put("stage_name", "OFFLINE_STAGE97_FINAL_OWNER_REVIEW_READBACK_NO_OWNER_GO")
                .put("error", "stage97_final_owner_review_readback_no_owner_go_failed")
                .put("message", e.message ?: "unknown")
                .put("dry_run_only", true)
                .put("report_only", true)
                .put("owner_review_readback_ready", false)
                .put("owner_review_readback_recorded", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("real_canary_allowed", false)
                .put("real_canary_started", false)
                .put("real_arm_token_issued", false)
                .put("owner_go", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("runtime_state", "LOCKED/OFF")
                .toString()
        }
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage98FinalReleaseBlockerCloseoutLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage98FinalReleaseBlockerCloseoutProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // For 98 the release_blocker_closeout pair is false, while release_blocked stays true
            // even though this stage concerns closing blockers.
            JSONObject()
                .put("ok", false)
                .put("stage", 98)
                .put("stage_name", "OFFLINE_STAGE98_FINAL_RELEASE_BLOCKER_CLOSEOUT_LOCKED_OFF")
                .put("error", "stage98_final_release_blocker_closeout_locked_off_failed")
                .put("message", e.message ?: "unknown")
                .put("dry_run_only", true)
                .put("report_only", true)
                .put("release_blocker_closeout_ready", false)
                .put("release_blocker_closeout_recorded", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("real_canary_allowed", false)
                .put("real_canary_started", false)
                .put("real_arm_token_issued", false)
                .put("owner_go", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("runtime_state", "LOCKED/OFF")
                .toString()
        }
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage99FinalSystemFreezeIndexLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage99FinalSystemFreezeIndexProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // For 99 the system_freeze_index pair is false. The stage number 99 must match in
            // "stage", stage_name and error.
            JSONObject()
                .put("ok", false)
                .put("stage", 99)
                .put("stage_name", "OFFLINE_STAGE99_FINAL_SYSTEM_FREEZE_INDEX_LOCKED_OFF")
                .put("error", "stage99_final_system_freeze_index_locked_off_failed")
                .put("message", e.message ?: "unknown")
                .put("dry_run_only", true)
                .put("report_only", true)
                .put("system_freeze_index_ready", false)
                .put("system_freeze_index_recorded", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("real_canary_allowed", false)
                .put("real_canary_started", false)
                .put("real_arm_token_issued", false)
                .put("owner_go", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("runtime_state", "LOCKED/OFF")
                .toString()
        }
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage100FinalOfflineBridgeCompletionSealLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage100FinalOfflineBridgeCompletionSealProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // For 100 the offline_bridge_completion_seal pair is false. A failed seal still
            // reports runtime_state LOCKED/OFF.
            JSONObject()
                .put("ok", false)
                .put("stage", 100)
                .put("stage_name", "OFFLINE_STAGE100_FINAL_OFFLINE_BRIDGE_COMPLETION_SEAL_LOCKED_OFF")
                .put("error", "stage100_final_offline_bridge_completion_seal_locked_off_failed")
                .put("message", e.message ?: "unknown")
                .put("dry_run_only", true)
                .put("report_only", true)
                .put("offline_bridge_completion_seal_ready", false)
                .put("offline_bridge_completion_seal_recorded", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("real_canary_allowed", false)
                .put("real_canary_started", false)
                .put("real_arm_token_issued", false)
                .put("owner_go", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("runtime_state", "LOCKED/OFF")
                .toString()
        }
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage101PostCompletionInstallAuditLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage101PostCompletionInstallAuditProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // Stage 101 opens the post-completion checks. Its post_completion_install_audit pair
            // is false, and every release gate stays closed as before.
            JSONObject()
                .put("ok", false)
                .put("stage", 101)
                .put("stage_name", "OFFLINE_STAGE101_POST_COMPLETION_INSTALL_AUDIT_LOCKED_OFF")
                .put("error", "stage101_post_completion_install_audit_locked_off_failed")
                .put("message", e.message ?: "unknown")
                .put("dry_run_only", true)
                .put("report_only", true)
                .put("post_completion_install_audit_ready", false)
                .put("post_completion_install_audit_recorded", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("real_canary_allowed", false)
                .put("real_canary_started", false)
                .put("real_arm_token_issued", false)
                .put("owner_go", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("runtime_state", "LOCKED/OFF")
                .toString()
        }
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage102PostCompletionDeviceInstallSmokeLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage102PostCompletionDeviceInstallSmokeProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // For 102 the post_completion_device_install_smoke pair is false. The number 102 must
            // agree across all three fields.
            JSONObject()
                .put("ok", false)
                .put("stage", 102)
                .put("stage_name", "OFFLINE_STAGE102_POST_COMPLETION_DEVICE_INSTALL_SMOKE_LOCKED_OFF")
                .put("error", "stage102_post_completion_device_install_smoke_locked_off_failed")
                .put("message", e.message ?: "unknown")
                .put("dry_run_only", true)
                .put("report_only", true)
                .put("post_completion_device_install_smoke_ready", false)
                .put("post_completion_device_install_smoke_recorded", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("real_canary_allowed", false)
                .put("real_canary_started", false)
                .put("real_arm_token_issued", false)
                .put("owner_go", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("runtime_state", "LOCKED/OFF")
                .toString()
        }
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage103PostCompletionSyncLoopSmokeLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage103PostCompletionSyncLoopSmokeProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // For 103 the post_completion_sync_loop_smoke pair is false. The shared gates are
            // unchanged.
            JSONObject()
                .put("ok", false)
                .put("stage", 103)
                .put("stage_name", "OFFLINE_STAGE103_POST_COMPLETION_SYNC_LOOP_SMOKE_LOCKED_OFF")
                .put("error", "stage103_post_completion_sync_loop_smoke_locked_off_failed")
                .put("message", e.message ?: "unknown")
                .put("dry_run_only", true)
                .put("report_only", true)
                .put("post_completion_sync_loop_smoke_ready", false)
                .put("post_completion_sync_loop_smoke_recorded", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("real_canary_allowed", false)
                .put("real_canary_started", false)
                .put("real_arm_token_issued", false)
                .put("owner_go", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("runtime_state", "LOCKED/OFF")
                .toString()
        }
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage104PostCompletionOfflineQueueSmokeLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage104PostCompletionOfflineQueueSmokeProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // For 104 the post_completion_offline_queue_smoke pair is false. dry_run_only and
            // report_only stay true.
            JSONObject()
                .put("ok", false)
                .put("stage", 104)
                .put("stage_name", "OFFLINE_STAGE104_POST_COMPLETION_OFFLINE_QUEUE_SMOKE_LOCKED_OFF")
                .put("error", "stage104_post_completion_offline_queue_smoke_locked_off_failed")
                .put("message", e.message ?: "unknown")
                .put("dry_run_only", true)
                .put("report_only", true)
                .put("post_completion_offline_queue_smoke_ready", false)
                .put("post_completion_offline_queue_smoke_recorded", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("real_canary_allowed", false)
                .put("real_canary_started", false)
                .put("real_arm_token_issued", false)
                .put("owner_go", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("runtime_state", "LOCKED/OFF")
                .toString()
        }
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage105PostCompletionReceiptReadbackSmokeLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage105PostCompletionReceiptReadbackSmokeProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // For 105 the post_completion_receipt_readback_smoke pair is false. The shared gates
            // are unchanged.
            JSONObject()
                .put("ok", false)
                .put("stage", 105)
                .put("stage_name", "OFFLINE_STAGE105_POST_COMPLETION_RECEIPT_READBACK_SMOKE_LOCKED_OFF")
                .put("error", "stage105_post_completion_receipt_readback_smoke_locked_off_failed")
                .put("message", e.message ?: "unknown")
                .put("dry_run_only", true)
                .put("report_only", true)
                .put("post_completion_receipt_readback_smoke_ready", false)
                .put("post_completion_receipt_readback_smoke_recorded", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("real_canary_allowed", false)
                .put("real_canary_started", false)
                .put("real_arm_token_issued", false)
                .put("owner_go", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("runtime_state", "LOCKED/OFF")
                .toString()
        }
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage106PostCompletionServerTransitSmokeLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage106PostCompletionServerTransitSmokeProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // For 106 the post_completion_server_transit_smoke pair is false.
            // server_delete_allowed stays false, like actual_delete.
            JSONObject()
                .put("ok", false)
                .put("stage", 106)
                .put("stage_name", "OFFLINE_STAGE106_POST_COMPLETION_SERVER_TRANSIT_SMOKE_LOCKED_OFF")
                .put("error", "stage106_post_completion_server_transit_smoke_locked_off_failed")
                .put("message", e.message ?: "unknown")
                .put("dry_run_only", true)
                .put("report_only", true)
                .put("post_completion_server_transit_smoke_ready", false)
                .put("post_completion_server_transit_smoke_recorded", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("real_canary_allowed", false)
                .put("real_canary_started", false)
                .put("real_arm_token_issued", false)
                .put("owner_go", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("runtime_state", "LOCKED/OFF")
                .toString()
        }
    }

}
