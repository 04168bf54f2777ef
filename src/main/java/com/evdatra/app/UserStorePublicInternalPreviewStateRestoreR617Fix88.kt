/*
 * Restores a mounted offline tile from a saved-instance Bundle, but only after the nested capsule
 * passes several checks: an exact field set, its schema, fixed expected policy revision hashes,
 * its own SHA-256 digest, value ranges and time limits. It then requires both active policies,
 * plus a binding computed now, to match the saved freshness, item count, fetch time and content
 * hash. Every restore begins by unmounting the host and reconciling the lifecycle, and every
 * failure repeats that, so a rejected restore leaves nothing mounted. On success it mounts through
 * the lifecycle and confirms the host holds exactly one tile view.
 */
package com.evdatra.app

import android.content.Context
import android.os.Bundle
import java.security.MessageDigest
import java.util.Locale

class UserStorePublicInternalPreviewStateRestoreR617Fix88(
    private val context: Context,
    private val host: UserStorePublicOfflineTileHostR617Fix85,
    private val lifecycle: UserStorePublicOfflineTileHostLifecycleR617Fix86
) {
    companion object {
        const val STATE_KEY = "fix88_store_public_internal_preview_state"
        /**
         * 86,400,000 ms is 24 hours; a capsule saved longer ago than that relative to nowWallMs is
         * rejected.
         */
        private const val MAX_AGE_MS = 86_400_000L
        /**
         * 300,000 ms is five minutes of tolerated clock skew for saved and fetch times that lie
         * ahead of nowWallMs.
         */
        private const val MAX_FUTURE_SKEW_MS = 300_000L
    }

    /**
     * Failure results keep the "UNMOUNTED" default, carry no user or binding, and report the
     * lifecycle generation read after unmounting.
     */
    data class RestoreResult(
        val ok: Boolean,
        val code: String,
        val state: String = "UNMOUNTED",
        val generation: Long = 0L,
        val userId: Long = 0L,
        val binding: UserStorePublicShellPresentationBindingR617Fix83.Binding? = null
    )

    // No state is captured; callers always receive null.
    fun capture(
        userId: Long,
        binding: UserStorePublicShellPresentationBindingR617Fix83.Binding,
        nowWallMs: Long = System.currentTimeMillis()
    ): Bundle? {
        return null
    }

    fun restore(
        savedInstanceState: Bundle?,
        nowWallMs: Long = System.currentTimeMillis()
    ): RestoreResult {
        // Clearing any existing mount first means an earlier tile cannot survive, whatever the
        // outcome.
        forceUnmounted()
        val bundle = savedInstanceState?.getBundle(STATE_KEY) ?: return fail("FIX88_NO_RESTORABLE_STATE")
        val allowedFields = setOf(
            "stage", "schema_version", "policy_revision_sha256",
            "source_fix87_policy_revision_sha256", "source_fix86_policy_revision_sha256",
            "source_fix83_policy_revision_sha256", "user_id", "saved_lifecycle_generation", "freshness",
            "item_count", "fetched_wall_ms", "source_content_sha256", "saved_wall_ms", "capsule_sha256"
        )
        // Set equality rejects both missing and extra keys, so no field can sit outside the
        // digest, which covers every key except capsule_sha256.
        if (bundle.keySet() != allowedFields) return fail("FIX88_CAPSULE_FIELDS_INVALID")
        if (bundle.getString("stage") != "R617-FIX88" ||
            bundle.getInt("schema_version", 0) != 1
        ) return fail("FIX88_CAPSULE_SCHEMA_INVALID")
        if (!bundle.matchesIgnoreCase("policy_revision_sha256", "6d2e2bc26073f3ec049cf4dd83209de5d47b044f6cd0e925942a79e065d16b3a") ||
            !bundle.matchesIgnoreCase("source_fix87_policy_revision_sha256", "9638321769db101fa3865f1ddeef54b1ac0e452662f67b1f854daf17c3bbe25f") ||
            !bundle.matchesIgnoreCase("source_fix86_policy_revision_sha256", "c70dabba0229c26d0b6fddc430ba52dcb2347b4d44c76c16d1da071f68eb0a5d") ||
            !bundle.matchesIgnoreCase("source_fix83_policy_revision_sha256", "cd70cb6e3e34ed08b29e3c73ac1fb240de3fa79d239c130456a4a9f7c964269a")
        ) return fail("FIX88_POLICY_BINDING_MISMATCH")
        // The stored digest is compared case-insensitively with one recomputed over the other
        // thirteen fields, so any edited value changes the expected digest.
        if (!bundle.getString("capsule_sha256").orEmpty().equals(capsuleHash(bundle), ignoreCase = true)) {
            return fail("FIX88_CAPSULE_HASH_MISMATCH")
        }
        val userId = bundle.getLong("user_id", 0L)
        val generation = bundle.getLong("saved_lifecycle_generation", 0L)
        val freshness = bundle.getString("freshness").orEmpty()
        val itemCount = bundle.getInt("item_count", -1)
        val fetchedWallMs = bundle.getLong("fetched_wall_ms", 0L)
        val sourceContentSha = bundle.getString("source_content_sha256").orEmpty().lowercase(Locale.ROOT)
        val savedWallMs = bundle.getLong("saved_wall_ms", 0L)
        // The item count must fall in 0..20 inclusive, and the content hash must be exactly 64 hex
        // characters after lowercasing.
        if (userId <= 0L || generation <= 0L || itemCount !in 0..20 ||
            fetchedWallMs <= 0L || savedWallMs <= 0L || !Regex("[0-9a-f]{64}").matches(sourceContentSha)
        ) return fail("FIX88_CAPSULE_VALUES_INVALID")
        if (freshness != "FRESH" && freshness != "STALE") {
            // EXPIRED gets its own code, separating a known but forbidden state from an
            // unrecognised value.
            return fail(if (freshness == "EXPIRED") "FIX88_EXPIRED_RESTORE_FORBIDDEN" else "FIX88_FRESHNESS_INVALID")
        }
        // With nowWallMs at 1,000,000, a saved or fetch time of 1,300,001 fails, while 1,300,000
        // passes.
        if (savedWallMs > nowWallMs + MAX_FUTURE_SKEW_MS || fetchedWallMs > nowWallMs + MAX_FUTURE_SKEW_MS) return fail("FIX88_FUTURE_TIME_REJECTED")
        // With savedWallMs at 1,000 and nowWallMs at 86,401,001, the age is 86,400,001, which is
        // over the limit, so the restore fails.
        if (nowWallMs - savedWallMs > MAX_AGE_MS) return fail("FIX88_CAPSULE_EXPIRED")
        // Both policies are looked up for the saved user on the application context; if either is
        // absent, restore is blocked.
        if (UserStorePublicInternalPreviewStateRestorePolicyR617Fix88.active(context.applicationContext, userId) == null) return fail("FIX88_POLICY_REQUIRED")
        if (UserStorePublicOfflineTileInternalPreviewPolicyR617Fix87.active(context.applicationContext, userId) == null) return fail("FIX88_FIX87_POLICY_REQUIRED")
        // The binding is recomputed now in OFFLINE mode instead of being trusted from the capsule.
        val currentBinding = UserStorePublicShellPresentationBindingR617Fix83.bind(context.applicationContext, userId, "OFFLINE", nowWallMs)
        val meta = currentBinding.metadata ?: return fail("FIX88_CURRENT_BINDING_MISSING")
        if (!currentBinding.ok || currentBinding.code != "FIX83_SHELL_PRESENTATION_BOUND" || meta.freshness == "EXPIRED") {
            return fail("FIX88_CURRENT_BINDING_NOT_RESTORABLE")
        }
        // Any difference between the capsule and the current binding means the content changed
        // after saving.
        if (meta.freshness != freshness || meta.itemCount != itemCount || meta.fetchedWallMs != fetchedWallMs ||
            !meta.sourceContentSha256.equals(sourceContentSha, ignoreCase = true) || !meta.contentRenderable
        ) return fail("FIX88_SAVED_STATE_STALE")
        val snapshot = lifecycle.snapshot()
        // This is checked again after forceUnmounted, because that method swallows failures of
        // unmount and reconcile.
        if (snapshot.state != UserStorePublicOfflineTileHostLifecycleR617Fix86.State.UNMOUNTED || host.isMounted()) {
            return fail("FIX88_RESTORE_REQUIRES_UNMOUNTED")
        }
        // The mount receives the fresh binding and the generation from the current snapshot, not
        // the saved generation.
        val transition = lifecycle.mount(userId, currentBinding, snapshot.generation)
        // The lifecycle state name must equal the saved freshness, so FRESH restores as FRESH and
        // STALE as STALE.
        if (!transition.ok || transition.state.name != freshness || !host.isMounted() ||
            host.childCount != 1 || host.getChildAt(0) !is UserStorePublicShellOfflineTileViewR617Fix84
        ) return fail("FIX88_FIX86_RESTORE_FAILED")
        return RestoreResult(true, "FIX88_STATE_RESTORED", transition.state.name, transition.generation, userId, currentBinding)
    }

    private fun forceUnmounted() {
        // runCatching keeps cleanup exceptions from escaping restore or fail.
        runCatching { host.unmount() }
        runCatching { lifecycle.reconcile() }
    }

    private fun fail(code: String): RestoreResult {
        forceUnmounted()
        // If reading the snapshot throws, the result reports generation 0.
        return RestoreResult(false, code, "UNMOUNTED", runCatching { lifecycle.snapshot().generation }.getOrDefault(0L))
    }

    private fun Bundle.matchesIgnoreCase(key: String, expected: String): Boolean {
        val value = getString(key)
        // A missing key yields null and counts as a mismatch.
        return value != null && value.equals(expected, ignoreCase = true)
    }

    private fun capsuleHash(bundle: Bundle): String {
        // The thirteen values are joined by newlines in a fixed order, using the same defaults and
        // lowercasing that restore applies when reading them.
        val canonical = listOf(
            bundle.getString("stage").orEmpty(),
            bundle.getInt("schema_version", 0).toString(),
            bundle.getString("policy_revision_sha256").orEmpty(),
            bundle.getString("source_fix87_policy_revision_sha256").orEmpty(),
            bundle.getString("source_fix86_policy_revision_sha256").orEmpty(),
            bundle.getString("source_fix83_policy_revision_sha256").orEmpty(),
            bundle.getLong("user_id", 0L).toString(),
            bundle.getLong("saved_lifecycle_generation", 0L).toString(),
            bundle.getString("freshness").orEmpty(),
            bundle.getInt("item_count", -1).toString(),
            bundle.getLong("fetched_wall_ms", 0L).toString(),
            bundle.getString("source_content_sha256").orEmpty().lowercase(Locale.ROOT),
            bundle.getLong("saved_wall_ms", 0L).toString()
        ).joinToString("\n")
        // The digest is rendered as lowercase hex with two digits per byte, giving 64 characters.
        return MessageDigest.getInstance("SHA-256")
            .digest(canonical.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }
}
