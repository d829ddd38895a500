/*
 * Checks MainActivity under Robolectric by driving its WebView, the WebViewClient and
 * WebChromeClient it installs, and the WebAppInterface registered as AndroidBridge, then reading
 * what the shadows recorded. Each test starts the activity through the shared controller with
 * start(), so recreate() in the rotation test acts on that same activity. The tests cover the
 * first load, the notification permission, the delayed push token, injected scripts, bridge calls,
 * the file chooser round trip, full-screen video and the back key. Helpers supply fake file
 * chooser params and a callback that counts its calls.
 */
package com.example.voximessanger

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * One controller per test instance; start() calls setup() on it, so it should run once per
     * test, and recreate() relies on this controller still holding the started activity.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val login = "file:///android_asset/login.html"

    private fun start() = controller.setup().get()

    /**
     * Reads back the object registered under AndroidBridge; the cast fails if anything else was
     * registered there.
     */
    private fun bridge(activity: MainActivity) =
        shadowOf(activity.webView).getJavascriptInterface("AndroidBridge") as MainActivity.WebAppInterface

    /**
     * Records how often the chooser callback fired and the last value, so tests can check it is
     * answered exactly once, and with null on cancel or release.
     */
    private class Received : ValueCallback<Array<Uri>> {
        var calls = 0
        var value: Array<Uri>? = null
        override fun onReceiveValue(value: Array<Uri>?) { calls++; this.value = value }
    }

    /**
     * Fake params asking for images and videos; createIntent returns whatever intent is given, and
     * passing null lets a test reach the refusal path.
     */
    private fun params(intent: Intent?) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*", "video/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = intent
    }

    /**
     * Replaces the static WebView.setWebContentsDebuggingEnabled so the test sees the value the
     * activity passed; null means no call yet, and the value sits in a companion object, so it
     * carries over between activities in one test.
     */
    @Implements(WebView::class)
    class DebuggingShadow : ShadowWebView() {
        companion object {
            var enabled: Boolean? = null
            @Suppress("ACCIDENTAL_OVERRIDE") @JvmStatic @Implementation
            fun setWebContentsDebuggingEnabled(enabled: Boolean) { this.enabled = enabled }
        }
    }

    @Test
    @Config(shadows = [DebuggingShadow::class])
    fun startLoadsLoginPageWithBridgeAndStorage() {
        val webView = start().webView
        assertEquals(login, shadowOf(webView).lastLoadedUrl)
        assertTrue(shadowOf(webView).getJavascriptInterface("AndroidBridge") is MainActivity.WebAppInterface)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        // The default test app is not debuggable, so the activity turns web debugging off.
        assertEquals(false, DebuggingShadow.enabled)

        val debug = Robolectric.buildActivity(MainActivity::class.java)
        // The flag is set before setup() so onCreate already sees it; this second activity then
        // passes true.
        debug.get().applicationInfo.flags = debug.get().applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        debug.setup()
        assertEquals(true, DebuggingShadow.enabled)
    }

    @Test
    fun notificationPermissionIsAskedOnlyWhenNotGranted() {
        // A fresh app has not been granted POST_NOTIFICATIONS, so starting the activity requests
        // it with request code 1001.
        val asked = shadowOf(start()).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions)
        assertEquals(1001, asked.requestCode)

        val granted = Robolectric.buildActivity(MainActivity::class.java)
        // Granting before setup() means onCreate finds the permission held and requests nothing.
        shadowOf(granted.get().application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertNull(shadowOf(granted.setup().get()).lastRequestedPermission)
    }

    @Test
    fun pushTokenIsHandedToThePageAfterTwoSeconds() {
        val webView = shadowOf(start().webView)
        // The stub token task is already complete, so its result is the same token the activity
        // read.
        val token = FirebaseMessaging.getInstance().token.result
        // At 1900 ms the delayed post has not run; the next 100 ms reaches the 2000 ms mark and
        // the token script appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
        assertFalse(webView.lastEvaluatedJavascript.orEmpty().contains("sendFCMTokenToServer"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals("window.sendFCMTokenToServer && window.sendFCMTokenToServer('$token');",
            webView.lastEvaluatedJavascript)
    }

    @Test
    fun pageLoadInjectsButtonsAndVideoScripts() {
        val activity = start()
        val loaded = activity.webView
        val scripts = mutableListOf<String>()
        // The activity's webView property is swapped for a view that only collects scripts;
        // onPageFinished still gets the loaded view, yet the scripts land in the replacement, so
        // the client evaluates through the property.
        activity.webView = object : WebView(activity) {
            override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) { scripts += script }
        }
        shadowOf(loaded).webViewClient.onPageFinished(loaded, login)
        // Exactly two scripts, in order: the settings button hookup, then the video handling.
        assertEquals(2, scripts.size)
        assertTrue(scripts[0].contains("getElementById('settingsMenuItem')"))
        assertTrue(scripts[0].contains("window.AndroidBridge.openSettings()"))
        assertTrue(scripts[1].contains("document.querySelectorAll('video')"))
    }

    @Test
    fun bridgeDrivesSettingsLogoutStatusBarAndLog() {
        val activity = start()
        val webView = shadowOf(activity.webView)
        bridge(activity).openSettings()
        assertTrue(webView.lastEvaluatedJavascript.startsWith("document.getElementById('settingsModal')?.classList?.add('active')"))
        bridge(activity).closeSettings()
        assertTrue(webView.lastEvaluatedJavascript.startsWith("document.getElementById('settingsModal')?.classList?.remove('active')"))

        // Loading another page first makes the return to the login page after logout observable.
        activity.webView.loadUrl("file:///android_asset/chat.html")
        bridge(activity).logout()
        assertTrue(webView.wasClearCacheCalled() && webView.wasClearHistoryCalled())
        assertEquals(login, webView.lastLoadedUrl)

        bridge(activity).setStatusBarColor("#1a1a1a")
        assertEquals(Color.parseColor("#1a1a1a"), activity.window.statusBarColor)
        // An unparseable colour leaves the previous status bar colour in place and does not throw
        // out of the bridge call.
        bridge(activity).setStatusBarColor("не цвет")
        assertEquals(Color.parseColor("#1a1a1a"), activity.window.statusBarColor)

        bridge(activity).log("со страницы")
        assertEquals("со страницы", ShadowLog.getLogsForTag("WebViewConsole").last().msg)
    }

    @Test
    fun fileChooserHandsPickedFilesToThePage() {
        val activity = start()
        val client = shadowOf(activity.webView).webChromeClient
        val picked = Uri.parse("content://media/1")
        val second = Uri.parse("content://media/2")
        // Three outcomes: a single Uri in data, two Uris in clipData, and a cancel with no intent,
        // which the callback receives as null.
        val results = listOf(
            Activity.RESULT_OK to Intent().setData(picked),
            Activity.RESULT_OK to Intent().apply {
                clipData = ClipData.newRawUri(null, picked).apply { addItem(ClipData.Item(second)) }
            },
            Activity.RESULT_CANCELED to null,
        )
        val expected = listOf(listOf(picked), listOf(picked, second), null)
        // Each round uses a new callback; the activity wraps the params' intent in ACTION_CHOOSER,
        // starts it for result, and receiveResult hands the outcome back to the activity, which
        // must answer the callback once.
        for ((i, result) in results.withIndex()) {
            val callback = Received()
            assertTrue(client.onShowFileChooser(activity.webView, callback, params(Intent(Intent.ACTION_GET_CONTENT))))
            val chooser = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            // The typed getParcelableExtra overload needs API 33 or later at run time.
            val inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_GET_CONTENT, inner.action)
            assertArrayEquals(arrayOf("image/*", "video/*"), inner.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
            shadowOf(activity).receiveResult(chooser, result.first, result.second)
            assertEquals(1, callback.calls)
            assertEquals(expected[i], callback.value?.toList())
        }
    }

    @Test
    fun fileChooserReleasesAnOpenCallbackAndRefusesParamsWithoutIntent() {
        val activity = start()
        val client = shadowOf(activity.webView).webChromeClient
        val first = Received()
        // This first callback is left open on purpose.
        client.onShowFileChooser(activity.webView, first, params(Intent(Intent.ACTION_GET_CONTENT)))
        // A second request first answers the still-open callback with null, then returns false
        // because createIntent gave no intent.
        assertFalse(client.onShowFileChooser(activity.webView, Received(), params(null)))
        assertEquals(1, first.calls)
        assertNull(first.value)
    }

    @Test
    fun fullScreenVideoAndBack() {
        val activity = start()
        val client = shadowOf(activity.webView).webChromeClient
        val video = View(activity)
        var hidden = 0
        // Showing a custom view attaches it to the window's decor view, hides the WebView and
        // forces landscape.
        client.onShowCustomView(video) { hidden++ }
        assertEquals(View.GONE, activity.webView.visibility)
        assertSame(activity.window.decorView, video.parent)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)

        var secondHidden = false
        // While one video is full screen, a second request is refused by calling its hide callback
        // at once, and the first view's callback is not called.
        client.onShowCustomView(View(activity)) { secondHidden = true }
        assertTrue(secondHidden)
        assertEquals(0, hidden)

        // Back while a custom view shows only leaves full screen: the hide callback runs once, the
        // view is detached, the WebView shows again and orientation is released, without
        // finishing.
        activity.onBackPressed()
        assertEquals(1, hidden)
        assertEquals(View.VISIBLE, activity.webView.visibility)
        assertNull(video.parent)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun backGoesBackInHistoryThenFinishes() {
        val activity = start()
        val webView = shadowOf(activity.webView)
        // With history available, back calls goBack once; without it, back finishes the activity.
        webView.setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, webView.goBackInvocations)
        assertFalse(activity.isFinishing)

        webView.setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun webViewStateSurvivesRotation() {
        val chat = "file:///android_asset/chat.html"
        // pushEntryToHistory sets the current URL; the activity built by recreate() reports the
        // same URL, so WebView state is saved and restored across recreation.
        shadowOf(start().webView).pushEntryToHistory(chat)
        assertEquals(chat, controller.recreate().get().webView.url)
    }
}
