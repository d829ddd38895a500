/*
 * Runs MainActivity once under Robolectric and prints what it did: the URL its WebView loaded,
 * whether an object is registered as AndroidBridge, the permissions it requested, and the last
 * script it evaluated.
 */
package com.example.voximessanger

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

// The app's start: `mvn -B -q test -Dtest=LaunchMain` runs MainActivity in Robolectric and prints what it did.
@RunWith(RobolectricTestRunner::class)
class LaunchMain {
    @Test
    fun launch() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Advancing the main looper three seconds lets delayed posts run before the prints, such
        // as the push token script the activity posts after two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val webView = shadowOf(activity.webView)
        println("MainActivity loaded: ${webView.lastLoadedUrl}")
        println("JavaScript bridge: ${if (webView.getJavascriptInterface("AndroidBridge") != null) "AndroidBridge" else "none"}")
        println("Permission asked: ${shadowOf(activity).lastRequestedPermission?.requestedPermissions?.joinToString()}")
        println("JavaScript handed to the page: ${webView.lastEvaluatedJavascript}")
    }
}
