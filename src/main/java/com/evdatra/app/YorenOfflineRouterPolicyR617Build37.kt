/*
 * Maps the runtime coordinator's mode, identity status and restore-certification result to the UI
 * surface to show, as a pure function with no shared state. Identity is checked first, then mode,
 * and only an offline-native mode with a verified restore pass turns on the Build37 home.
 */
package com.evdatra.app

object YorenOfflineRouterPolicyR617Build37 {
    const val BUILD = 37
    const val RELEASE = "YOREN_POS_OFFLINE_R617_FIX118_BUILD_FIX37_NATIVE_OFFLINE_ROUTER_HOME"

    enum class Surface {
        ONLINE_WEB,
        TRANSITION_HOLD,
        LEGACY_OFFLINE_SAFE_HOME,
        BUILD37_OFFLINE_HOME,
    }

    data class Input(
        val runtimeMode: YorenRuntimeCoordinatorR617Build31.Mode,
        val verifiedRestorePass: Boolean,
        val authenticatedIdentity: Boolean,
    )

    /**
     * decide never sets the three authority and sync flags, so every result it returns keeps them
     * at their false defaults.
     */
    data class Decision(
        val surface: Surface,
        val build37Activated: Boolean,
        val onlineUiAuthorityChanged: Boolean = false,
        val businessWriteAuthorityChanged: Boolean = false,
        val deviceToServerPosAutoSyncAllowed: Boolean = false,
    )

    fun decide(input: Input): Decision {
        /**
         * Without an authenticated identity, every mode, including online, is held in transition.
         */
        if (!input.authenticatedIdentity) {
            return Decision(Surface.TRANSITION_HOLD, build37Activated = false)
        }
        return when (input.runtimeMode) {
            YorenRuntimeCoordinatorR617Build31.Mode.ONLINE_WEB -> Decision(
                surface = Surface.ONLINE_WEB,
                build37Activated = false,
            )
            YorenRuntimeCoordinatorR617Build31.Mode.TRANSITION -> Decision(
                surface = Surface.TRANSITION_HOLD,
                build37Activated = false,
            )
            YorenRuntimeCoordinatorR617Build31.Mode.OFFLINE_NATIVE -> {
                // An unverified restore falls back to the legacy safe home instead of the Build37
                // home.
                if (input.verifiedRestorePass) {
                    Decision(
                        surface = Surface.BUILD37_OFFLINE_HOME,
                        build37Activated = true,
                    )
                } else {
                    Decision(
                        surface = Surface.LEGACY_OFFLINE_SAFE_HOME,
                        build37Activated = false,
                    )
                }
            }
        }
    }
}
