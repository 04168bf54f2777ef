/*
 * Turns a role JSON object, and optionally a selected store, into a NativeWorkspaceSpec. fromRole
 * uses a workspace object when its contract version is blank or equals the contract's. Otherwise
 * it builds a fallback spec from the older "cards" array. Both paths build actions through
 * actions(), which truncates arrays and drops entries whose route is blank, so every resulting
 * action has a non-blank route.
 */
package com.evdatra.app

import org.json.JSONArray
import org.json.JSONObject

internal object NativeProfessionalWorkspaceModel {
    fun fromRole(role: JSONObject, selectedStore: JSONObject? = null): NativeWorkspaceSpec {
        val code = role.optString("code").lowercase()
        // A store workspace replaces the role's entirely. If the store's version mismatches, the
        // result is a fallback even when the role's own workspace would be valid.
        val workspace = selectedStore?.optJSONObject("workspace") ?: role.optJSONObject("workspace")
        val assembled = workspace?.let {
            // optString yields "" for a missing key, so a workspace without contract_version is
            // accepted.
            val version = it.optString("contract_version")
            version.isNullOrBlank() || version == NativeProfessionalWorkspaceContract.CONTRACT_VERSION
        } ?: false
        return if (workspace != null && assembled) {
            parseWorkspace(code, role, workspace, fallback = false)
        } else {
            fallback(code, role, selectedStore)
        }
    }

    private fun parseWorkspace(
        code: String,
        role: JSONObject,
        source: JSONObject,
        fallback: Boolean,
    ): NativeWorkspaceSpec {
        val quick = actions(source.optJSONArray("quick_actions"), NativeProfessionalWorkspaceContract.MAX_QUICK_ACTIONS)
        val sectionsJson = source.optJSONArray("sections") ?: JSONArray()
        val sections = ArrayList<NativeWorkspaceSection>()
        // Skipped non-object entries still use up slots. Seven entries with the first not an
        // object give five sections, not six.
        for (i in 0 until minOf(sectionsJson.length(), NativeProfessionalWorkspaceContract.MAX_SECTIONS)) {
            val section = sectionsJson.optJSONObject(i) ?: continue
            sections.add(
                NativeWorkspaceSection(
                    id = section.optString("id", "section_$i"),
                    title = section.optString("title", "Tiện ích"),
                    subtitle = section.optString("subtitle"),
                    actions = actions(
                        section.optJSONArray("actions"),
                        NativeProfessionalWorkspaceContract.MAX_ACTIONS_PER_SECTION,
                    ),
                )
            )
        }
        // The role summary line is used only when the source has no subtitle key.
        val headline = role.optJSONObject("summary") ?: JSONObject()
        return NativeWorkspaceSpec(
            role = code,
            title = source.optString("title", role.optString("headline", role.optString("label", "Yoren"))),
            subtitle = source.optString("subtitle", headline.optString("line")),
            stateLabel = source.optString("state_label"),
            stateTone = source.optString("state_tone", "neutral"),
            primaryRoute = source.optString("primary_route"),
            primaryLabel = source.optString("primary_label", "Mở chức năng chính"),
            quickActions = quick,
            sections = sections,
            fallback = fallback,
        )
    }

    /**
     * Store cards are preferred over role cards, and the store name is used as the title unless it
     * is blank.
     */
    private fun fallback(code: String, role: JSONObject, selectedStore: JSONObject?): NativeWorkspaceSpec {
        val actionsArray = selectedStore?.optJSONArray("cards") ?: role.optJSONArray("cards") ?: JSONArray()
        val actions = actions(actionsArray, NativeProfessionalWorkspaceContract.MAX_ACTIONS_PER_SECTION)
        val title = selectedStore?.optString("name").orEmpty().ifBlank {
            role.optString("headline", role.optString("label", "Yoren"))
        }
        return NativeWorkspaceSpec(
            role = code,
            title = title,
            subtitle = role.optJSONObject("summary")?.optString("line").orEmpty(),
            stateLabel = role.optJSONObject("summary")?.optString("state").orEmpty(),
            stateTone = "neutral",
            primaryRoute = actions.firstOrNull()?.route.orEmpty(),
            primaryLabel = actions.firstOrNull()?.title ?: "Mở chức năng chính",
            quickActions = actions.take(4),
            sections = if (actions.isEmpty()) emptyList() else listOf(
                NativeWorkspaceSection(
                    id = "legacy_actions",
                    title = "Chức năng hiện có",
                    subtitle = "Giao diện web hiện tại được giữ nguyên làm nguồn nghiệp vụ.",
                    actions = actions,
                )
            ),
            fallback = true,
        )
    }

    /**
     * Scans only the first max entries. Non-object items and blank routes are skipped but still
     * count, so max 6 over eight items with item 2 routeless yields five actions.
     */
    private fun actions(input: JSONArray?, max: Int): List<NativeWorkspaceAction> {
        val array = input ?: JSONArray()
        val out = ArrayList<NativeWorkspaceAction>()
        for (i in 0 until minOf(array.length(), max)) {
            val item = array.optJSONObject(i) ?: continue
            // The route is trimmed before the blank check, and the trimmed form is what gets
            // stored.
            val route = item.optString("route").trim()
            if (route.isBlank()) continue
            out.add(
                NativeWorkspaceAction(
                    id = item.optString("id", "action_$i"),
                    icon = item.optString("icon", "•"),
                    title = item.optString("title", "Mở chức năng"),
                    subtitle = item.optString("subtitle"),
                    value = item.optString("value"),
                    route = route,
                    emphasis = item.optString("emphasis", "normal"),
                )
            )
        }
        return out
    }
}
