/*
 * The host's part of the start, which Android does on a device and Robolectric does here: starts
 * the API stand-in and points ApiClient at it, installs the Keystore stand-in, gives the device an
 * ANDROID_ID and the user's VPN consent, starts each activity that the app starts, runs the main looper while the app's
 * network and tunnel work finishes, and reads the screen (texts and a PNG).
 */
package com.obnerel.stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

object AppHost {
    fun boot(androidId: String = "5eed0a1b2c3d4e5f"): ApiStandIn {
        val api = ApiStandIn()
        System.setProperty("obnerel.api.url", api.url)
        AndroidKeyStoreStandIn.install()
        // The user has already let the app run a VPN, so VpnService.prepare asks nothing.
        ShadowVpnService.setPrepareResult(null)
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, androidId)
        return api
    }

    /** Starts the intent's activity, then each activity that it starts in turn; returns the last. */
    fun launch(intent: android.content.Intent): Activity {
        var activity: Activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get()
        settle()
        while (true) {
            val next = shadowOf(activity).nextStartedActivity ?: return activity
            activity = Robolectric.buildActivity(activityClass(next), next).setup().get()
            settle()
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun activityClass(intent: android.content.Intent) = Class.forName(intent.component!!.className) as Class<Activity>

    /** Runs the main looper until until() holds or the time is up; the app's calls run on other threads. */
    fun settle(millis: Long = 1500, until: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (until()) return
            Thread.sleep(20)
        }
    }

    /** The texts on screen: TextViews, and the text of each Compose node. */
    fun texts(view: View): List<String> = when {
        view is RootForTest -> compose(view.semanticsOwner.unmergedRootSemanticsNode)
        view is TextView && view.isShown -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }.filter { it.isNotBlank() }

    private fun compose(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.children.flatMap(::compose)

    fun screenshot(activity: Activity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
