/*
 * Immutable group of workspace actions, shown under one title and subtitle.
 */
package com.evdatra.app

data class NativeWorkspaceSection(
    val id: String,
    val title: String,
    val subtitle: String,
    val actions: List<NativeWorkspaceAction>
)
