/*
 * The start: runs the app in Robolectric, its host here, against the stand-ins. The phone start
 * launches MainActivity; with -Dstart=tv, the TV start launches TvLauncherActivity. It saves the
 * first screen as target/start-phone.png or target/start-tv.png and prints its texts.
 * Run it as the README says (mvn test -Dtest=AppStart); the test suite leaves it out.
 */
package com.obnerel.stubs

import android.content.Intent
import com.obnerel.app.MainActivity
import com.obnerel.app.TvLauncherActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val tv = System.getProperty("start") == "tv"
        AppHost.boot().use {
            val context = RuntimeEnvironment.getApplication()
            val activity = AppHost.launch(Intent(context, if (tv) TvLauncherActivity::class.java else MainActivity::class.java))
            AppHost.settle(2000)
            val png = File("target/start-${if (tv) "tv" else "phone"}.png")
            AppHost.screenshot(activity, png)
            println("Screen of ${activity.javaClass.simpleName}, saved as ${png.path}:")
            AppHost.texts(activity.window.decorView).forEach { println("  $it") }
        }
    }
}
