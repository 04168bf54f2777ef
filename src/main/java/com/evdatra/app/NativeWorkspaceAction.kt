/*
 * Immutable model of one workspace action tile: its text, icon, value, route and emphasis.
 */
package com.evdatra.app

data class NativeWorkspaceAction(
    val id: String,
    val icon: String,
    val title: String,
    val subtitle: String,
    val value: String,
    val route: String,
    val emphasis: String
)
