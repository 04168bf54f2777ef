/*
 * Keeps a per-job driver event ledger in secure local storage and lets callers read or extend it.
 * snapshot reads and replays the stored ledger, while append checks the scope, authority, source
 * and transition gates before it adds one hash-linked event and writes the whole ledger back. Both
 * methods call verifyStored, which rebuilds the phase, sequence, head hash and reached waypoints
 * from the events. Each event hash is taken over canonicalEvent, which includes the previous
 * event's hash, so editing an earlier event breaks every later link. Both public methods
 * synchronize on this object, so a read-modify-write in append is not interleaved with another
 * call in the same process.
 */
package com.evdatra.app

import android.content.Context
import com.evdatra.app.YorenDriverOfflineRepositoryR617Build43.JobSummary
import com.evdatra.app.YorenDriverOfflineWorkflowPolicyR617Build44.EventType
import com.evdatra.app.YorenDriverOfflineWorkflowPolicyR617Build44.Phase
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local hash-chained driver workflow ledger.
 *
 * Events are kept locally and stay pending server reconciliation; nothing is uploaded automatically.
 */
object YorenDriverOfflineWorkflowR617Build44 {
    /**
     * Written into every new ledger header; verification does not compare it.
     */
    const val RELEASE = "YOREN_POS_OFFLINE_R617_FIX118_BUILD_FIX44_DRIVER_OFFLINE_WORKFLOW_HISTORY"
    /**
     * verifyStored requires the stored schema_version to equal this value, so changing it makes
     * every existing ledger fail its binding check.
     */
    const val SCHEMA_VERSION = 44

    /**
     * Storage key prefix; key() appends the job id, so job 42 is stored under
     * "build44.driver.workflow.42".
     */
    private const val PREFIX = "build44.driver.workflow."

    /**
     * Result of replaying one job's ledger. state is BLOCKED whenever the chain fails, and events
     * is a copy, so changing it does not change the stored ledger.
     */
    data class Snapshot(
        val jobId: Long,
        val state: Phase,
        val events: JSONArray,
        val sourceBound: Boolean,
        val chainVerified: Boolean,
        val mutationAllowed: Boolean,
        val code: String,
        val headHash: String,
        val sequence: Int,
        val reachedWaypointIds: Set<Long>
    )

    /**
     * On failure ok is false, code is the sanitized exception message and snapshot is null.
     */
    data class AppendResult(
        val ok: Boolean,
        val code: String,
        val snapshot: Snapshot? = null
    )

    /**
     * Builds the snapshot without writing anything. The source gate and the authority gate are
     * read on every call, so the result can change even when the stored ledger has not.
     */
    @Synchronized
    fun snapshot(
        context: Context,
        job: JobSummary,
        accountId: Long,
        deviceId: String
    ): Snapshot {
        val sourceGate = YorenDriverOfflineWorkflowPolicyR617Build44.sourceMutationEligible(
            readiness = job.readiness,
            sourceStatus = job.status
        )
        /**
         * key() throws for a job id of zero or less, and this call is not wrapped in runCatching.
         */
        val key = key(job.jobId)
        /**
         * A read that throws is handled the same way as a ledger that was never written.
         */
        val stored = runCatching {
            PosOfflineSecureDatabaseR617A3.readSecureJson(context.applicationContext, key)
        }.getOrNull()
        val authorityGate = YorenOfflineAuthorityR617Build47.evaluate(context)
        if (stored == null) {
            // No ledger yet, so there is nothing to replay. The code reports the authority failure
            // first, then the no-events marker when the source gate allows it, and the source
            // gate's own code otherwise.
            return Snapshot(
                jobId = job.jobId,
                state = YorenDriverOfflineWorkflowPolicyR617Build44.initialPhase(job.status),
                events = JSONArray(),
                sourceBound = true,
                chainVerified = true,
                mutationAllowed = sourceGate.allowed &&
                    YorenDriverOfflineWorkflowPolicyR617Build44.initialPhase(job.status) != Phase.BLOCKED &&
                    authorityGate.businessWriteAllowed,
                code = if (!authorityGate.businessWriteAllowed) authorityGate.code else if (sourceGate.allowed) "BUILD44_NO_LOCAL_EVENTS" else sourceGate.code,
                headHash = "",
                sequence = 0,
                reachedWaypointIds = emptySet()
            )
        }
        val verified = verifyStored(
            ledger = stored,
            job = job,
            accountId = accountId,
            deviceId = deviceId,
            sourceMutationAllowed = sourceGate.allowed,
            sourceCode = sourceGate.code
        )
        /**
         * The authority gate is applied last and only overrides mutationAllowed and code, so the
         * replay results still reach the caller.
         */
        return if (authorityGate.businessWriteAllowed) {
            verified
        } else {
            verified.copy(
                mutationAllowed = false,
                code = authorityGate.code
            )
        }
    }

    /**
     * Adds one event. Every require failure is caught by runCatching and turned into a failed
     * AppendResult whose code is the require message after sanitize, so a rejected gate writes
     * nothing.
     */
    @Synchronized
    fun append(
        context: Context,
        job: JobSummary,
        accountId: Long,
        deviceId: String,
        type: EventType,
        waypointId: Long = 0L,
        note: String = ""
    ): AppendResult = runCatching {
        // Account id, device id and job id must all be set before anything is read or written.
        require(accountId > 0L && deviceId.isNotBlank() && job.jobId > 0L) { "BUILD44_SCOPE_INVALID" }
        val authorityGate = YorenOfflineAuthorityR617Build47.requireBusinessWrite(context)
        require(authorityGate.businessWriteAllowed) { authorityGate.code }
        val sourceGate = YorenDriverOfflineWorkflowPolicyR617Build44.sourceMutationEligible(
            readiness = job.readiness,
            sourceStatus = job.status
        )
        require(sourceGate.allowed) { sourceGate.code }
        // A waypoint event needs a positive id, because reached waypoints are tracked by id.
        if (type == EventType.WAYPOINT_REACHED_LOCAL) require(waypointId > 0L) { "BUILD44_WAYPOINT_ID_INVALID" }
        if (type == EventType.EVIDENCE_NOTE_PENDING) {
            require(YorenDriverOfflineWorkflowPolicyR617Build44.noteAllowed(note)) {
                "BUILD44_EVIDENCE_NOTE_INVALID"
            }
        }

        val existing = PosOfflineSecureDatabaseR617A3.readSecureJson(
            context.applicationContext,
            key(job.jobId)
        )
        // The first event creates a fresh header. An existing ledger must pass binding, chain and
        // mutation checks first; sourceMutationAllowed is passed as true because the source gate
        // was already checked above.
        val ledger = if (existing == null) {
            newLedger(job, accountId, deviceId)
        } else {
            val valid = verifyStored(
                ledger = existing,
                job = job,
                accountId = accountId,
                deviceId = deviceId,
                sourceMutationAllowed = true,
                sourceCode = "BUILD44_LOCAL_WORKFLOW_ELIGIBLE"
            )
            require(valid.chainVerified) { valid.code }
            require(valid.sourceBound) { valid.code }
            require(valid.mutationAllowed) { valid.code }
            // Parsing the serialized text yields a separate JSONObject, so changes below do not
            // touch the object that was read.
            JSONObject(existing.toString())
        }
        // The ledger is verified again, which gives a new ledger sequence 0, head hash "" and the
        // initial phase for the job status.
        val snapshot = verifyStored(
            ledger = ledger,
            job = job,
            accountId = accountId,
            deviceId = deviceId,
            sourceMutationAllowed = true,
            sourceCode = "BUILD44_LOCAL_WORKFLOW_ELIGIBLE"
        )
        // At most MAX_EVENTS (200) events per job; verification rejects a ledger holding more.
        require(snapshot.sequence < YorenDriverOfflineWorkflowPolicyR617Build44.MAX_EVENTS) { "BUILD44_EVENT_LIMIT_REACHED" }
        // A waypoint counts as already reached only if a positive id was seen in an earlier
        // WAYPOINT_REACHED_LOCAL event.
        val reached = waypointId > 0L && snapshot.reachedWaypointIds.contains(waypointId)
        val transitionGate = YorenDriverOfflineWorkflowPolicyR617Build44.canAppend(
            current = snapshot.state,
            event = type,
            waypointAlreadyReached = reached
        )
        require(transitionGate.allowed) { transitionGate.code }
        // Completion needs the job's listed waypoints to be reached locally first.
        if (type == EventType.COMPLETION_PENDING_RECONCILIATION) {
            val related = job.payload.optJSONObject("related")
            val waypoints = related?.optJSONArray("job_waypoints") ?: JSONArray()
            val requiredWaypointIds = mutableSetOf<Long>()
            // Ids come from payload related.job_waypoints in list order; entries that are not
            // objects, or have no positive id, are skipped.
            for (ordinal in 0 until waypoints.length()) {
                val id = waypoints.optJSONObject(ordinal)?.optLong("id", 0L) ?: 0L
                if (id > 0L) requiredWaypointIds.add(id)
            }
            // Outside SOURCE_ONLY, the first collected id is dropped from the required set. For
            // example, waypoints 5, 9, 12 leave 9 and 12 to be reached.
            val sourceOnly = YorenDriverOfflineWorkflowPolicyR617Build44.initialPhase(job.status) == Phase.SOURCE_ONLY
            if (!sourceOnly && requiredWaypointIds.isNotEmpty()) {
                requiredWaypointIds.remove(requiredWaypointIds.first())
            }
            require(requiredWaypointIds.all { snapshot.reachedWaypointIds.contains(it) }) {
                "BUILD44_REQUIRED_WAYPOINTS_PENDING"
            }
        }
        // The new event continues the chain. Its seq is one past the replayed sequence and its
        // prev hash is the replayed head, which is "" for the first event.
        val nextSequence = snapshot.sequence + 1
        val prev = snapshot.headHash
        val eventId = UUID.randomUUID().toString().lowercase(Locale.ROOT)
        // The note is trimmed and capped at MAX_NOTE_CHARS before hashing. A blank note gets an
        // empty hash, which is the pairing verifyStored expects.
        val safeNote = note.trim().take(YorenDriverOfflineWorkflowPolicyR617Build44.MAX_NOTE_CHARS)
        val noteHash = safeNote.takeIf { it.isNotBlank() }?.let(::sha256).orEmpty()
        val createdAt = System.currentTimeMillis()
        val canonical = canonicalEvent(
            jobId = job.jobId,
            accountId = accountId,
            deviceId = deviceId,
            sourcePayloadSha256 = job.payloadChecksum,
            sourceRevision = job.sourceRevision,
            sequence = nextSequence,
            eventId = eventId,
            eventType = type.name,
            waypointId = waypointId,
            noteSha256 = noteHash,
            prevHash = prev
        )
        // The stored event_hash is this digest, so every field inside canonicalEvent is protected
        // by the chain.
        val eventHash = sha256(canonical)
        val event = JSONObject()
            .put("seq", nextSequence)
            .put("event_id", eventId)
            .put("event_type", type.name)
            .put("waypoint_id", waypointId)
            .put("note", safeNote)
            .put("note_sha256", noteHash)
            .put("prev_hash", prev)
            .put("event_hash", eventHash)
            .put("created_wall_ms", createdAt)
            .put("local_only", true)
            .put("pending_server_reconciliation", true)
            .put("remote_completion", false)
            .put("automatic_upload", false)
        // optJSONArray returns the array held inside the ledger, so adding to it updates the
        // ledger directly.
        val events = ledger.optJSONArray("events") ?: JSONArray().also { ledger.put("events", it) }
        events.put(event)
        // The header fields are updated to match what verifyStored will replay: sequence,
        // head_hash and workflow_state must equal the results of the replay.
        val nextState = YorenDriverOfflineWorkflowPolicyR617Build44.nextPhase(snapshot.state, type)
        ledger
            .put("workflow_state", nextState.name)
            .put("sequence", nextSequence)
            .put("head_hash", eventHash)
            .put("updated_wall_ms", createdAt)
            .put("pending_server_reconciliation", true)
            .put("remote_completion", false)
            .put("automatic_upload", false)
        // The ledger is stored before the audit record. A failure while recording the audit event
        // is ignored, so it cannot fail an append that has already been saved.
        PosOfflineSecureDatabaseR617A3.putSecureJson(
            context.applicationContext,
            key(job.jobId),
            ledger
        )
        runCatching {
            PosOfflineSecureDatabaseR617A3.recordEvent(
                context.applicationContext,
                "BUILD44_DRIVER_LOCAL_EVENT",
                JSONObject()
                    .put("job_id", job.jobId)
                    .put("event_type", type.name)
                    .put("sequence", nextSequence)
                    .put("event_hash", eventHash)
                    .put("source_payload_sha256", job.payloadChecksum)
                    .put("automatic_upload", false)
                    .put("remote_completion", false)
            )
        }
        // The returned snapshot is replayed from the ledger just written, not built from the local
        // variables.
        AppendResult(
            ok = true,
            code = transitionGate.code,
            snapshot = verifyStored(
                ledger = ledger,
                job = job,
                accountId = accountId,
                deviceId = deviceId,
                sourceMutationAllowed = true,
                sourceCode = "BUILD44_LOCAL_WORKFLOW_ELIGIBLE"
            )
        )
    }.getOrElse { cause ->
        AppendResult(false, sanitize(cause.message ?: cause.javaClass.simpleName))
    }

    /**
     * The header binds the ledger to the job, account, device, source checksum (lowercased) and
     * source revision. pending_server_reconciliation stays false until the first event sets it.
     */
    private fun newLedger(job: JobSummary, accountId: Long, deviceId: String): JSONObject =
        JSONObject()
            .put("type", "YOREN_DRIVER_OFFLINE_WORKFLOW_LEDGER")
            .put("release", RELEASE)
            .put("schema_version", SCHEMA_VERSION)
            .put("job_id", job.jobId)
            .put("account_id", accountId)
            .put("device_id", deviceId)
            .put("source_payload_sha256", job.payloadChecksum.lowercase(Locale.ROOT))
            .put("source_revision", job.sourceRevision)
            .put("source_status", job.status)
            .put("workflow_state", YorenDriverOfflineWorkflowPolicyR617Build44.initialPhase(job.status).name)
            .put("sequence", 0)
            .put("head_hash", "")
            .put("events", JSONArray())
            .put("created_wall_ms", System.currentTimeMillis())
            .put("updated_wall_ms", System.currentTimeMillis())
            .put("pending_server_reconciliation", false)
            .put("remote_completion", false)
            .put("automatic_upload", false)

    /** Replays the stored events, checking binding, hash chain, sequence and phase transitions. */
    private fun verifyStored(
        ledger: JSONObject,
        job: JobSummary,
        accountId: Long,
        deviceId: String,
        sourceMutationAllowed: Boolean,
        sourceCode: String
    ): Snapshot {
        val events = ledger.optJSONArray("events") ?: JSONArray()
        // The binding check is taken before any event is looked at, and it is kept as
        // sourceBoundBase so a binding failure can be told apart from a chain failure.
        var chainVerified = ledger.optString("type") == "YOREN_DRIVER_OFFLINE_WORKFLOW_LEDGER" &&
            ledger.optInt("schema_version") == SCHEMA_VERSION &&
            ledger.optLong("job_id") == job.jobId &&
            ledger.optLong("account_id") == accountId &&
            ledger.optString("device_id") == deviceId
        val sourceBoundBase = chainVerified
        var prev = ""
        // Replay starts from the phase for the source status stored at creation, and falls back to
        // the current job status only if that field is missing.
        var state = YorenDriverOfflineWorkflowPolicyR617Build44.initialPhase(
            ledger.optString("source_status", job.status)
        )
        val reached = linkedSetOf<Long>()
        val seen = hashSetOf<String>()
        var sequence = 0
        // An oversized ledger is marked invalid, but its events are still replayed to report
        // sequence and head.
        if (events.length() > YorenDriverOfflineWorkflowPolicyR617Build44.MAX_EVENTS) chainVerified = false
        for (ordinal in 0 until events.length()) {
            val event = events.optJSONObject(ordinal)
            if (event == null) {
                chainVerified = false
                continue
            }
            val seq = event.optInt("seq", -1)
            val eventId = event.optString("event_id")
            val type = runCatching { EventType.valueOf(event.optString("event_type")) }.getOrNull()
            val waypointId = event.optLong("waypoint_id", 0L)
            val note = event.optString("note")
            val noteHash = event.optString("note_sha256")
            // Seq must run 1, 2, 3 with no gaps, event ids must be unique, and prev_hash must
            // equal the hash of the previous stored event. A failing event is skipped without
            // moving prev or sequence forward.
            if (seq != ordinal + 1 || eventId.isBlank() || !seen.add(eventId) || type == null ||
                event.optString("prev_hash") != prev
            ) {
                chainVerified = false
                continue
            }
            // A non-blank note must hash to note_sha256, and a blank note must carry no hash.
            if (note.isNotBlank() && sha256(note) != noteHash) chainVerified = false
            if (note.isBlank() && noteHash.isNotBlank()) chainVerified = false
            // The expected hash uses the ledger's own bound fields, not the current job, so a
            // changed source shows up as sourceBound false rather than a broken chain.
            val expected = sha256(
                canonicalEvent(
                    jobId = ledger.optLong("job_id"),
                    accountId = ledger.optLong("account_id"),
                    deviceId = ledger.optString("device_id"),
                    sourcePayloadSha256 = ledger.optString("source_payload_sha256"),
                    sourceRevision = ledger.optString("source_revision"),
                    sequence = seq,
                    eventId = eventId,
                    eventType = type.name,
                    waypointId = waypointId,
                    noteSha256 = noteHash,
                    prevHash = prev
                )
            )
            // The stored hash is compared without regard to case, while canonicalEvent lowercases
            // the previous hash it includes.
            if (!expected.equals(event.optString("event_hash"), ignoreCase = true)) chainVerified = false
            val transition = YorenDriverOfflineWorkflowPolicyR617Build44.canAppend(
                state,
                type,
                waypointId > 0L && reached.contains(waypointId)
            )
            // An event the policy would have rejected marks the chain invalid and leaves the phase
            // unchanged.
            if (!transition.allowed) chainVerified = false else state = YorenDriverOfflineWorkflowPolicyR617Build44.nextPhase(state, type)
            if (type == EventType.WAYPOINT_REACHED_LOCAL && waypointId > 0L) reached.add(waypointId)
            prev = event.optString("event_hash")
            sequence = seq
        }
        // The header must agree with the replay. An empty ledger needs sequence 0, head "" and the
        // initial phase.
        if (ledger.optInt("sequence", -1) != sequence || ledger.optString("head_hash") != prev ||
            ledger.optString("workflow_state") != state.name
        ) {
            chainVerified = false
        }
        // The stored source checksum (compared without regard to case) and the revision must match
        // the current job, or the ledger needs revalidation.
        val sourceBound = sourceBoundBase &&
            ledger.optString("source_payload_sha256").equals(job.payloadChecksum, ignoreCase = true) &&
            ledger.optString("source_revision") == job.sourceRevision
        // Checks in priority order: binding, then chain, then source change, then the caller's
        // source gate.
        val code = when {
            !sourceBoundBase -> "BUILD44_LEDGER_BINDING_INVALID"
            !chainVerified -> "BUILD44_LEDGER_HASH_CHAIN_INVALID"
            !sourceBound -> "BUILD44_SOURCE_CHANGED_REVALIDATION_REQUIRED"
            !sourceMutationAllowed -> sourceCode
            else -> "BUILD44_LOCAL_WORKFLOW_READY"
        }
        // mutationAllowed uses the replayed phase, and also needs every check above to pass.
        return Snapshot(
            jobId = job.jobId,
            state = if (chainVerified) state else Phase.BLOCKED,
            events = JSONArray(events.toString()),
            sourceBound = sourceBound,
            chainVerified = chainVerified,
            mutationAllowed = sourceMutationAllowed && sourceBound && chainVerified && state != Phase.BLOCKED,
            code = code,
            headHash = prev,
            sequence = sequence,
            reachedWaypointIds = reached
        )
    }

    /**
     * Joins the fields with "|" after a version tag. Hex values are lowercased, so a checksum
     * stored in upper case hashes the same way. A first event with no note ends with "|0||" for
     * waypoint 0, an empty note hash and an empty prev hash.
     */
    private fun canonicalEvent(
        jobId: Long,
        accountId: Long,
        deviceId: String,
        sourcePayloadSha256: String,
        sourceRevision: String,
        sequence: Int,
        eventId: String,
        eventType: String,
        waypointId: Long,
        noteSha256: String,
        prevHash: String
    ): String = listOf(
        "YOREN_DRIVER_BUILD44_EVENT_V1",
        jobId,
        accountId,
        deviceId,
        sourcePayloadSha256.lowercase(Locale.ROOT),
        sourceRevision,
        sequence,
        eventId,
        eventType,
        waypointId,
        noteSha256.lowercase(Locale.ROOT),
        prevHash.lowercase(Locale.ROOT)
    ).joinToString("|")

    private fun key(jobId: Long): String {
        require(jobId > 0L) { "BUILD44_JOB_ID_INVALID" }
        return PREFIX + jobId
    }

    /**
     * Returns 64 lowercase hex characters, two for each digest byte.
     */
    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /**
     * Turns an error message into a code. For example "bad input: x" becomes "BAD_INPUT_X", the
     * result is capped at 96 characters, and an empty result falls back to a fixed code.
     */
    private fun sanitize(value: String): String =
        value.uppercase(Locale.ROOT)
            .replace(Regex("[^A-Z0-9_]+"), "_")
            .trim('_')
            .take(96)
            .ifBlank { "BUILD44_WORKFLOW_FAILED" }
}
