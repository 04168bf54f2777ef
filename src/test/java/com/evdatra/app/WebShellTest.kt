/*
 * Shared helpers plus the tests of MainActivity's hybrid web shell under Robolectric. startShell
 * sets up Firebase and the device keystore once per test application. It also records every
 * controller, so closeShells can destroy them in the @After. Because the Choreographer is paused,
 * frames and posted work run only as settle or settleUntil advance the main looper. Tests drive
 * the WebView through its shadow: they call the client callbacks directly and read back the loaded
 * URLs, JavaScript interfaces, evaluated scripts and started intents. screenTexts and clickText
 * reach both classic views and Compose semantics nodes.
 */
package com.evdatra.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** The portal origin whose pages get the bridges (SecurityPenetrationSupplyChainB47). */
internal const val PORTAL = "https://portal.example"

/** Starts MainActivity as the launcher (or with [intent]) and lets the main looper settle. */
internal fun startShell(intent: Intent? = null): MainActivity {
    // Each test gets its own Application instance, which is what the identity check below relies
    // on.
    val context = ApplicationProvider.getApplicationContext<Application>()
    // Firebase starts from the merged manifest's provider in the app; this build has no manifest
    // merge, so the test starts it as that provider would.
    if (FirebaseApp.getApps(context).isEmpty()) {
        FirebaseApp.initializeApp(
            context,
            FirebaseOptions.Builder().setApplicationId("1:000000000000:android:0000000000000000")
                .setProjectId("evdatra-test").setApiKey("test").build()
        )
    }
    // A device has a keystore and a signed package (the offline stores and the POS device key use
    // them); the JVM has neither. Once per test: each test has an application of its own.
    if (deviceSetUpFor !== context) {
        // Shells an earlier test left open stop first (their startup coroutines would read this
        // test's keystore as their own).
        closeShells()
        // Must come after closeShells, so no earlier shell is still starting while the new
        // keystore and package are set up.
        PosOfflineTestKit.setUpDevice(context)
        // Later startShell calls in the same test skip this block, so they neither redo the setup
        // nor close the shells this test already opened.
        deviceSetUpFor = context
    }
    // The splash's spinner animates for ever; frames then run only as the clock moves (settle).
    ShadowChoreographer.setPaused(true)
    // Posted while frames are paused, so the frame runs on the next settle together with the new
    // activity's first frames.
    requestDroppedComposeFrame()
    val controller = if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
    else Robolectric.buildActivity(MainActivity::class.java, intent)
    // Registered before setup(), so closeShells destroys the controller even if setup throws
    // partway through.
    startedShells += controller
    val activity = controller.setup().get()
    // Moves the clock 100 ms so the startup work that onCreate and onResume posted gets to run.
    settle(100)
    return activity
}

/**
 * The Application the device setup was last done for, compared by identity with !==.
 */
private var deviceSetUpFor: Application? = null

/**
 * Top-level state that outlives a test: every controller since the last closeShells, from
 * startShell and from tests that build their own.
 */
private val startedShells = mutableListOf<org.robolectric.android.controller.ActivityController<MainActivity>>()

/**
 * An earlier test that left a Compose screen open leaves Compose's main dispatcher (shared by the
 * sandbox) waiting for a frame that the looper reset dropped: ask for that frame again.
 */
internal fun requestDroppedComposeFrame() {
    // Any failure of the reflective lookup (no interceptor, no such field, another callback type)
    // is swallowed, and then nothing is posted.
    runCatching {
        val dispatcher = androidx.compose.ui.platform.AndroidUiDispatcher.Main[kotlin.coroutines.ContinuationInterceptor]!!
        // dispatchCallback is a private field, read by reflection with access forced open.
        val callback = dispatcher.javaClass.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(dispatcher)
        android.view.Choreographer.getInstance().postFrameCallback(callback as android.view.Choreographer.FrameCallback)
    }
}

/** Ends the shells a test started. */
internal fun closeShells() {
    // Each lifecycle chain sits in its own runCatching, so one shell that fails to stop does not
    // keep the others open; the list is cleared in any case.
    startedShells.forEach { runCatching { it.pause().stop().destroy() } }
    startedShells.clear()
    // Lets the destroy callbacks and the work they post run before the next test starts.
    settle(100)
}

internal fun settle(ms: Long = 0L) {
    val looper = shadowOf(Looper.getMainLooper())
    // With ms > 0 the clock moves by ms and every task that falls due runs. With 0 only tasks
    // already due run and the clock stays put.
    if (ms > 0L) looper.idleFor(Duration.ofMillis(ms)) else looper.idle()
}

/** Idles the main looper until [done] holds (work on other threads posts back), or fails. */
internal fun settleUntil(what: String, tries: Int = 200, done: () -> Boolean) {
    // With the default 200 tries, each round moves the looper 50 ms and sleeps 25 ms of real time.
    // The wait therefore ends after at most 10 s of looper time and about 5 s of wall time plus
    // work.
    repeat(tries) {
        settle(50)
        if (done()) return
        // Real time for background threads to finish and post back, which moving the looper clock
        // alone does not give them.
        Thread.sleep(25)
    }
    // Reached only after every try has found done() false; the message names what was awaited.
    throw AssertionError("timed out waiting for $what")
}

/**
 * Fails the test at once when the activity holds no main WebView, instead of handing null to the
 * caller.
 */
internal val MainActivity.web: WebView get() = mainWebView ?: throw AssertionError("no main WebView")

/**
 * The client the activity installed on the view, read from the shadow, so tests can call its
 * callbacks as WebView would.
 */
internal val MainActivity.webClient: WebViewClient get() = shadowOf(web).webViewClient

/** The main WebView starts and commits [url], as WebView reports a top-level navigation. */
internal fun MainActivity.commit(url: String) {
    // Start then commit-visible, the order WebView reports them. The bridges appear only after the
    // commit step, as the first test checks.
    webClient.onPageStarted(web, url, null)
    webClient.onPageCommitVisible(web, url)
    settle()
}

/** A session cookie for the portal's backend, as a finished login leaves it. */
internal fun signedInCookie() {
    // The lk_jwt cookie on AppConfig.BASE_URL is what the shell's signed-in checks in these tests
    // react to.
    CookieManager.getInstance().setCookie(AppConfig.BASE_URL, "lk_jwt=session-for-test; Path=/")
}

/**
 * The cast to T is unchecked, so a wrong T only fails where the result is used as a T.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> MainActivity.bridge(name: String): T? = shadowOf(web).getJavascriptInterface(name) as T?

internal fun request(url: String, mainFrame: Boolean = true): WebResourceRequest = object : WebResourceRequest {
    // The fake request always reports a GET with a user gesture, no redirect and no headers; only
    // the URL and the main-frame flag vary.
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame(): Boolean = mainFrame
    override fun isRedirect(): Boolean = false
    override fun hasGesture(): Boolean = true
    override fun getMethod(): String = "GET"
    override fun getRequestHeaders(): Map<String, String> = emptyMap()
}

/** Texts of the views and Compose semantics nodes under [view]. */
internal fun screenTexts(view: View): List<String> = when {
    // For a Compose root, the texts of its semantics tree come first, then the texts of any
    // classic child views.
    view is ViewRootForTest -> nodeTexts(view.semanticsOwner.unmergedRootSemanticsNode) +
        (if (view is ViewGroup) (0 until view.childCount).flatMap { screenTexts(view.getChildAt(it)) } else emptyList())
    // A TextView yields its text and is not descended into.
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { screenTexts(view.getChildAt(it)) }
    else -> emptyList()
}

/**
 * Depth first: a node's own Text entries come before its children's, so a node's list includes
 * every text below it.
 */
private fun nodeTexts(node: SemanticsNode): List<String> =
    node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { nodeTexts(it) }

/** Clicks the Compose node that holds [label] (or whose child does), as a tap would. */
internal fun clickText(view: View, label: String): Boolean = when {
    // Compose semantics are tried before classic child views, and the first click that is found
    // ends the search.
    view is ViewRootForTest -> clickNode(view.semanticsOwner.unmergedRootSemanticsNode, label) ||
        (view is ViewGroup && (0 until view.childCount).any { clickText(view.getChildAt(it), label) })
    view is ViewGroup -> (0 until view.childCount).any { clickText(view.getChildAt(it), label) }
    else -> false
}

/**
 * The first node in depth-first order that has an OnClick action and whose own or descendant texts
 * contain the label is clicked. A parent button therefore matches on its child's text.
 */
private fun clickNode(node: SemanticsNode, label: String): Boolean {
    val click = node.config.getOrNull(androidx.compose.ui.semantics.SemanticsActions.OnClick)?.action
    // Returns true once the action has run, whatever the action returned.
    if (click != null && nodeTexts(node).contains(label)) return click() || true
    // Without a clickable match here, the search goes on in the children.
    return node.children.any { clickNode(it, label) }
}

/** Area A: the hybrid web shell, through MainActivity as it starts and the WebView's clients. */
@RunWith(RobolectricTestRunner::class)
class WebShellTest {
    /**
     * A getter, so each use reads the current test's application and not one captured earlier.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @After
    fun clearCookies() {
        closeShells()
        // CookieManager is a process-wide singleton, so without this a signed-in cookie would
        // carry over into the next test's login checks.
        CookieManager.getInstance().removeAllCookies(null)
    }

    @Test
    fun launcherLoadsThePortalWithTheAppUserAgentAndAttachesBridgesOnlyOnCommittedPortalPages() {
        signedInCookie()
        val activity = startShell()
        // With no intent the launcher loads BuildConfig.WEB_START_URL.
        assertEquals(BuildConfig.WEB_START_URL, shadowOf(activity.web).lastLoadedUrl)
        // The version name is appended after a space to whatever user agent WebView had, e.g. "...
        // LKAppAndroid/1.2.3".
        assertTrue(activity.web.settings.userAgentString.endsWith(" LKAppAndroid/${activity.getAppVersionName()}"))
        assertTrue(activity.web.settings.javaScriptEnabled)

        // Before a portal page commits, no bridge is reachable.
        activity.webClient.onPageStarted(activity.web, "$PORTAL/profile.php", null)
        // After onPageStarted alone, no bridge exists yet; the commit below is what adds them.
        assertNull(activity.bridge<Any>("LKApp"))
        activity.webClient.onPageCommitVisible(activity.web, "$PORTAL/profile.php")
        settle()
        assertTrue(activity.bridge<Any>("LKApp") is LoginBridge)
        assertTrue(activity.bridge<Any>("LKLocalCore") != null)
        // A page of another origin loses them all again.
        activity.commit("https://shop.example/")
        assertNull(activity.bridge<Any>("LKApp"))
    }

    @Test
    fun linksTappedInThePageAreRoutedBySchemeAndOrigin() {
        val activity = startShell()
        val client = activity.webClient
        // A tel: link is consumed and handed to the dialer as ACTION_DIAL.
        assertTrue(client.shouldOverrideUrlLoading(activity.web, request("tel:0901234567")))
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).nextStartedActivity.action)
        // An https link to another origin is consumed and opened outside the app with ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(activity.web, request("https://maps.example.org/x?q=1")))
        val external = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, external.action)
        assertEquals("https://maps.example.org/x?q=1", external.dataString)
        // Cleartext to another site goes nowhere; the portal's own pages stay in the WebView.
        shadowOf(activity).clearNextStartedActivities()
        // Cleartext http to another origin is consumed, but no activity is started for it.
        assertTrue(client.shouldOverrideUrlLoading(activity.web, request("http://maps.example.org/")))
        assertNull(shadowOf(activity).nextStartedActivity)
        // Returning false lets the WebView itself load the portal page.
        assertFalse(client.shouldOverrideUrlLoading(activity.web, request("$PORTAL/orders.php")))
        // A subframe to a foreign origin is cancelled.
        assertTrue(client.shouldOverrideUrlLoading(activity.web, request("https://ads.example.org/frame", mainFrame = false)))
    }

    @Test
    fun notificationAndAppLinksOpenInTheMainWebViewAndUnverifiedExtrasAreDropped() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("$PORTAL/notification_inbox.php"))
            .putExtra("extra_open_printer_chooser", true)
        ShadowChoreographer.setPaused(true)
            // Built by hand rather than with startShell, because the controller is needed later to
            // deliver newIntent, and startShell returns only the activity.
            val controller = Robolectric.buildActivity(MainActivity::class.java, link).setup()
        startedShells += controller
        settle(100)
        val activity = controller.get()
        // The path of a link on the PORTAL origin is loaded under BuildConfig.PORTAL_URL.
        assertEquals("${BuildConfig.PORTAL_URL}/notification_inbox.php", shadowOf(activity.web).lastLoadedUrl)
        // The extra is gone from the activity's own intent, so later code reading the intent
        // cannot act on it.
        assertFalse(activity.intent.hasExtra("extra_open_printer_chooser"))

        // The "notification_open" seal makes this internal intent count as verified when it
        // arrives through newIntent.
        val sealed = InternalIntentIntegrityB29.seal(
            app,
            Intent(app, MainActivity::class.java).setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse("${BuildConfig.PORTAL_URL}/orders.php?id=7")),
            "notification_open"
        )
        controller.newIntent(sealed)
        settle()
        assertEquals("${BuildConfig.PORTAL_URL}/orders.php?id=7", shadowOf(activity.web).lastLoadedUrl)
        // An app link outside the allowed paths opens the start page instead.
        val other = startShell(Intent(Intent.ACTION_VIEW, Uri.parse("$PORTAL/admin.php")))
        assertEquals(BuildConfig.WEB_START_URL, shadowOf(other.web).lastLoadedUrl)
    }

    @Test
    fun appHealthShortcutOpensTheHealthCenter() {
        // The shortcut action does not load a page; it starts AppHealthActivity from the shell.
        val activity = startShell(Intent(ExportedEntryIntentPolicyB29.ACTION_OPEN_HEALTH))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(AppHealthActivity::class.java.name, started?.component?.className)
    }

    @Test
    fun fileInputOffersPickerAndCameraAndHandsThePickBackToThePage() {
        val activity = startShell()
        activity.commit("$PORTAL/profile.php")
        // The callback result starts as an empty array rather than null, so the assertion can tell
        // the callback's answer apart from no answer.
        var answered: Array<Uri>? = arrayOf()
        val params = chooserParams(arrayOf("image/*"))
        // Returning true tells WebView the app has taken the chooser and will call the callback.
        assertTrue(shadowOf(activity.web).webChromeClient.onShowFileChooser(activity.web, ValueCallback { answered = it }, params))
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // getParcelableArrayExtra without a type is deprecated; the items are cast to Intent one
        // by one.
        @Suppress("DEPRECATION")
        val initial = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.map { (it as Intent).action }
        // The camera capture intent is offered as the only extra choice next to the picker.
        assertEquals(listOf(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), initial)

        val picked = Uri.parse("content://media/external/images/media/12")
        // The picked content URI goes back to the page as a one-element array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        settle()
        assertEquals(listOf(picked), answered?.toList())
    }

    @Test
    fun archiveInputTakesOnlyACheckedYorenFile() {
        val activity = startShell()
        // Starts non-null, so the null checked below shows that the callback was answered with
        // null.
        var answered: Array<Uri>? = arrayOf()
        shadowOf(activity.web).webChromeClient.onShowFileChooser(
            activity.web, ValueCallback { answered = it }, chooserParams(arrayOf(".yoren"))
        )
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        // A .yoren request starts a plain picker, with no chooser or camera around it.
        assertFalse(picker.action == Intent.ACTION_CHOOSER)
        // A file that is not a .yoren archive is refused: the page gets no file.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.parse("file:///sdcard/x.yoren")))
        settle()
        assertNull(answered)
    }

    @Test
    fun cameraAndLocationPromptsAreBoundToTheTopLevelOrigin() {
        // Both runtime permissions are granted, so the outcomes below depend only on the origin
        // check.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = startShell()
        activity.commit("$PORTAL/live.php")
        val chrome = shadowOf(activity.web).webChromeClient

        // The committed page's own origin is granted exactly the resources it asked for.
        val own = FakePermissionRequest("$PORTAL/", arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        chrome.onPermissionRequest(own)
        settle()
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), own.granted?.toList())

        // A foreign origin is denied, even with the camera permission granted at OS level.
        val foreign = FakePermissionRequest("https://cam.example.org/", arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        chrome.onPermissionRequest(foreign)
        settle()
        assertTrue(foreign.denied)

        val answers = mutableMapOf<String, Boolean>()
        val callback = GeolocationPermissions.Callback { origin, allow, _ -> answers[origin] = allow }
        // Geolocation prompts are answered at once: true for the committed portal origin, false
        // for any other.
        chrome.onGeolocationPermissionsShowPrompt("$PORTAL/", callback)
        chrome.onGeolocationPermissionsShowPrompt("https://maps.example.org/", callback)
        assertEquals(mapOf("$PORTAL/" to true, "https://maps.example.org/" to false), answers)
    }

    @Test
    fun popupOpensItsFirstPortalUrlInTheMainWebView() {
        val activity = startShell()
        // WebView's transport object carries the popup WebView back to the caller through the
        // message.
        val transport = activity.web.WebViewTransport()
        val message = Message.obtain(Handler(Looper.getMainLooper()), 1, transport)
        // The third argument is the user-gesture flag; with true the shell creates a popup.
        assertTrue(shadowOf(activity.web).webChromeClient.onCreateWindow(activity.web, false, true, message))
        val popup = transport.webView!!
        assertNotNull(popup)
        // The popup runs no script; it exists only to catch its first navigation.
        assertFalse(popup.settings.javaScriptEnabled)
        // The popup's first portal URL is loaded in the main WebView rather than the popup.
        shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, request("$PORTAL/store.php?id=3"))
        settle()
        assertEquals("$PORTAL/store.php?id=3", shadowOf(activity.web).lastLoadedUrl)
        // A popup without a user gesture is refused.
        assertFalse(shadowOf(activity.web).webChromeClient.onCreateWindow(activity.web, false, false, Message.obtain()))
    }

    @Test
    fun webDownloadsGoToThePerUserAppFolder() {
        val activity = startShell()
        // Arguments are URL, user agent, content disposition, MIME type and length; the file name
        // comes from the disposition.
        shadowOf(activity.web).downloadListener.onDownloadStart(
            "$PORTAL/files/report.pdf", "ua", "attachment; filename=report.pdf", "application/pdf", 10L
        )
        val dm = activity.getSystemService(DownloadManager::class.java)
        // The first request the download manager received, read back through its shadow.
        val request = shadowOf(dm).getRequest(0)
        val destination = shadowOf(request).destination.toString()
        // No sign-in cookie is set in this test, and the per-user folder segment is expected to be
        // u_anon.
        assertTrue(destination, destination.contains("/device_local_downloads/u_anon/report"))
    }

    @Test
    fun lostNetworkShowsTheOfflinePageAndOtherErrorsARetryPage() {
        val activity = startShell()
        // A bad-URL error on the main frame gives the retry page ("Không thể tải trang"), loaded
        // as data.
        activity.webClient.onReceivedError(activity.web, request("$PORTAL/orders.php"), webError(WebViewClient.ERROR_BAD_URL))
        assertTrue(shadowOf(activity.web).lastLoadDataWithBaseURL.data.contains("Không thể tải trang"))
        // A host-lookup error is read as lost network and gives the offline page instead.
        activity.webClient.onReceivedError(activity.web, request("$PORTAL/orders.php"), webError(WebViewClient.ERROR_HOST_LOOKUP))
        val offline = shadowOf(activity.web).lastLoadDataWithBaseURL
        // The offline page is loaded with AppConfig.BASE_URL as its base.
        assertEquals(AppConfig.BASE_URL, offline.baseUrl)
        // With no POS lease stored in this test, the page carries no POS offline notice.
        assertFalse(offline.data.contains("POS offline không được tự kích hoạt"))
        // A failing subresource leaves the page alone.
        activity.webClient.onReceivedError(activity.web, request("$PORTAL/x.png", mainFrame = false), webError(WebViewClient.ERROR_HOST_LOOKUP))
        // Compared by equality with the offline page's load, so the subresource error caused no
        // new data load.
        assertEquals(offline, shadowOf(activity.web).lastLoadDataWithBaseURL)
    }

    @Test
    fun afterARebootALostNetworkOnThePosPageStillOpensTheOfflinePos() {
        val activity = startShell()
        // Stores a read-only lease and then a snapshot with one item, so a local POS is ready.
        val lease = PosOfflineTestKit.leasePayload(app, readOnly = true)
        assertTrue(PosOfflineShadowStoreR617A2.verifyAndStoreLease(app, PosOfflineTestKit.leaseResponse(lease)).ok)
        val snapshot = PosOfflineTestKit.snapshotPayload(lease, Triple(11L, "Cà phê sữa", 25000L))
        assertTrue(PosOfflineSnapshotStoreR617A4.verifyAndStore(app, PosOfflineTestKit.snapshotResponse(snapshot)).ok)
        // The last launch was an hour into the uptime before the reboot.
        app.getSharedPreferences("yoren_pos_offline_r617a5_fallback", 0).edit()
            .putLong("last_launch_elapsed", android.os.SystemClock.elapsedRealtime() + 3_600_000L).commit()
        shadowOf(activity).clearNextStartedActivities()
        // Lost network while on a POS page starts the read-only offline POS rather than loading
        // the offline page.
        activity.webClient.onReceivedError(activity.web, request("https://pos-vendor.example/pos.php"), webError(WebViewClient.ERROR_HOST_LOOKUP))
        assertEquals(PosOfflineReadOnlyActivityR617A4::class.java.name, shadowOf(activity).nextStartedActivity?.component?.className)
    }

    @Test
    fun aCallLinkWithoutARoomOpensTheCallScreenWithoutOne() {
        val activity = startShell()
        shadowOf(activity).clearNextStartedActivities()
        // A call.php link is consumed and opens the native call screen.
        assertTrue(activity.webClient.shouldOverrideUrlLoading(activity.web, request("$PORTAL/call.php?id=5")))
        val call = shadowOf(activity).nextStartedActivity
        assertEquals(IncomingCallActivity::class.java.name, call.component?.className)
        // With no room in the link, room_key is an empty string rather than missing.
        assertEquals("", call.getStringExtra("room_key"))
    }

    @Test
    fun aPagesCallEndLeavesANativeCallWithoutIdRunning() {
        signedInCookie()
        val activity = startShell()
        activity.commit("$PORTAL/orders.php")
        // The bridge is fetched untyped, and its methods are found and called by reflection.
        val guard = activity.bridge<Any>("LKMediaGuard")!!
        val onCallEnd = guard.javaClass.getMethod("onCallEnd", String::class.java, String::class.java, String::class.java)
        // A native call is marked active directly, not reported through the page.
        WebMediaGuard.setNativeCallActive(true)
        // A page's end for a call it never started leaves the native call running.
        onCallEnd.invoke(guard, "room-3", "3", "hangup")
        assertTrue(WebMediaGuard.isNativeCallActive())
        // A call the page reported itself still ends from its end.
        guard.javaClass.getMethod("onCallStart", String::class.java, String::class.java).invoke(guard, "room-4", "4")
        onCallEnd.invoke(guard, "room-4", "4", "hangup")
        assertFalse(WebMediaGuard.isNativeCallActive())
    }

    @Test
    fun aDeadRendererIsDroppedWithItsBridgesAndTheScreenRebuildsTheWebView() {
        signedInCookie()
        val activity = startShell()
        activity.commit("$PORTAL/orders.php")
        val dead = activity.web
        assertNotNull(activity.bridge<Any>("LKApp"))
        // A fake detail that reports a crash, with 0 as the priority at exit.
        val gone = object : RenderProcessGoneDetail() {
            override fun didCrash(): Boolean = true
            override fun rendererPriorityAtExit(): Int = 0
        }
        // True tells WebView the app has handled the dead renderer, so the app process is not
        // killed with it.
        assertTrue(activity.webClient.onRenderProcessGone(dead, gone))
        // The dead view loses its bridges and every reference, and the page's authority is gone.
        assertNull(shadowOf(dead).getJavascriptInterface("LKApp"))
        assertTrue(shadowOf(dead).wasDestroyCalled())
        // Dropping the reference lets the screen build a new WebView, and the committed URL is
        // cleared with it.
        assertNull(activity.mainWebView)
        assertNull(activity.build32CommittedTopLevelUrl())
    }

    @Test
    fun memoryPressureTrimsTheWebViewAndIsRecorded() {
        val activity = startShell()
        // TRIM_MEMORY_COMPLETE is expected to be recorded as the AGGRESSIVE memory action.
        activity.onTrimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
        assertEquals("AGGRESSIVE", RuntimePerformanceTelemetryR614A4.snapshot(app).getString("last_memory_action"))
    }

    @Test
    fun safeAreaInsetIsPushedToThePageOnRequest() {
        signedInCookie()
        val activity = startShell()
        activity.commit("$PORTAL/orders.php")
        val notify = activity.bridge<NotifyBridge>("LKNotifyBridge")!!
        // No window insets are applied under Robolectric, so the inset reads 0.
        assertEquals(0, notify.getSafeBottomInset())
        notify.requestSafeBottomSync()
        settle()
        // The value is pushed as the --safe-bottom CSS variable through evaluated JavaScript.
        assertTrue(shadowOf(activity.web).lastEvaluatedJavascript.contains("--safe-bottom"))
    }

    @Test
    fun lastUrlPerScopeIsRememberedAndRestored() {
        signedInCookie()
        val activity = startShell()
        activity.commit("$PORTAL/orders.php")
        val lk = activity.bridge<LoginBridge>("LKApp")!!
        // The order_history URL is remembered under the "orders" scope.
        lk.rememberUrl("${BuildConfig.PORTAL_URL}/order_history.php?id=9")
        assertEquals("${BuildConfig.PORTAL_URL}/order_history.php?id=9", lk.getLastScopeUrl("orders"))
        // Loading the start page first means the later URL check passes only if the restore loads
        // the remembered URL.
        activity.web.loadUrl(BuildConfig.WEB_START_URL)
        lk.restoreLastScope("orders")
        settle()
        assertEquals("${BuildConfig.PORTAL_URL}/order_history.php?id=9", shadowOf(activity.web).lastLoadedUrl)
    }

    @Test
    fun pageUpdateCheckStartsThePlayUpdateFlow() {
        signedInCookie()
        val activity = startShell()
        val fake = FakeAppUpdateManager(activity)
        // A version one higher than the installed code counts as available.
        fake.setUpdateAvailable(BuildConfig.VERSION_CODE + 1)
        // The private appUpdateManager field is swapped by reflection before the page commits, so
        // the bridge uses the fake.
        MainActivity::class.java.getDeclaredField("appUpdateManager").apply { isAccessible = true }.set(activity, fake)
        activity.commit("$PORTAL/profile.php")
        val lk = activity.bridge<LoginBridge>("LKApp")!!
        lk.checkAppUpdate()
        // settleUntil is needed because the flow completes through posted work and other threads,
        // not in one idle.
        settleUntil("the update flow") { fake.isConfirmationDialogVisible }
        assertEquals(activity.packageName, JSONObject(lk.getAppUpdateStatus()).getString("package_name"))
    }

    @Test
    fun afterAnAppUpdateTheLastPortalPageOpensOnceAgain() {
        signedInCookie()
        val before = startShell()
        before.commit("$PORTAL/orders.php?id=4")
        // The finished page is the one the update continuity is expected to keep.
        before.webClient.onPageFinished(before.web, "$PORTAL/orders.php?id=4")
        // The system delivers the update broadcast to the receivers the manifest registers.
        val replaced = Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName)
        // Only manifest-registered receivers are found this way; the test requires the continuity
        // receiver among them.
        val receivers = shadowOf(app).getReceiversForIntent(replaced)
        assertTrue(receivers.any { it is RuntimeContinuityUpdateReceiver })
        receivers.forEach { it.onReceive(app, replaced) }
        // The route is kept without its query, on the canonical host.
        assertEquals("https://webapp.example/orders.php", shadowOf(startShell().web).lastLoadedUrl)
        // A second start goes back to the start page, so the route is reopened once only.
        assertEquals(BuildConfig.WEB_START_URL, shadowOf(startShell().web).lastLoadedUrl)
    }

    @Test
    fun anIncomingCallThatAStoppedProcessLeftReopensInTheInboxOnResume() {
        // The event expires 10 minutes from now, so it is still eligible when the shell starts.
        val eventId = NotificationInboxStore.capture(
            app, "incoming_call",
            mapOf("call_id" to "7", "room_key" to "r7", "title" to "Cuộc gọi đến", "expires_at" to "${System.currentTimeMillis() + 600_000}"),
            com.google.firebase.messaging.RemoteMessage.Builder("evdatra@fcm.googleapis.com").build()
        )
        IncomingRecoveryStoreR679.register(app, eventId, "incoming_call", 0, System.currentTimeMillis() + 600_000)
        // The registration came from the process that was stopped, not from this one.
        val prefs = app.getSharedPreferences("yoren_incoming_recovery_r679", 0)
        // Replaces this process's epoch in the stored rows JSON, so the row looks as if it was
        // left by a stopped process.
        prefs.edit().putString("rows_json", prefs.getString("rows_json", "")!!.replace(IncomingProcessEpochR679.value, "stopped-process")).commit()

        val activity = startShell()
        // Drains the started activities until the inbox one, skipping any others the start opened.
        val started = generateSequence { shadowOf(activity).nextStartedActivity }
            .firstOrNull { it.component?.className == NotificationInboxActivity::class.java.name }
        assertEquals(eventId, started?.getStringExtra("r679_recovery_event_id"))
        // Reclaimed once: a later resume opens nothing more.
        assertNull(IncomingRecoveryStoreR679.bestEligible(app))
    }

    @Test
    fun signedInWithoutNetworkTheOfflineHomeStandsOverTheShellUntilTheRetryFindsThePortal() {
        com.evdatra.backend.BackendStandIn.start()
        signedInCookie()
        val activity = startShell()
        // The gate gives the network 1.5 s, then resolves offline with no local POS ready.
        settleUntil("the offline home", tries = 600) { screenTexts(activity.window.decorView).contains("Chế độ ngoại tuyến") }

        val cm = app.getSystemService(android.net.ConnectivityManager::class.java)!!
        val online = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(online).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // The active network now reports validated internet, so the retry's check can pass.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, online)
        // clickText must find a clickable node holding the retry label, or the test fails here.
        assertTrue(clickText(activity.window.decorView, "THỬ KẾT NỐI LẠI"))
        settleUntil("the online shell") { !screenTexts(activity.window.decorView).contains("Chế độ ngoại tuyến") }
    }

    @Test
    fun theLogoSplashStandsOverTheLoginScreenAndThenGives() {
        val activity = startShell()
        // On a fresh start the splash text and the login button are on screen at the same time.
        assertTrue(screenTexts(activity.window.decorView).containsAll(listOf("YOREN ECOSYSTEM", "Đăng nhập với Google")))
        // The intro, a short hold and the fade, then only the login screen is left.
        settleUntil("the splash to go") { !screenTexts(activity.window.decorView).contains("YOREN ECOSYSTEM") }
        assertTrue(screenTexts(activity.window.decorView).contains("Đăng nhập với Google"))
    }

    @Test
    fun loginScreenStandsOverTheShellUntilSignedIn() {
        val fresh = startShell()
        // Without the cookie the login screen shows; a second shell started after signedInCookie
        // shows none.
        assertTrue(screenTexts(fresh.window.decorView).contains("Đăng nhập với Google"))
        signedInCookie()
        val signedIn = startShell()
        assertFalse(screenTexts(signedIn.window.decorView).contains("Đăng nhập với Google"))
    }

    private fun chooserParams(types: Array<String>) = object : WebChromeClient.FileChooserParams() {
        override fun getMode(): Int = MODE_OPEN
        override fun getAcceptTypes(): Array<String> = types
        override fun isCaptureEnabled(): Boolean = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent(): Intent = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
    }

    /**
     * Only the error code matters to the shell; the description just names the code.
     */
    private fun webError(code: Int) = object : WebResourceError() {
        override fun getErrorCode(): Int = code
        override fun getDescription(): CharSequence = "error $code"
    }

    /**
     * Records the answer, so a test can check what was granted or whether deny was called.
     */
    private class FakePermissionRequest(private val origin: String, private val resources: Array<String>) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(origin)
        override fun getResources(): Array<String> = resources
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }
}
