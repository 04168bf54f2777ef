/*
 * Starts three store-public preview activities under Robolectric for signed-in user 42 and checks
 * that each one opens in a refusing state. The tile preview shows its unavailable text and no
 * visible tile host. The item-list preview rejects a mount with a policy-preflight code and stays
 * UNMOUNTED. The controlled shell rejects attaching with an app-version code and hides the whole
 * window. anyVisible walks the view tree and counts a match only if the view and every ancestor
 * are VISIBLE.
 */
package com.evdatra.app

import android.content.Context
import android.view.View
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The store-public read-only item list and tile previews: without a verified policy chain (and in
 * this app version) they open hidden and refuse to mount anything.
 */
@RunWith(RobolectricTestRunner::class)
class UserStorePublicPreviewTest {
    private val app: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun signIn() {
        // The same preference key and user as the other tests, written synchronously before each
        // activity is built.
        app.getSharedPreferences("lk24h_prefs", Context.MODE_PRIVATE).edit().putLong("retention_user_id", 42L).commit()
    }

    @Test
    fun tilePreviewOpensUnavailableWithItsHostHidden() {
        val activity = Robolectric.buildActivity(UserStorePublicOfflineTileInternalPreviewActivityR617Fix87::class.java).setup().get()
        val texts = viewTexts(activity.window.decorView)
        assertTrue(texts.toString(), "Bản xem trước nội bộ chưa khả dụng" in texts)
        assertFalse(anyVisible(activity.window.decorView) { it is UserStorePublicOfflineTileHostR617Fix85 })
    }

    @Test
    fun itemListPreviewRefusesToMountWithoutItsPolicy() {
        val activity = Robolectric.buildActivity(UserStorePublicReadOnlyItemListInternalPreviewActivityR617Fix97::class.java).setup().get()
        // Mounting is requested right after setup, with no policy set up beforehand, so the
        // preflight is what refuses.
        val result = activity.mountInternalPreview(42L, 0L)
        assertFalse(result.ok)
        assertEquals("FIX97_POLICY_PREFLIGHT_FAILED", result.code)
        // A failed mount must leave the preview in its UNMOUNTED state, not partly mounted.
        assertEquals("UNMOUNTED", activity.snapshotInternalPreview().state)
        assertTrue(viewTexts(activity.window.decorView).toString(), "Bản xem trước danh sách cửa hàng chưa khả dụng" in viewTexts(activity.window.decorView))
    }

    @Test
    fun controlledShellStaysHiddenAndFailsClosed() {
        val activity = Robolectric.buildActivity(UserStorePublicReadOnlyItemListControlledShellSurfaceActivityR617Fix99::class.java).setup().get()
        val attached = activity.restoreAndAttachControlledShell(42L)
        assertFalse(attached.ok)
        assertEquals("FIX99_APP_VERSION_MISMATCH", attached.code)
        // The whole decor view is GONE, so nothing of the shell can show even though the activity
        // is running.
        assertEquals(View.GONE, activity.window.decorView.visibility)
        assertEquals("FIX99_CONTROLLED_SHELL_HIDDEN", activity.controlledShellSnapshot().code)
    }

    /**
     * Depth-first search that stops at the first view that is not VISIBLE. A match inside a GONE
     * or INVISIBLE parent is therefore never reported.
     */
    private fun anyVisible(root: View, match: (View) -> Boolean): Boolean {
        if (root.visibility != View.VISIBLE) return false
        if (match(root)) return true
        // Only ViewGroups are descended into; a leaf view that does not match ends its branch with
        // false.
        return root is android.view.ViewGroup && (0 until root.childCount).any { anyVisible(root.getChildAt(it), match) }
    }
}
