/*
 * Picks the app's runtime mode (online web, transition or offline native) from one snapshot of
 * identity, network, session, startup-gate and local-readiness flags. decide checks these flags in
 * a fixed order, and the first rule that matches returns a Decision. That Decision gives a mode, a
 * reason and which presentation, web or native, may be shown. The code keeps no state, so the same
 * Input always yields the same Decision, and no branch sets the last two Decision flags.
 */
package com.evdatra.app

/**
 * Deterministic runtime-mode arbitration.
 */
object YorenRuntimeCoordinatorR617Build31 {
    const val BUILD = 31
    const val LOCAL_DB_VERSION = 80
    const val RELEASE = "YOREN_POS_OFFLINE_R617_FIX118_BUILD_FIX31_RUNTIME_DATA_ARCHITECTURE_REBASE"
    const val LOSS_HYSTERESIS_MS = 1_500L

    enum class Mode { ONLINE_WEB, TRANSITION, OFFLINE_NATIVE }

    enum class Reason {
        AUTH_REQUIRED,
        ONLINE_AUTHORITY_VERIFIED,
        ONLINE_VALIDATING,
        NETWORK_TRANSIENT,
        OFFLINE_GATE_PENDING,
        OFFLINE_LOCAL_READY,
        OFFLINE_LOCAL_NOT_READY,
        WORKFLOW_TRANSITION_HELD,
        NATIVE_CAPABILITY_EXPLICIT
    }

    data class Input(
        val authenticatedIdentity: Boolean,
        val validatedNetwork: Boolean,
        val onlineSessionAuthority: Boolean,
        val webRuntimeValidated: Boolean,
        val startupGateResolved: Boolean,
        val startupGateOnline: Boolean,
        val localOfflineReady: Boolean,
        val workflowTransitionSafe: Boolean = true,
        val explicitNativeCapability: Boolean = false
    )

    data class Decision(
        val mode: Mode,
        val reason: Reason,
        val webPresentationAllowed: Boolean,
        val nativePresentationAllowed: Boolean,
        val businessWriteAuthorityChanged: Boolean = false,
        val implicitDeviceToServerSyncAllowed: Boolean = false
    )

    /**
     * Order of checks: a missing identity wins over everything, then an explicit native
     * capability, then a held workflow, then a validated network, then session authority without
     * network, then an unresolved gate. For example, identity true, network false, authority
     * false, gate resolved and local not ready gives OFFLINE_NATIVE with OFFLINE_LOCAL_NOT_READY
     * and native allowed.
     */
    fun decide(input: Input): Decision {
        if (!input.authenticatedIdentity) {
            return Decision(Mode.TRANSITION, Reason.AUTH_REQUIRED, false, false)
        }
        if (input.explicitNativeCapability) {
            return Decision(Mode.OFFLINE_NATIVE, Reason.NATIVE_CAPABILITY_EXPLICIT, false, true)
        }
        /**
         * While the workflow is held, exactly one presentation is allowed: web if the session has
         * authority, native otherwise.
         */
        if (!input.workflowTransitionSafe) {
            return Decision(
                Mode.TRANSITION,
                Reason.WORKFLOW_TRANSITION_HELD,
                input.onlineSessionAuthority,
                !input.onlineSessionAuthority
            )
        }
        /**
         * ONLINE_WEB needs session authority plus either a validated web runtime or an online
         * startup gate. Authority true with both of those false gives
         * TRANSITION/ONLINE_VALIDATING, and web is still allowed.
         */
        if (input.validatedNetwork) {
            return if (input.onlineSessionAuthority &&
                (input.webRuntimeValidated || input.startupGateOnline)
            ) {
                Decision(Mode.ONLINE_WEB, Reason.ONLINE_AUTHORITY_VERIFIED, true, false)
            } else {
                Decision(
                    Mode.TRANSITION,
                    Reason.ONLINE_VALIDATING,
                    input.onlineSessionAuthority,
                    !input.onlineSessionAuthority
                )
            }
        }
        /**
         * The network is not validated but session authority is held, so the app stays in
         * TRANSITION with web shown instead of switching to native.
         */
        if (input.onlineSessionAuthority) {
            return Decision(Mode.TRANSITION, Reason.NETWORK_TRANSIENT, true, false)
        }
        if (!input.startupGateResolved) {
            return Decision(Mode.TRANSITION, Reason.OFFLINE_GATE_PENDING, false, true)
        }
        /**
         * Local readiness changes only the reason, and native presentation is allowed either way.
         */
        return Decision(
            Mode.OFFLINE_NATIVE,
            if (input.localOfflineReady) Reason.OFFLINE_LOCAL_READY else Reason.OFFLINE_LOCAL_NOT_READY,
            false,
            true
        )
    }
}
