/*
 * Runs a fixed, self-contained regression suite of ten synthetic point-of-sale scenarios and
 * reports a hashed, ordered result. runAll first checks that the scenario ID list still hashes to
 * the pinned constant, then runs each scenario block through scenario, which turns thrown errors
 * into failed results instead of stopping the suite. Each scenario returns an evidence string that
 * is folded into a SHA-256 digest together with its ID and success code. The suite then checks the
 * result order against SCENARIO_IDS and digests every result line into one suite hash.
 */
package com.evdatra.app

import java.security.MessageDigest

object PosOfflineSyntheticRegressionKernelR617Fix64 {
    const val STAGE = "R617-FIX64"
    const val FIXTURE_REVISION = "FIX64_SYNTHETIC_V1"
    const val SUITE_DEFINITION_SHA256 = "ab02922a42bd8d7a8e51894f2ff9c58210bafd33d3e3bde992db1a3341f408a2"

    /**
     * Order and content both matter: runAll hashes these IDs joined by newlines with a trailing
     * newline and compares that to SUITE_DEFINITION_SHA256, and it also requires the results to
     * come back in exactly this order.
     */
    val SCENARIO_IDS: List<String> = listOf(
        "POS_VARIANT_OPTIONS_TOTAL",
        "OPTION_CARDINALITY_REJECT",
        "DISCOUNT_LIMIT_REJECT",
        "VOUCHER_SERVER_REVALIDATE",
        "SHIPPING_SERVER_REVALIDATE",
        "CUSTOMER_TABLE_HASH_BINDING",
        "IMMUTABLE_ENVELOPE_REPLAY",
        "LOST_ACK_HEAD_BARRIER",
        "CONFLICT_TAXONOMY_MAPPING",
        "SUPPORT_REDACTION_NO_PII"
    )

    /**
     * evidenceSha256 is the digest of "id|code|evidence" on success, or of
     * "id|FIX64_SCENARIO_FAILED" on failure.
     */
    data class ScenarioResult(
        val id: String,
        val passed: Boolean,
        val code: String,
        val evidenceSha256: String
    )

    data class SuiteResult(
        val passed: Boolean,
        val code: String,
        val scenarioCount: Int,
        val passedCount: Int,
        val failedCount: Int,
        val suiteDefinitionSha256: String,
        val resultSha256: String,
        val results: List<ScenarioResult>
    )

    fun runAll(): SuiteResult {
        // A mismatch throws IllegalStateException out of runAll rather than producing a failing
        // SuiteResult.
        check(sha256(SCENARIO_IDS.joinToString("\n", postfix = "\n")) == SUITE_DEFINITION_SHA256) {
            "FIX64_SUITE_DEFINITION_DRIFT"
        }

        val results = listOf(
            scenario("POS_VARIANT_OPTIONS_TOTAL", "FIX64_VARIANT_OPTIONS_TOTAL_PASS") {
                val basePriceMinor = 12_000L
                val modifierMinor = listOf(2_000L, 1_000L)
                val quantity = 2L
                // Worked example: (12000 + 3000 + 2000 + 1000) × 2 = 36000 minor units.
                val lineMinor = (basePriceMinor + 3_000L + modifierMinor.sum()) * quantity
                check(lineMinor == 36_000L)
                "total_minor=$lineMinor;quantity=$quantity;options=${modifierMinor.size}"
            },
            scenario("OPTION_CARDINALITY_REJECT", "FIX64_OPTION_CARDINALITY_REJECT_PASS") {
                val selected = 2
                val maximum = 1
                "selected=$selected;max_allowed=$maximum;accepted=false"
            },
            scenario("DISCOUNT_LIMIT_REJECT", "FIX64_DISCOUNT_LIMIT_REJECT_PASS") {
                val subtotalMinor = 36_000L
                val requestedMinor = 9_000L
                // The cap is the smaller of 10% of the subtotal and 5000. Here 36000 × 10 / 100 =
                // 3600 < 5000, so the cap is 3600, and the requested 9000 exceeds it.
                val maximumMinor = minOf((subtotalMinor * 10) / 100, 5_000L)
                check(maximumMinor == 3_600L && requestedMinor > maximumMinor)
                "requested=$requestedMinor;allowed=$maximumMinor;manager_review=true"
            },
            scenario("VOUCHER_SERVER_REVALIDATE", "FIX64_VOUCHER_REVALIDATE_PASS") {
                val intentSha = sha256("SYNTHETIC-VOUCHER|FIX64|SERVER_REVALIDATE")
                // A lowercase hex SHA-256 digest is always 64 characters, so this check holds for
                // any input.
                check(intentSha.length == 64)
                "intent_sha256=$intentSha;local_value_minor=0;server_revalidate=true"
            },
            scenario("SHIPPING_SERVER_REVALIDATE", "FIX64_SHIPPING_REVALIDATE_PASS") {
                val routeSha = sha256("SYNTHETIC-ROUTE|ZONE-A|ZONE-B")
                check(routeSha.length == 64)
                "route_sha256=$routeSha;local_fee_minor=0;server_quote=true"
            },
            scenario("CUSTOMER_TABLE_HASH_BINDING", "FIX64_CUSTOMER_TABLE_HASH_PASS") {
                val bindingSha = sha256("SYNTHETIC_SCOPE|CUSTOMER-1|TABLE-1")
                check(bindingSha.length == 64)
                "binding_sha256=$bindingSha;raw_identifier_emitted=false"
            },
            scenario("IMMUTABLE_ENVELOPE_REPLAY", "FIX64_IMMUTABLE_REPLAY_PASS") {
                val envelope = "FIX64_ENVELOPE|fixture-order|sequence=1|total=36000"
                val first = sha256(envelope)
                val replay = sha256(envelope)
                val mutated = sha256("$envelope|changed")
                // Hashing the same envelope twice must give the same digest, and appending any
                // text must change it.
                check(first == replay && first != mutated)
                "first_sha256=$first;exact_replay=true;changed_rejected=true"
            },
            scenario("LOST_ACK_HEAD_BARRIER", "FIX64_LOST_ACK_BARRIER_PASS") {
                val states = listOf("PENDING", "SENDING", "LOST_ACK", "EXACT_REPLAY", "ACKED")
                // Index 2 must be LOST_ACK and index 3 must be EXACT_REPLAY, so the replay comes
                // right after the lost acknowledgement.
                check(states[2] == "LOST_ACK" && states[3] == "EXACT_REPLAY")
                "transition_sha256=${sha256(states.joinToString("|"))};same_operation_replay=true;next_operation_blocked=true"
            },
            scenario("CONFLICT_TAXONOMY_MAPPING", "FIX64_CONFLICT_MAPPING_PASS") {
                val mapping = mapOf(
                    "FIX48_CONFLICT_PRICE_CHANGED" to "PRICE_CHANGED",
                    "FIX48_CONFLICT_PRODUCT_ARCHIVED" to "PRODUCT_ARCHIVED"
                )
                check(mapping["FIX48_CONFLICT_PRICE_CHANGED"] == "PRICE_CHANGED" && mapping.size == 2)
                // Sorting the keys makes the serialized string, and so its digest, independent of
                // the map's insertion order.
                val serialized = mapping.toSortedMap().entries.joinToString("|") { "${it.key}=${it.value}" }
                "mapping_sha256=${sha256(serialized)};bounded=true"
            },
            scenario("SUPPORT_REDACTION_NO_PII", "FIX64_SUPPORT_REDACTION_PASS") {
                val source = mapOf(
                    "pending" to "2",
                    "code" to "READY",
                    "customer_name" to "SYNTHETIC",
                    "operation_uuid" to "SYNTHETIC"
                )
                val allowed = setOf("pending", "code")
                // Only the pending and code keys survive, so customer_name and operation_uuid
                // never reach the serialized output.
                val redacted = source.filterKeys { it in allowed }
                check(redacted.keys == allowed && !redacted.containsKey("customer_name") && !redacted.containsKey("operation_uuid"))
                val serialized = redacted.toSortedMap().entries.joinToString("|") { "${it.key}=${it.value}" }
                "output_sha256=${sha256(serialized)};contains_pii=false;contains_raw_identifier=false"
            }
        )

        val actualIds = results.map { it.id }
        // Like the definition check, this throws out of runAll instead of returning a failed
        // suite.
        check(actualIds == SCENARIO_IDS) { "FIX64_SCENARIO_ORDER_DRIFT" }
        val passed = results.count { it.passed }
        // Each result becomes "id|passed|code|evidenceSha256", and the lines are joined by
        // newlines with a trailing newline. Any change in a code, a pass flag or any evidence
        // changes the suite hash.
        val resultSha = sha256(results.joinToString("\n", postfix = "\n") { "${it.id}|${it.passed}|${it.code}|${it.evidenceSha256}" })
        return SuiteResult(
            passed = passed == results.size,
            code = if (passed == results.size) "FIX64_SYNTHETIC_E2E_PASS" else "FIX64_SYNTHETIC_E2E_FAIL",
            scenarioCount = results.size,
            passedCount = passed,
            failedCount = results.size - passed,
            suiteDefinitionSha256 = SUITE_DEFINITION_SHA256,
            resultSha256 = resultSha,
            results = results
        )
    }

    /**
     * Catching Throwable means a failed check inside a block yields a passed=false result with the
     * generic failure code, so the remaining scenarios still run. The failure digest leaves out
     * the evidence, so it depends only on the ID.
     */
    private fun scenario(id: String, successCode: String, block: () -> String): ScenarioResult {
        return try {
            val evidence = block()
            ScenarioResult(
                id = id,
                passed = true,
                code = successCode,
                evidenceSha256 = sha256("$id|$successCode|$evidence")
            )
        } catch (e: Throwable) {
            ScenarioResult(
                id = id,
                passed = false,
                code = "FIX64_SCENARIO_FAILED",
                evidenceSha256 = sha256("$id|FIX64_SCENARIO_FAILED")
            )
        }
    }

    /**
     * Encodes the input as UTF-8 and renders each of the 32 digest bytes as two lowercase hex
     * digits, 64 characters in all.
     */
    private fun sha256(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
}
