/*
 * Validates a saved-state Bundle and, only if every check passes, restores the preview by mounting
 * it again through the shared preview object, then confirms that the live result matches the saved
 * values. The checks run in a fixed order: exact key set, stage and schema, fixed policy digests,
 * a SHA-256 over all other fields, value ranges, freshness and age, then an active policy for the
 * user. Only after these does restore mount and compare twice, first the mount result and then a
 * fresh snapshot. Every rejection goes through fail, which unmounts again, so a failed restore
 * leaves the preview unmounted.
 */
package com.evdatra.app

import android.content.Context
import android.os.Bundle
import java.security.MessageDigest
import java.util.Locale

// R617-FIX98: hash-bound saved-state capsule for the FIX97 internal preview.
// Restore only re-runs the existing FIX97 mount and checks the result against the capsule.
class UserStorePublicReadOnlyItemListInternalPreviewStateRestoreR617Fix98(
    private val context: Context,
    private val preview: UserStorePublicReadOnlyItemListInternalPreviewActivityR617Fix97
) {
    companion object {
        /**
         * Public because the capsule is read as a nested Bundle under this key of the outer saved
         * instance state.
         */
        const val STATE_KEY = "fix98_store_public_read_only_item_list_internal_preview_state"
        private const val KEY_SCHEMA = "schema_version"; private const val KEY_STAGE = "stage"
        private const val KEY_POLICY = "policy_revision_sha256"; private const val KEY_USER = "user_id"
        private const val KEY_GEN = "saved_preview_generation"; private const val KEY_FRESH = "freshness"
        private const val KEY_COUNT = "item_count"; private const val KEY_PROJ = "projection_sha256"
        private const val KEY_SRC = "source_content_sha256"; private const val KEY_TIME = "saved_wall_ms"
        private const val KEY_CAPSULE = "capsule_sha256"; private const val KEY_F97 = "source_fix97_policy_revision_sha256"
        private const val KEY_F96 = "source_fix96_policy_revision_sha256"; private const val KEY_F95 = "source_fix95_policy_revision_sha256"
        private const val KEY_F94 = "source_fix94_policy_revision_sha256"; private const val KEY_F93 = "source_fix93_policy_revision_sha256"
        private const val STAGE = "R617-FIX98"; private const val SCHEMA = 1
        /**
         * 86,400,000 ms is 24 hours of maximum capsule age, and 300,000 ms is 5 minutes of
         * tolerated clock lead.
         */
        private const val MAX_AGE_MS = 86_400_000L; private const val FUTURE_SKEW_MS = 300_000L
    }

    /**
     * The defaults describe an unmounted preview, and fail sets only ok, code and generation.
     */
    data class RestoreResult(val ok: Boolean, val code: String, val state: String = "UNMOUNTED", val generation: Long = 0L,
        val userId: Long = 0L, val itemCount: Int = 0, val projectionSha256: String = "", val sourceContentSha256: String = "")

    fun capture(userId: Long, nowWallMs: Long = System.currentTimeMillis()): Bundle? = null // no capsule is ever written
    fun restore(savedInstanceState: Bundle?, nowWallMs: Long = System.currentTimeMillis()): RestoreResult {
        forceHiddenUnmounted(); val b = savedInstanceState?.getBundle(STATE_KEY) ?: return fail("FIX98_NO_RESTORABLE_STATE")
        // Set equality means that a single extra or missing key rejects the capsule.
        if (b.keySet() != setOf(KEY_STAGE, KEY_SCHEMA, KEY_POLICY, KEY_F97, KEY_F96, KEY_F95, KEY_F94, KEY_F93,
                KEY_USER, KEY_GEN, KEY_FRESH, KEY_COUNT, KEY_PROJ, KEY_SRC, KEY_TIME, KEY_CAPSULE)) return fail("FIX98_CAPSULE_FIELDS_INVALID")
        if (b.getString(KEY_STAGE) != STAGE || b.getInt(KEY_SCHEMA) != SCHEMA) return fail("FIX98_CAPSULE_SCHEMA_INVALID")
        if (!eq(b.getString(KEY_POLICY), "9ae9bb38f89fdc3fdcbff5c95fedc5cd7ea8885b28b617a26032d8384785e591") ||
            !eq(b.getString(KEY_F97), "ffb29e7f618acb8261fd83bc7343409a1f6cd9a6a667aa86004f76d1ecda977c") ||
            !eq(b.getString(KEY_F96), "0c5aaef6c6dd6e3ae5e817520fbb54efa4e8d07feaa375457648eb6cabd00d6f") ||
            !eq(b.getString(KEY_F95), "b50404f6b2c373b54d66f2a7046b9bcf4557107cc8b4e53304fb54b7e45d38c0") ||
            !eq(b.getString(KEY_F94), "3e2099e76f282365b9a74178aee7691e0b5f64cdee7e68e7b4a88479f692fdad") ||
            !eq(b.getString(KEY_F93), "00b2e5f1067961e94b8d4c48b37afba417eaf5c67b246bdb7e81d772a8aa9c45")) return fail("FIX98_POLICY_BINDING_MISMATCH")
        // The digest is compared case-insensitively, and capsuleHash must join the fields in the
        // same order used when the capsule was built.
        val h=b.getString(KEY_CAPSULE).orEmpty(); if(!validSha(h)||!h.equals(capsuleHash(b),true)) return fail("FIX98_CAPSULE_HASH_MISMATCH")
        // A missing or wrongly typed key reads as 0 or -1 here, so it fails the range checks on
        // the next lines.
        val uid=b.getLong(KEY_USER); val gen=b.getLong(KEY_GEN); val fresh=b.getString(KEY_FRESH).orEmpty(); val count=b.getInt(KEY_COUNT,-1)
        val proj=b.getString(KEY_PROJ).orEmpty().lowercase(Locale.ROOT); val src=b.getString(KEY_SRC).orEmpty().lowercase(Locale.ROOT); val saved=b.getLong(KEY_TIME)
        if(uid<=0||gen<=0||count !in 0..20||!validSha(proj)||!validSha(src)||saved<=0) return fail("FIX98_CAPSULE_VALUES_INVALID")
        // EXPIRED gets its own code, and any other value that is not FRESH or STALE is reported as
        // invalid.
        if(fresh !in setOf("FRESH","STALE")) return fail(if(fresh=="EXPIRED")"FIX98_EXPIRED_RESTORE_FORBIDDEN" else "FIX98_FRESHNESS_INVALID")
        // For example, with saved=1,000,000 a now of 700,000 passes because 1,000,000 is not above
        // 1,000,000, while 699,999 is rejected; any age above 86,400,000 is rejected.
        if(saved>nowWallMs+FUTURE_SKEW_MS) return fail("FIX98_FUTURE_TIME_REJECTED"); if(nowWallMs-saved>MAX_AGE_MS) return fail("FIX98_CAPSULE_EXPIRED")
        if(!policiesActive(uid)) return fail("FIX98_CURRENT_POLICY_CHAIN_REQUIRED")
        // This rejects the restore if forceHiddenUnmounted could not clear the preview, and
        // pre.generation is then passed into the mount.
        val pre=preview.snapshotInternalPreview(); if(pre.state!="UNMOUNTED"||pre.visible) return fail("FIX98_RESTORE_REQUIRES_HIDDEN_UNMOUNTED")
        val required=preview.mountInternalPreview(uid,pre.generation,nowWallMs)
        if(!required.ok||required.state !in setOf("FRESH","STALE")) return fail("FIX98_FIX97_RESTORE_FAILED")
        // If the underlying data changed since the save, the new mount yields different counts or
        // hashes and is rejected here.
        if(required.state!=fresh||required.itemCount!=count||!required.projectionSha256.equals(proj,true)||!required.sourceContentSha256.equals(src,true)) return fail("FIX98_SAVED_LINEAGE_STALE")
        // A second snapshot checks what is actually shown: it must be visible, with the mount's
        // generation and exactly one child flagged exactFix94Child.
        val live=preview.snapshotInternalPreview(); if(!live.visible||live.state!=fresh||live.generation!=required.generation||live.childCount!=1||!live.exactFix94Child||live.itemCount!=count||!live.projectionSha256.equals(proj,true)||!live.sourceContentSha256.equals(src,true)) return fail("FIX98_RESTORED_PHYSICAL_STATE_INVALID")
        // Values come from the live snapshot, apart from uid, which comes from the capsule.
        return RestoreResult(true,"FIX98_STATE_RESTORED",live.state,live.generation,uid,live.itemCount,live.projectionSha256,live.sourceContentSha256)
    }
    private fun policiesActive(uid: Long): Boolean { if(uid<=0) return false; val c=context.applicationContext
        // All six policy lookups must return non-null, and the && chain stops at the first null.
        return UserStorePublicReadOnlyItemListInternalPreviewStateRestorePolicyR617Fix98.active(c,uid)!=null&&UserStorePublicReadOnlyItemListInternalPreviewPolicyR617Fix97.active(c,uid)!=null&&UserStorePublicReadOnlyItemListHostLifecyclePolicyR617Fix96.active(c,uid)!=null&&UserStorePublicReadOnlyItemListHostMountPolicyR617Fix95.active(c,uid)!=null&&UserStorePublicReadOnlyItemListUiPolicyR617Fix94.active(c,uid)!=null&&UserStorePublicReadOnlyItemProjectionPolicyR617Fix93.active(c,uid)!=null }
    /**
     * Each preview call is wrapped in runCatching so that errors never escape, and clearing
     * happens only when the preview is not already UNMOUNTED.
     */
    private fun forceHiddenUnmounted(){ val s=runCatching{preview.snapshotInternalPreview()}.getOrNull(); if(s!=null&&s.state!="UNMOUNTED") runCatching{preview.clearInternalPreview(s.generation)}; runCatching{preview.snapshotInternalPreview()} }
    /**
     * The generation reported is from the snapshot taken after clearing, or 0 if that snapshot
     * throws.
     */
    private fun fail(code:String):RestoreResult{ forceHiddenUnmounted(); return RestoreResult(false,code,"UNMOUNTED",generation=runCatching{preview.snapshotInternalPreview()}.getOrNull()?.generation?:0L) }
    /**
     * validSha accepts exactly 64 hex characters in either case.
     */
    private fun eq(a:String?,b:String)=a!=null&&a.equals(b,true); private fun validSha(v:String)=v.matches(Regex("[0-9a-fA-F]{64}"))
    /**
     * proj and src are lowercased before hashing, so their case does not affect the digest, while
     * the other strings are hashed exactly as stored.
     */
    private fun capsuleHash(b:Bundle):String{val p=listOf(b.getString(KEY_STAGE).orEmpty(),b.getInt(KEY_SCHEMA).toString(),b.getString(KEY_POLICY).orEmpty(),b.getString(KEY_F97).orEmpty(),b.getString(KEY_F96).orEmpty(),b.getString(KEY_F95).orEmpty(),b.getString(KEY_F94).orEmpty(),b.getString(KEY_F93).orEmpty(),b.getLong(KEY_USER).toString(),b.getLong(KEY_GEN).toString(),b.getString(KEY_FRESH).orEmpty(),b.getInt(KEY_COUNT,-1).toString(),b.getString(KEY_PROJ).orEmpty().lowercase(Locale.ROOT),b.getString(KEY_SRC).orEmpty().lowercase(Locale.ROOT),b.getLong(KEY_TIME).toString()).joinToString("\n");return MessageDigest.getInstance("SHA-256").digest(p.toByteArray(Charsets.UTF_8)).joinToString(""){"%02x".format(it)}}
}
