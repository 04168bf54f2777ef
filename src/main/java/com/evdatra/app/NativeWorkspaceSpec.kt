/*
 * Immutable model of one role's workspace: header, state label and tone, primary route, actions,
 * sections, fallback flag.
 */
package com.evdatra.app

data class NativeWorkspaceSpec(
    val role: String,
    val title: String,
    val subtitle: String,
    val stateLabel: String,
    val stateTone: String,
    val primaryRoute: String,
    val primaryLabel: String,
    val quickActions: List<NativeWorkspaceAction>,
    val sections: List<NativeWorkspaceSection>,
    val fallback: Boolean
)
