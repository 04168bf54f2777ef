package com.evdatra.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.evdatra.backend.BackendStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushRegistrationBackendTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun backend() {
        BackendStandIn.start()
        BackendStandIn.reset()
    }

    @Test
    fun registeredTokenIsListedBackForTheSignedInUser() {
        val user = BackendStandIn.signIn("thu.ngan@example.com")
        val result = LkPushRegistrationHelper.registerKnownTokenBlocking(ctx, "fcm-token-1", "689.0", user.cookie, force = true)
        assertTrue(result.toString(), result.ok)
        assertEquals("REGISTERED", result.code)
        assertEquals(listOf("fcm-token-1"), BackendStandIn.pushTokens(user.userId))
    }

    @Test
    fun unregisterOnLogoutRemovesTheDeviceToken() {
        val user = BackendStandIn.signIn("thu.ngan@example.com")
        LkPushRegistrationHelper.registerKnownTokenBlocking(ctx, "fcm-token-2", "689.0", user.cookie, force = true)
        sendPushUnregister(CanonicalDeviceIdentity.getOrCreate(ctx), "fcm-token-2")
        assertEquals(emptyList<String>(), BackendStandIn.pushTokens(user.userId))
    }
}
